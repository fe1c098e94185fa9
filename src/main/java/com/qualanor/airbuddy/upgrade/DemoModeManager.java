/*
 * Gates demo mode, which, when active, treats the app as licensed without a store purchase;
 * otherwise it defers to UpgradeManager's stored license and store checks. Every query goes
 * through isDemoFlagSet, which reads only the private static demoEnabled flag and ignores its
 * context argument.
 */
package com.qualanor.airbuddy.upgrade;

import android.content.Context;

import com.qualanor.airbuddy.AirBuddyApp;
import com.qualanor.airbuddy.NetworkUtils;
import com.qualanor.airbuddy.R;

public class DemoModeManager {
  private static final String[] demoHashes = { "V0E2E142F475215B3F04A38258CA1E607FB5EC3DF44B337374F052AD4B1672BDCA" };

  // Set whether demo mode promo and features are enabled
  private static boolean demoEnabled = false;

  public static void activateDemoMode(Context context, String demoKey) {
    // In demo mode the global flag is set directly and the stored license is left as is; otherwise
    // the global flag is refreshed from the saved license.
    if (isDemoFlagSet(context)) {
      // If the demo mode is active, update licensed status.
      AirBuddyApp.setLicensed(true);

      NetworkUtils.disableDefaultFixedText(context);
    } else UpgradeManager.updateLicenseState(context);
  }

  public static boolean isDemoActive(Context context) {
    return isDemoFlagSet(context);
  }

  public static boolean isDemoOrLicensed(Context context) {
    // Demo takes precedence, and only when it is off is the persisted "app.upg.full.lic"
    // preference read.
    return isDemoFlagSet(context) ? true : UpgradeManager.isLicenseSaved(context);
  }

  /**
   * Whether the demo mode promo should be shown.
   * 
   * @return True if the demo mode promo should be displayed.
   */
  public static boolean isDemoPromoEnabled(Context context) {
    return false;
  }

  public static String getDemoModeText(Context context) {
    return context.getString(R.string.demo_mode_popup_text_new);
  }

  public static void checkDemoMode(Context context) {
    // The store check runs only outside demo mode, and checkUpgrade itself starts a flow only once
    // the saved expiry has passed or is missing.
    if (!isDemoFlagSet(context)) UpgradeManager.checkUpgrade(context);
  }

  private static boolean isDemoFlagSet(Context context) {
    return demoEnabled;
  }
}
