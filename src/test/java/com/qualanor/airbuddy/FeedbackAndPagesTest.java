/*
 * Robolectric tests for the feedback form, the help page, the developer screen and the D2 screen.
 * The form tests fill the fields, send, and read the alert that explains a refusal. They also
 * capture the AsyncTask that a valid form hands on, so nothing is really sent. The help page test
 * checks which links stay in the WebView and which become intents. The developer test uses AppHost
 * to run the receiver, browse its mDNS records across a restart, and then wait for it to stop.
 * AppHost.stopAll runs after every test so that no receiver outlives it.
 */
package com.qualanor.airbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.qualanor.airbuddy.airplay.ReceiverClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The feedback form, the help pages, the developer screen and the D2 screen. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackAndPagesTest {

    /**
     * Dialogs are reset before sending, so the latest dialog belongs to this call. The method
     * returns that dialog's message, or null when the form raised none.
     */
    private static String checkMessage(UserFeedbackActivity form, String name, String email, String text) {
        ((EditText) form.findViewById(R.id.EditTextName)).setText(name);
        ((EditText) form.findViewById(R.id.EditTextEmail)).setText(email);
        ((EditText) form.findViewById(R.id.EditTextFeedbackBody)).setText(text);
        ShadowAlertDialog.reset();
        form.sendFeedback(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void formChecksShowTheirMessages() {
        UserFeedbackActivity form = Robolectric.buildActivity(UserFeedbackActivity.class).setup().get();
        // Each of the three cases gets exactly one bad field: a partial email, an empty text and
        // an empty name. The form stays open after each refusal.
        assertEquals(form.getString(R.string.feedbackEmailMissing), checkMessage(form, "Ann", "ann@", "It hangs"));
        assertEquals(form.getString(R.string.feedbackTextMissing), checkMessage(form, "Ann", "ann@example.com", ""));
        assertEquals(form.getString(R.string.feedbackNameMissing), checkMessage(form, "", "ann@example.com", "It hangs"));
        assertFalse(form.isFinishing());

        // With an empty email, both flag combinations are refused with -1, each with its own
        // message.
        assertEquals(-1, form.validateFeedback("", "Ann", "It hangs", false, true));
        assertEquals(form.getString(R.string.feedbackEmailNeededForResponse),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(-1, form.validateFeedback("", "Ann", "It hangs", true, false));
        assertEquals(form.getString(R.string.feedbackEmailNeededForAnonymous),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void filledFormGoesToFeedbackSender() {
        final List<Runnable> sent = new ArrayList<Runnable>();
        // AsyncTask work is collected instead of run, so a valid form can be seen handing on
        // exactly one task without any sending.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                sent.add(task);
            }
        });
        UserFeedbackActivity form = Robolectric.buildActivity(UserFeedbackActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.EditTextName)).setText("Ann");
        ((EditText) form.findViewById(R.id.EditTextEmail)).setText("ann@example.com");
        ((EditText) form.findViewById(R.id.EditTextFeedbackBody)).setText("It hangs");
        form.findViewById(R.id.CheckBoxFeedbacktypeBug).performClick();
        form.sendFeedback(null);

        // No alert means validation passed, and the form then closes.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, sent.size());
        assertTrue(form.isFinishing());
    }

    @Test
    public void helpPageLoadsFromAssetsAndSendsLinksOn() {
        Intent open = new Intent().putExtra("url", "file:///android_asset/content/help.html");
        ShowHtmlWebViewActivity page = Robolectric.buildActivity(ShowHtmlWebViewActivity.class, open).setup().get();
        WebView web = (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/content/help.html", shadowOf(web).getLastLoadedUrl());
        WebViewClient links = shadowOf(web).getWebViewClient();

        // An asset page loads inside the WebView and starts no activity.
        assertFalse(links.shouldOverrideUrlLoading(web, "file:///android_asset/content/help.html"));
        assertNull(shadowOf(page).getNextStartedActivity());
        // A mail link becomes a chooser that wraps an email intent with the address in
        // EXTRA_EMAIL.
        assertTrue(links.shouldOverrideUrlLoading(web, "mailto:help@support.example?subject=Hi"));
        Intent mail = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        assertEquals("help@support.example",
                ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(links.shouldOverrideUrlLoading(web, "www.example.com/guide"));
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.example.com/guide", browser.getDataString());
    }

    /**
     * stopAll runs after every test. When no service was created, it makes one idle pass and
     * returns.
     */
    @After
    public void stopReceiver() throws Exception {
        AppHost.stopAll();
    }

    @Test
    public void developerScreenRestartsTheReceiverWhichPublishesAgainThenStopsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.wifiUp();
        DeveloperActivity developer = Robolectric.buildActivity(DeveloperActivity.class).setup().get();
        // runStarted creates the receiver service that the developer screen asked for.
        AppHost.runStarted();
        assertEquals(1, AppHost.browse("_airplay._tcp.local.").length);
        developer.findViewById(R.id.restart_service).performClick();
        AppHost.runStarted();
        // The old receiver's shutdown and the new one's start take their turns on the tasks' queue.
        FutureTask<Object> turn = new FutureTask<Object>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(turn);
        turn.get(20, TimeUnit.SECONDS);
        assertEquals(1, AppHost.browse("_airplay._tcp.local.").length);
        assertEquals(1, AppHost.browse("_raop._tcp.local.").length);
        // An error code of 0 after the restart means the new receiver came up.
        assertEquals(0, AirBuddyApp.lastErrorCode);

        developer.findViewById(R.id.stop_service).performClick();
        AppHost.runStarted();
        // The stop button brings the error code to -1, and afterwards no service start is left
        // pending.
        ReceiverClient.waitFor("the shutdown", () -> AirBuddyApp.lastErrorCode == -1);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void d2ScreenShowsItsTestCase() {
        D2Activity d2 = Robolectric.buildActivity(D2Activity.class).setup().get();
        // The D2 screen shows its test case summary from the string resources.
        assertEquals(d2.getString(R.string.summary_testcase_1), d2.findPreference("testcase_1").getSummary().toString());
    }
}
