/*
 * Holds the receiver's advertised identity in one shared instance. getInstance creates it on first
 * call and then always returns that same object, so a change to its fields is seen by every later
 * caller. Only sourceVersion is static, so it can be read without the instance.
 */
package com.qualanor.airbuddy.airplay;

/**
 * What the receiver advertises about itself: the AirPlay features bitmask (features, TXT
 * "features"/"ft" and /server-info), the status flags (statusFlags, TXT "flags"/"sf"), the
 * receiver model (rmodel/"am") and the source version (srcvers/"vs", and the AirTunes Server
 * header).
 */
public class AirPlayConfig {

    /**
     * Video (0x1), photo (0x2), video volume control (0x8), HTTP live streams (0x10), slideshow
     * (0x20) and photo caching (0x2000). No screen mirroring (0x80) and no FairPlay bits: there is
     * no mirroring and /fp-setup answers 404.
     */
    int features = 0x203B;
    /**
     * Status flags: audio cable attached (0x4).
     */
    int statusFlags = 0x4;
    String model = "Android1,0";
    public static String sourceVersion = "150.33";

    private static AirPlayConfig instance;

    /**
     * Synchronized so that two threads making the first call at once cannot both see null and
     * build two configs.
     */
    public static synchronized AirPlayConfig getInstance() {
        if (instance == null) {
            instance = new AirPlayConfig();
        }
        return instance;
    }
}
