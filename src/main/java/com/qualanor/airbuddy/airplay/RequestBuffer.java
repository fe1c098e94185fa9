package com.qualanor.airbuddy.airplay;

/**
 * Holds a byte array with its own length and name, tied to one session.
 */
class RequestBuffer {
    byte[] data;
    int length;
    String name;
    final AirPlaySession session;
    
    RequestBuffer(final AirPlaySession session_) {
        this.session = session_;
    }
}
