/*
 * Stand-in for the Play Licensing Library's Policy (com.google.android.vending.licensing.Policy),
 * which is not served by any registry. Only the response codes are used.
 */
package com.google.android.vending.licensing;

/**
 * Only constants here; the library's Policy also declares allowAccess.
 */
public interface Policy {
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;
}
