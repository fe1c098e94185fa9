/*
 * Central static coordinator for the paid full-version upgrade on the Google Play and Amazon
 * stores. startUpgrade picks a store, and the matching start method creates a billing helper and
 * hands control to the setup, inventory and purchase callback classes. Those classes read and
 * write the package-private static fields here. The license is persisted in SecurePreferences with
 * a 14-day expiry, so checkUpgrade contacts the store again only once that lapses. The
 * iabInProgress flag, set at start and cleared by the callbacks or dispose, keeps a second flow
 * from starting while one runs.
 */
package com.qualanor.airbuddy.upgrade;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.qualanor.airbuddy.AirBuddyApp;
import com.qualanor.airbuddy.NetworkUtils;
import com.qualanor.airbuddy.R;
import com.qualanor.airbuddy.analytics.AnalyticsTracker;
import com.qualanor.airbuddy.store.AmazonStoreDetector;
import com.qualanor.airbuddy.store.PlayStoreDetector;
import com.qualanor.airbuddy.billing.AmazonIabHelper;
import com.qualanor.airbuddy.billing.AmazonPurchaseListener;
import com.qualanor.airbuddy.billing.IabHelper;
import com.qualanor.airbuddy.billing.InventoryListener;
import com.qualanor.airbuddy.billing.Purchase;
import com.qualanor.airbuddy.billing.PurchaseFinishedListener;
import com.qualanor.airbuddy.billing.PurchaseListener;
import com.qualanor.airbuddy.log.DebugLog;
import com.qualanor.airbuddy.secure.SecurePreferences;
import com.qualanor.airbuddy.secure.StringObfuscator;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class UpgradeManager {
  /**
   * Recreated on each start of its store's flow; the callbacks and launch methods reach the
   * helpers only through these fields.
   */
  static IabHelper iabHelper;
  static AmazonIabHelper amazonHelper;

  /**
   * Result of the latest store check or purchase, shared by all callbacks; it can differ from the
   * persisted preference and from AirBuddyApp's flag.
   */
  static boolean licensed = false;
  /**
   * Context of the latest start call. The launch methods cast it to Activity, so a flow that may
   * end in a purchase must be started with an Activity.
   */
  static Context appContext = null;
  /**
   * Set by AmazonSetupCallback; while true, saveLicense and updateLicenseState do nothing. Here it
   * is reset only by dispose.
   */
  static boolean sandboxMode = false;
  static boolean iabInProgress = false;
  /**
   * Guards iabInProgress only.
   */
  private static final Object lock = new Object();
  /**
   * Created once and reused by every flow; they keep their state in this class's static fields.
   */
  static PurchaseListener inventoryListener = new GooglePlayInventoryCallback();
  static PurchaseFinishedListener googlePurchaseListener = new GooglePlayPurchaseCallback();
  static InventoryListener amazonInventoryListener = new AmazonInventoryCallback();
  static AmazonPurchaseListener amazonPurchaseListener = new AmazonPurchaseCallback();
  /**
   * Null for background checks from checkUpgrade; the inventory callbacks open a purchase screen
   * only when it is set.
   */
  static UpgradeCallback upgradeCallback;
  /**
   * Replaced by a new SecurePreferences on every read or write below.
   */
  private static SecurePreferences prefStore;

  public static void checkUpgrade(Context context) {
    // With no saved expiry, or a past one, this starts a flow with a null callback, which
    // refreshes the stored license but never opens a purchase screen.
    if (isUpgradeExpired(context)) startUpgrade(context, null);
  }

  public static String getStoreName(Context context, int storeId) {
    // The name follows getStoreType, so 1 maps to GooglePlay, and both 2 and 0 map to Amazon.
    return getStoreType(context) == 1 ? "GooglePlay" : "Amazon";
  }

  /*
   * Store types: 1 = Google Play, 2 = Amazon, 0 = none detected.
   */
  public static int getStoreType(Context context) {
    String packageName = context.getPackageName();
    int appStore = 0;
    AmazonStoreDetector amazon = new AmazonStoreDetector(context);
    PlayStoreDetector google = new PlayStoreDetector(context);

    // If both stores are found, Play Store wins.
    if (google.isPlayStoreInstalled(packageName)) {
      appStore = 1;
    } else if (amazon.isAmazonStoreInstalled(packageName)) {
      appStore = 2;
    }

    return appStore;
  }

  /**
   * Unlike detectStoreType, an unknown install source yields Amazon only when both the Amazon
   * device classes and the Amazon store are present, and 0 otherwise.
   */
  public static int detectStoreTypeChecked(Context context) {
    int appStore = 2;
    String packageName = context.getPackageName();
    AmazonStoreDetector amazon = new AmazonStoreDetector(context);
    PlayStoreDetector google = new PlayStoreDetector(context);

    if (amazon.isInstalledFromAmazon(packageName)) {
      appStore = 2;
    } else if (google.isInstalledFromPlayStore(packageName)) {
      appStore = 1;
    } else {
      boolean classExists = AmazonStoreDetector.isAmazonDevice();
      boolean hasBilling = amazon.isAmazonStoreInstalled(packageName);

      DebugLog.logFiltered("AppUpgrade", "Amazon classes available=" + classExists);
      DebugLog.logFiltered("AppUpgrade", "Amazon billing available=" + hasBilling);

      if (classExists && hasBilling) {
        appStore = 2;
      } else {
        appStore = 0;
      }
    }

    return appStore;
  }

  public static String getStoreLabel(Context context, int storeId) {
    // detectStoreType returns only 1 or 2, so the label is always one of these two names.
    return detectStoreType(context) == 1 ? "GooglePlay" : "Amazon";
  }

  /**
   * The order matters: install source first (Amazon, then Google), then which store app is present
   * (Google, then Amazon), then a default of 1. This method therefore never returns 0.
   */
  public static int detectStoreType(Context context) {
    int appStore = 2;
    String packageName = context.getPackageName();
    AmazonStoreDetector amazon = new AmazonStoreDetector(context);
    PlayStoreDetector google = new PlayStoreDetector(context);

    // Try to detect the store in a logical sequence.
    if (amazon.isInstalledFromAmazon(packageName)) {
      appStore = 2;
    } else if (google.isInstalledFromPlayStore(packageName)) {
      appStore = 1;
    } else if (google.isPlayStoreInstalled(packageName)) {
      appStore = 1;
    } else if (amazon.isAmazonStoreInstalled(packageName)) {
      appStore = 2;
    } else {
      // Default to Google Play, if not detected...
      appStore = 1;
    }

    return appStore;
  }

  public static void startUpgrade(Context context, UpgradeCallback upgradeCallback) {
    // detectStoreType returns 1 or 2, so the default branch is not reached from here.
    switch (detectStoreType(context)) {
    case 1:
      startGooglePlayUpgrade(context, upgradeCallback);
      break;
    case 2:
      startAmazonUpgrade(context, upgradeCallback);
      break;
    default:
      break;
    }
  }

  public static void rateApp(Context context) {
    int appStore = detectStoreType(context);
    Uri uri = null;

    switch (appStore) {
    case 1:
      uri = Uri.parse("market://details?id=" + context.getPackageName());
      break;
    case 2:
      uri = Uri.parse("amzn://apps/android?p=" + context.getPackageName());
      break;
    default:
      break;
    }

    // uri stays null only for store values that detectStoreType does not return.
    if (uri != null) {
      Intent rateIntent = new Intent(Intent.ACTION_VIEW, uri);
      try {
        context.startActivity(rateIntent);
      } catch (ActivityNotFoundException e) {
        // Shown when no installed app handles the market or amzn link.
        Toast.makeText(context, context.getString(R.string.error_failed_to_launch_rating_screen), Toast.LENGTH_LONG)
            .show();
      }
    }
  }

  /*
   * Saves a string key-value pair securely in the Application Preferences.
   */
  static void saveStringPref(Context context, String key, String value) {
    // A null value removes the key, and an already equal stored value is not rewritten.
    prefStore = new SecurePreferences(context);
    if (value == null) prefStore.removeValues(key).commit();
    else {
      if (prefStore.getValue(key, "").compareTo(value) != 0) prefStore.putValues(key, value).commit();
    }
  }

  /*
   * Saves a boolean key-value pair securely in the Application Preferences.
   */
  static void saveBooleanPref(Context context, String key, Boolean value) {
    prefStore = new SecurePreferences(context);
    // A missing key reads as false, so the first save of false writes nothing, while the first
    // save of true is written.
    boolean oldVal = Boolean.parseBoolean(prefStore.getValue(key, Boolean.FALSE.toString()));
    if (oldVal != value) {
      // Only a loss of license, true to false, is reported, together with the Wi-Fi MAC address
      // and the device description.
      if (oldVal == true && value == false)
        AnalyticsTracker.trackLicenseStatus(oldVal,
                                            value,
                                            NetworkUtils.getWifiMacAddress(context),
                                            NetworkUtils.describeDevice(";"));

      prefStore.putValues(key, Boolean.toString(value)).commit();
    }
  }

  /*
   * Securely saves the App's Upgrade license status based on current App Store type.
   */
  static void saveLicense(Context context, boolean isLicensed, String storeType, String orderId) {
    // In sandbox mode nothing is persisted, not even the expiry, and the global flag is not
    // refreshed.
    if (!sandboxMode) {
      saveBooleanPref(context, "app.upg.full.lic", Boolean.valueOf(isLicensed));
      saveStringPref(context, "app.upg.full.store", storeType);
      // A null orderId removes the stored uid, because saveStringPref treats null as delete.
      saveStringPref(context, "app.upg.full.uid", orderId);
      // Schedule an expiry for this license in Days.
      scheduleExpiry(context, 14);
      // Update global Public field for listeners.
      UpgradeManager.updateLicenseState(context);
    }
  }

  /*
   * Updates the global licensed flag from the saved upgrade license status.
   */
  public static void updateLicenseState(Context context) {
    if (!sandboxMode) {
      // Copies the persisted preference, not the in-memory licensed field, into AirBuddyApp.
      if (UpgradeManager.isLicenseSaved(context)) AirBuddyApp.setLicensed(true);
      else AirBuddyApp.setLicensed(false);
    }
  }

  /*
   * Securely retrieves the app's Upgrade License status from the in app Preferences.
   */
  public static boolean isLicenseSaved(Context context) {
    prefStore = new SecurePreferences(context);
    // Boolean.parseBoolean gives true only for "true" in any case, so a missing or malformed value
    // means unlicensed.
    return Boolean.parseBoolean(prefStore.getValue("app.upg.full.lic", Boolean.FALSE.toString()));
  }

  /**
   * Null gives false. Matching uses appContext, so a start method must have set it; with a null
   * context matchesGoogleAccount returns false.
   */
  static boolean isPurchaseValid(Purchase purchase) {
    boolean isValid = false;
    if (purchase != null) {
      String data = purchase.getDeveloperPayload();
      isValid = matchesGoogleAccount(appContext, data);
    }
    return isValid;
  }

  /*
   * Helper method to prepare the Signature for the purchase data sent to the Google Play Server.
   */
  private static String getSeedPrefix() {
    // Leads every signature; matchesGoogleAccount looks only for the per-account suffixes, so the
    // prefix plays no part in matching.
    return "S0";
  }

  private static String getAccountSuffix(String accountName) {
    // A dot followed by the uppercase hex SHA-1 of the account name: 20 digest bytes become 40 hex
    // characters, so each suffix is 41 characters long.
    return "." + sha1Hex(accountName);
  }

  public static String getAccountSignature(Context context) {
    String signature = getSeedPrefix();
    Account[] googleAccts = AccountManager.get(context).getAccountsByType("com.google");
    if (googleAccts != null && googleAccts.length > 0) {
      for (Account googleAcct : googleAccts) {
        // Adds one suffix per Google account in AccountManager order. With two accounts the result
        // is 2 + 2 × 41 = 84 characters; with none it is just the prefix, which never matches
        // later.
        signature += getAccountSuffix(googleAcct.name);
      }
    }
    return signature;
  }

  public static boolean matchesGoogleAccount(Context context, String developerPayload) {
    boolean matchesAccount = false;
    if (context != null) {
      Account[] googleAccts = AccountManager.get(context).getAccountsByType("com.google");
      if (googleAccts != null && googleAccts.length > 0) {
        for (Account googleAcct : googleAccts) {
          // One account's suffix anywhere in the payload is enough. A purchase made on a device
          // with accounts A and B therefore validates on a device that has only B.
          if (developerPayload.contains(getAccountSuffix(googleAcct.name))) {
            matchesAccount = true;
            break;
          }
        }
      }
    }

    return matchesAccount;
  }

  /**
   * Computes the SHA-1 signature as an hex string of a String.
   * 
   * @param clearText The clear text
   * @return Returns an hex-encoded signature as String
   */
  private static String sha1Hex(String clearText) {
    // Stays null if SHA-1 or UTF-8 is unavailable; getAccountSuffix would then append ".null".
    String signatureHex = null;
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-1");
      byte[] bytes = clearText.getBytes("UTF-8");
      digest.update(bytes, 0, bytes.length);
      bytes = digest.digest();
      // Build hex string
      StringBuilder sb = new StringBuilder();
      for (byte b : bytes) {
        // For a Byte argument, %02X formats the unsigned value, so -1 becomes "FF" and 10 becomes
        // "0A".
        sb.append(String.format("%02X", b));
      }
      signatureHex = sb.toString();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return signatureHex;
  }

  public static void setIabInProgress(boolean iabInProgress) {
    // Reads and writes share the lock so a flag change made on one thread is seen by the others.
    synchronized (lock) {
      UpgradeManager.iabInProgress = iabInProgress;
    }
  }

  public static boolean isIabInProgress() {
    synchronized (lock) {
      return UpgradeManager.iabInProgress;
    }
  }

  static void startGooglePlayUpgrade(Context context, UpgradeCallback upgradeCallback) {

    DebugLog.logFiltered("AppUpgrade", "Using GooglePlay AppStore");

    // Stored even when the flow is skipped below.
    appContext = context;

    // No need to check anything if the stream is already playing ,we are
    // definitely licensed if that is the case.
    if (AirBuddyApp.streamActive) {
      // An active stream sets only the global flag; nothing is saved and no callback is invoked,
      // so a waiting caller gets no result.
      AirBuddyApp.setLicensed(true);
    } else if (isIabInProgress()) {
      // The new request is dropped and its callback is never called; the earlier callback stays
      // registered.
      DebugLog.logFiltered("AppUpgrade", "IAB is already in progress.. avoid 2nd IAB.");
    } else {
      // Cleared by the setup and inventory callbacks, or by dispose.
      setIabInProgress(true);
      UpgradeManager.upgradeCallback = upgradeCallback;

      // Setup your Google Play Public Key:

      String storeKey = new StringObfuscator(context).decryptValue("P1.P2.P3",
                                                                   "j2OHZ35kp78MC8dl6cPOszvZnydLBGblGRoJrVi5S8e/xka0e1T2IJ39F7X5d7eQ9hm/dhK670j3YIS9ldssKjNa1y3XJalG/sq1B9l3+zONYXEAMo6ASUIe9NIQNlDiORL9uSUbCLnV4rd8kXxLWyWT32g3ypPB4HN+ZLhMOdg6wSp6/+aOTMcyONC5RHHcXQ5v8dBkDuf76EpWgoToxNwmuPHvgq9tnuOUQfy+gd44TaQ5Ldhvm2YjIyfOM0EQZtCDuNgtZaqVKE4BMkQMB6o44IITy1EcqwgigcqU9sp7YuPVKc/rOQFbo8YpI17W5adtqA/Sa8ZptKXONclCai+jSEMW3oq2TDj/CdgO0sHUa+x6o7gycu9AwAbIyzzkDwB6KRXvQCW7SS7LOWWJ0HjonMpBGMHNu+rbDG9QHWprWR2wZHLGMWxT4OkUbjJQoEZxHxzOdmRrJR3eUewkrBTjmK+ku4EA86v6LCq+KO4Q5Odi/CXAArPYUh66ddD2eF06KhgsFU1aF3FriK6qgvWrJesVEI1Wut2FKU8h6EZeJtBCQN3b/0xEujH2664CqHcS6JiPUynKFqD1v3x08w==");

      // Create the helper, passing it our context and the public key to verify
      // signatures with

      iabHelper = new IabHelper(context, storeKey);

      DebugLog.logFiltered("AppUpgrade", "Starting setup");

      // Start setup. This is asynchronous and the specified listener
      // will be called once setup completes.
      iabHelper.startSetup(new GooglePlaySetupCallback());
    }
  }

  static void launchGooglePlayPurchase() {
    // The payload carries a hash of every Google account on the device, so the purchase and
    // inventory callbacks can later tie the purchase to one of them.
    String signature = getAccountSignature(appContext);
    // 10087 is passed as the request code that onActivityResult must relay. appContext must be an
    // Activity or the cast throws ClassCastException.
    if (iabHelper != null) iabHelper.launchPurchaseFlow((Activity) appContext,
                                                        "upgrade.app.full.version",
                                                        10087,
                                                        googlePurchaseListener,
                                                        signature);
  }

  static void startAmazonUpgrade(Context context, UpgradeCallback upgradeCallback) {
    DebugLog.logFiltered("AppUpgrade", "Using Amazon AppStore");

    // Stored even when the flow is skipped below.
    appContext = context;

    // No need to check anything if the stream is already playing ,we are
    // definitely licensed if that is the case.
    if (AirBuddyApp.streamActive) {
      // As in the Google Play path, an active stream sets only the global flag and no callback is
      // invoked.
      AirBuddyApp.setLicensed(true);
    } else if (isIabInProgress()) {
      DebugLog.logFiltered("AppUpgrade", "IAB is already in progress.. avoid 2nd IAB.");
    } else {
      // Cleared by the Amazon setup and inventory callbacks, or by dispose.
      setIabInProgress(true);
      UpgradeManager.upgradeCallback = upgradeCallback;

      // Create the Amazon helper
      amazonHelper = new AmazonIabHelper(context, null);

      // Start setup. This is asynchronous and the specified listener
      // will be called once setup completes.
      DebugLog.logFiltered("AppUpgrade", "Starting setup.");
      // Continues through AmazonSetupCallback and then AmazonInventoryCallback.
      amazonHelper.startSetup(new AmazonSetupCallback());
    }
  }

  static void launchAmazonPurchase() {
    // No developer payload is sent, because the Amazon callbacks do not check one.
    if (amazonHelper != null) amazonHelper.launchPurchaseFlow((Activity) appContext,
                                                              "com.qualanor.airbuddy.upgrade.app.full.version",
                                                              10087,
                                                              amazonPurchaseListener,
                                                              null);
  }

  public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    // Returns whether IabHelper handled the result; iabHelper exists only after a Google Play flow
    // has been started in this process.
    return iabHelper.handleActivityResult(requestCode, resultCode, data);
  }

  public static void dispose() {
    if (iabHelper != null) iabHelper.dispose();
    if (amazonHelper != null) amazonHelper.dispose();

    // Resetting sandboxMode lets later license saves persist again; the helper fields keep their
    // disposed objects until the next start replaces them.
    sandboxMode = false;
    setIabInProgress(false);
  }

  /*
   * Upgrade Expiration mechanism: Helper methods to mark a date when the App Store Purchase of the Full Upgrade will be
   * considered invalid. After the expiry date, the App should once again check the purchase status on the App Store.
   */
  static boolean isUpgradeExpired(Context context) {
    // Delegates to isExpired; true means the store must be asked again.
    return isExpired(context);
  }

  /*
   * Saves the expiration date of the license.
   */
  static void scheduleExpiry(Context context, int expirationInDays) {
    storeExpiryDate(context, expirationInDays);
  }

  static boolean isExpired(Context context) {
    // A missing or unparseable date counts as expired, so a fresh install always triggers a store
    // check.
    boolean expired = true;
    String dateFormat = "yyyy-MM-dd";
    String expiryDate = getExpiryDate(context);
    if (expiryDate != null) {
      // Parse the saved date
      SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.US);
      Date date = null;
      try {
        date = formatter.parse(expiryDate);
        // The parsed date is midnight at the start of that day. A date saved 14 days ahead is
        // therefore passed at the start of that day, between 13 and 14 days after saving.
        expired = (new Date()).after(date);
      } catch (ParseException e) {
        expired = true;
      }
    }
    return expired;
  }

  // Upgrade expiration storage module.
  static void storeExpiryDate(Context context, int expirationInDays) {
    String dateFormat = "yyyy-MM-dd";

    // Set the expiration Date
    SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.US);

    Date date = new Date();
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    // Calendar.add carries over month and year boundaries.
    cal.add(Calendar.DATE, expirationInDays);

    // Only the day is kept; the time of day of the save is dropped.
    saveStringPref(context, "app.upg.full.stat.exp", formatter.format(cal.getTime()));
  }

  public static String getExpiryDate(Context context) {
    prefStore = new SecurePreferences(context);

    // The null default lets isExpired tell a missing date apart from a stored one.
    return prefStore.getValue("app.upg.full.stat.exp", null);
  }

}
