/*
 * Receives a result code and the current licensed state from each step of the upgrade flow that
 * reports to the caller.
 */
package com.qualanor.airbuddy.upgrade;

public interface UpgradeCallback {
    public void onUpgradeResult(int result, boolean licensed);
}
