/*
 * Stand-in for Fabric's Kit (io.fabric.sdk.android), the base of the crash-reporting kit that
 * AirBuddyApp registers. The Fabric SDK is not served by any registry; this stand-in sends nothing.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
