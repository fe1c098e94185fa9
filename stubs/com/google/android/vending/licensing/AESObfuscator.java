/*
 * Stand-in for the Play Licensing Library's AESObfuscator
 * (com.google.android.vending.licensing.AESObfuscator). The licence stand-in keeps no cached
 * response, so this obfuscator only holds what it was made from.
 */
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {
    final byte[] salt;
    final String applicationId;
    final String deviceId;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        this.salt = salt;
        this.applicationId = applicationId;
        this.deviceId = deviceId;
    }
}
