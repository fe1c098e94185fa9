/*
 * Stand-in for the Play Licensing Library's ServerManagedPolicy
 * (com.google.android.vending.licensing.ServerManagedPolicy). The licence stand-in never allows,
 * so the policy is never asked; it only holds its context and obfuscator.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    final Context context;
    final Obfuscator obfuscator;

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
        this.context = context;
        this.obfuscator = obfuscator;
    }
}
