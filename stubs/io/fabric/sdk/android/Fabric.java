/*
 * Stand-in for Fabric (io.fabric.sdk.android.Fabric), the crash-reporting host that AirBuddyApp
 * starts. The Fabric SDK is not served by any registry; this stand-in only notes the kits it is
 * given and sends nothing anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    /**
     * Returns a new object on each call, while Fabric's with returns one singleton.
     */
    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.d("Fabric", "kit " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
        }
        return new Fabric();
    }
}
