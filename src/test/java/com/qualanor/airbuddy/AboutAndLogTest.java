/*
 * Robolectric tests for the about screen, the debug log and the licence screen. The first test
 * taps the MAC address preference to switch the debug log on and then off. It checks what reached
 * the log file and that the upload offer opens the upload activity. The second test writes a log
 * line, opens the upload activity with no destination and polls until the status shows the
 * failure, then checks that the log file is gone. The third test follows the licence screen from
 * its loading dialog to the licence web page and checks that dismissing it finishes the activity.
 */
package com.qualanor.airbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.preference.Preference;
import android.webkit.WebView;
import android.widget.TextView;

import com.qualanor.airbuddy.log.DebugLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The about screen and licences, the log upload, and the debug log they switch. */
@RunWith(RobolectricTestRunner.class)
public class AboutAndLogTest {

    /**
     * Reads the whole log file as UTF-8 so that the test can search its text.
     */
    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Delivers each tap the way a preference screen reports a click, so the about screen counts
     * them as it would on a device.
     */
    private static void tapMac(AboutActivity about, int times) {
        Preference mac = about.findPreference("mac_address");
        for (int i = 0; i < times; i++) {
            about.onPreferenceTreeClick(about.getPreferenceScreen(), mac);
        }
    }

    @Test
    public void fiveMacTapsSwitchTheDebugLogAndSwitchingOffOffersUpload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(app.getString(R.string.summary_upgrade_full_version_status_upgrade_not_done),
                about.findPreference("upgrade_full_version_status").getSummary().toString());

        // Four taps are not enough, and the fifth switches the log on. Both the runtime flag and
        // the stored preference are checked.
        tapMac(about, 4);
        assertFalse(DebugLog.isDebugEnabled());
        tapMac(about, 1);
        assertTrue(DebugLog.isDebugEnabled());
        assertTrue(DebugLog.readDebugPreference(app));
        assertEquals(app.getString(R.string.debug_enabled), ShadowToast.getTextOfLatestToast());
        DebugLog.logFiltered("AboutAndLogTest", "kept line");

        // Five more taps switch the log off again and store that choice.
        tapMac(about, 5);
        assertFalse(DebugLog.readDebugPreference(app));
        // Written after switching off, this line must not reach the file, while the line written
        // while on is kept.
        DebugLog.logFiltered("AboutAndLogTest", "dropped line");
        String log = read(DebugLog.getLogPath());
        assertTrue(log.contains("AboutActivity: Enable Debug"));
        assertTrue(log.contains("AboutAndLogTest: kept line"));
        assertTrue(log.contains("Status Exp"));
        assertFalse(log.contains("dropped line"));

        // Switching off shows a dialog offering to upload the log, and its positive button opens
        // the upload activity.
        AlertDialog upload = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.upload_log_popup_msg), shadowOf(upload).getMessage().toString());
        LicenseFlowTest.press(upload, AlertDialog.BUTTON_POSITIVE);
        assertEquals(UploadLogActivity.class.getName(),
                shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void uploadWithoutAddressFailsAndDeletesTheLog() throws Exception {
        // Logging once with debug on makes the log file exist. Debug is switched off again before
        // the upload starts.
        DebugLog.setDebugEnabled(true);
        DebugLog.printError("AboutAndLogTest", "line to send");
        DebugLog.setDebugEnabled(false);
        File log = new File(DebugLog.getLogPath());
        assertTrue(log.exists());

        UploadLogActivity upload = Robolectric.buildActivity(UploadLogActivity.class).setup().get();
        TextView status = (TextView) upload.findViewById(R.id.upload_status);
        // The activity appends its result code in parentheses, and this run is expected to end
        // with -3.
        String failed = upload.getString(R.string.uploading_log_failed) + " (-3)";
        // The upload finishes off the main thread, so the test polls for up to 200 × 10 ms and
        // idles the main looper each time so that posted results reach the label.
        for (int i = 0; i < 200 && !status.getText().toString().equals(failed); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(failed, status.getText().toString());
        assertFalse(log.exists());
    }

    @Test
    public void licencesOpenFromAboutAndShowTheShippedLibraries() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.onPreferenceTreeClick(about.getPreferenceScreen(), about.findPreference("opensource_license"));
        assertEquals(OpenSourceLicenseActivity.class.getName(),
                shadowOf(about).getNextStartedActivity().getComponent().getClassName());

        OpenSourceLicenseActivity licenses = Robolectric.buildActivity(OpenSourceLicenseActivity.class).setup().get();
        // The licence dialog is built off the main thread, so the test polls in the same way until
        // the field is set.
        for (int i = 0; i < 200 && licenses.licenseDialog == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The loading dialog stays up until the page reports that it has finished.
        assertTrue(licenses.loadingDialog.isShowing());
        WebView view = (WebView) shadowOf((AlertDialog) licenses.licenseDialog).getView();
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("JmDNS"));
        // Robolectric's WebView renders nothing, so the finished callback is fired by hand, and it
        // swaps the loading dialog for the licences.
        shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
        assertFalse(licenses.loadingDialog.isShowing());
        assertTrue(licenses.licenseDialog.isShowing());

        // Dismissing the licence dialog is what finishes the activity, once the looper has run the
        // dismiss handling.
        licenses.licenseDialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(licenses.isFinishing());
    }
}
