/*
 * Returns fixed constants: poll and refresh intervals of 900 each and a limit of 15 attempts.
 */
package com.qualanor.airbuddy.config;

public class TimingConfig {

    public static int getPollInterval() {
        return 900;
    }

    public static int getRefreshInterval() {
        return 900;
    }

    public static int getMaxAttempts() {
        return 15;
    }


}
