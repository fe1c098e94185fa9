/*
 * Plain holder whose data, id and key are assigned after construction; only the owning session is
 * fixed.
 */
package com.qualanor.airbuddy.airplay;

/**
 * One slideshow asset from the sender: its image bytes, its id and its key, tied to one session.
 */
class AssetInfo {
    byte[] data;
    int id;
    String key;
    final AirPlaySession session;
    
    AssetInfo(final AirPlaySession session_) {
        this.session = session_;
    }
}
