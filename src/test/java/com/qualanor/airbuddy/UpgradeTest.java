/*
 * Tests the full-version purchase screen and UpgradeManager's license check, with the Play and
 * Amazon purchase answers set per test through IabHelper and PurchasingManager. The installer
 * recorded for the app decides which store the screen uses, and with no installer it shows a
 * reinstall dialog. A purchase licenses the app only when its payload is this device account's
 * signature. The saved result carries an expiry date and is checked again only after that date.
 * setUp and the @After method reset the in-progress flag and the owned purchases, so no test sees
 * another's state.
 */
package com.qualanor.airbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.qualanor.airbuddy.billing.IabHelper;
import com.qualanor.airbuddy.billing.Purchase;
import com.qualanor.airbuddy.secure.SecurePreferences;
import com.qualanor.airbuddy.upgrade.UpgradeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** The purchase screen and UpgradeManager through the billing stand-ins, which answer unpaid. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    /**
     * Product id of the Play purchase; the Amazon receipt's SKU is this with the app's package
     * prefix.
     */
    static final String SKU = "upgrade.app.full.version";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears the in-progress flag, so a check an earlier test left running cannot affect this
        // one.
        UpgradeManager.setIabInProgress(false);
    }

    @After
    public void clearStandIns() {
        // Null means nothing is owned, so the next test starts unpaid.
        IabHelper.setOwnedPurchase(null);
        PurchasingManager.setOwnedReceipt(null);
    }

    /** A test's own purchase on the Play stand-in, with the payload the app gives, checked by the app. */
    static void licenseThroughPlayStandIn(Context context) {
        // The account is added before getAccountSignature is called, so the payload matches what
        // the check computes for this device.
        shadowOf(AccountManager.get(context)).addAccount(new Account("buyer@example.com", "com.google"));
        IabHelper.setOwnedPurchase(new Purchase("inapp", SKU, "order-1", UpgradeManager.getAccountSignature(context)));
        UpgradeManager.checkUpgrade(context);
        // Idling the main looper lets the check's queued work finish before callers read the
        // license state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BuyUpgradeFullVersionActivity buyFrom(String installer) {
        // Set before the activity is built, since the screen picks its store from the installer
        // name.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), installer);
        BuyUpgradeFullVersionActivity activity = Robolectric.buildActivity(BuyUpgradeFullVersionActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private String status(BuyUpgradeFullVersionActivity activity) {
        return ((TextView) activity.findViewById(R.id.license_status)).getText().toString();
    }

    @Test
    public void playPurchaseIsRefusedAndShown() {
        BuyUpgradeFullVersionActivity activity = buyFrom("com.android.vending");
        // With nothing owned, the screen shows the not-done status with code -1003, and the app
        // stays in demo mode.
        assertEquals(app.getString(R.string.summary_upgrade_full_version_status_upgrade_not_done) + " (-1003)", status(activity));
        assertFalse(UpgradeManager.isLicenseSaved(app));
        assertTrue(AirBuddyApp.isDemoMode());
    }

    @Test
    public void amazonPurchaseIsRefusedAndShown() {
        BuyUpgradeFullVersionActivity activity = buyFrom("com.amazon.venezia");
        assertEquals(app.getString(R.string.summary_upgrade_full_version_status_upgrade_not_done) + " (-1003)", status(activity));
        assertFalse(UpgradeManager.isLicenseSaved(app));
        // Even without a purchase, the chosen store is saved as Amazon in SecurePreferences.
        assertEquals("Amazon", new SecurePreferences(app).getValue("app.upg.full.store", null));

        // A second screen, now with an entitled receipt whose SKU carries the package prefix,
        // licenses the app.
        PurchasingManager.setOwnedReceipt(new Receipt("com.qualanor.airbuddy." + SKU, Item.ItemType.ENTITLED, "receipt-1"));
        assertEquals(app.getString(R.string.summary_upgrade_full_version_status_upgrade_done), status(buyFrom("com.amazon.venezia")));
        assertTrue(UpgradeManager.isLicenseSaved(app));
    }

    @Test
    public void sideloadedInstallGetsReinstallDialog() {
        // A null installer means no store: the status stays empty, and OK on the dialog finishes
        // the screen.
        BuyUpgradeFullVersionActivity activity = buyFrom(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.upgrade_error_reinstall_from_compatible_stores), shadowOf(dialog).getMessage().toString());
        assertEquals("", status(activity));
        LicenseFlowTest.press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ownedPurchaseWithThisAccountsPayloadLicenses() {
        shadowOf(AccountManager.get(app)).addAccount(new Account("buyer@example.com", "com.google"));
        IabHelper.setOwnedPurchase(new Purchase("inapp", SKU, "order-1", UpgradeManager.getAccountSignature(app)));
        BuyUpgradeFullVersionActivity activity = buyFrom("com.android.vending");
        assertEquals(app.getString(R.string.summary_upgrade_full_version_status_upgrade_done), status(activity));
        assertTrue(UpgradeManager.isLicenseSaved(app));
        assertFalse(AirBuddyApp.isDemoMode());
    }

    @Test
    public void purchaseWithAnotherAccountsPayloadDoesNotLicense() {
        shadowOf(AccountManager.get(app)).addAccount(new Account("buyer@example.com", "com.google"));
        // The payload is a fixed signature that does not match this account's, so the purchase is
        // ignored.
        IabHelper.setOwnedPurchase(new Purchase("inapp", SKU, "order-1", "S0.0123456789ABCDEF0123456789ABCDEF01234567"));
        UpgradeManager.checkUpgrade(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(UpgradeManager.isLicenseSaved(app));
        assertTrue(AirBuddyApp.isDemoMode());
    }

    @Test
    public void savedStateIsRecheckedOnlyAfterItsExpiry() {
        // An unpaid check still saves its result, with an expiry 14 days from today.
        UpgradeManager.checkUpgrade(app);
        shadowOf(Looper.getMainLooper()).idle();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.DATE, 14);
        assertEquals(day.format(expiry.getTime()), UpgradeManager.getExpiryDate(app));

        licenseThroughPlayStandIn(app);
        // While that expiry lies ahead, the new purchase is not looked at.
        assertFalse("not re-checked before the expiry", UpgradeManager.isLicenseSaved(app));

        // Adding 14 and then subtracting 15 puts the expiry one day in the past, so the next check
        // asks the store again and finds the purchase.
        expiry.add(Calendar.DATE, -15);
        new SecurePreferences(app).putValues("app.upg.full.stat.exp", day.format(expiry.getTime())).commit();
        UpgradeManager.checkUpgrade(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UpgradeManager.isLicenseSaved(app));
        assertFalse(AirBuddyApp.isDemoMode());
    }

    @Test
    public void leavingMidCheckDoesNotBlockTheNextCheck() {
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        // Only create() and then destroy: the screen starts a check and goes away before the check
        // ends.
        ActivityController<BuyUpgradeFullVersionActivity> screen = Robolectric.buildActivity(BuyUpgradeFullVersionActivity.class).create();
        screen.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // No expiry saved shows that the abandoned check recorded no result.
        assertNull(UpgradeManager.getExpiryDate(app));

        // A new check still runs and saves an expiry, so leaving did not keep the in-progress flag
        // set.
        UpgradeManager.checkUpgrade(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UpgradeManager.getExpiryDate(app) != null);
    }
}
