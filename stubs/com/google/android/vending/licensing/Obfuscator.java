/*
 * Stand-in for the Play Licensing Library's Obfuscator interface
 * (com.google.android.vending.licensing.Obfuscator), the type a policy keeps its cache through.
 */
package com.google.android.vending.licensing;

public interface Obfuscator {
}
