package com.qualanor.airbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.jmdns.ServiceInfo;

/** The start (issue 3): the app as the host starts it, from its manifest. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void stop() throws Exception {
        AppHost.stopAll();
    }

    @Test
    public void launcherEndsInTheNotLicensedDialog() throws Exception {
        Activity launcher = AppHost.launch();
        assertTrue(launcher instanceof LicenseCheckActivity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(launcher.getString(R.string.app_not_licensed_popup_title), shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void bootBringsUpAReceiverThatAnswersServerInfo() throws Exception {
        AppHost.wifiUp();
        assertEquals(1, AppHost.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)));
        AppHost.runStarted();
        ServiceInfo[] records = AppHost.browse("_airplay._tcp.local.");
        assertEquals(1, records.length);
        assertEquals(0, AirBuddyApp.lastErrorCode);

        Socket socket = new Socket(AppHost.HOST, records[0].getPort());
        socket.setSoTimeout(10000);
        socket.getOutputStream().write("GET /server-info HTTP/1.1\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        assertEquals("HTTP/1.1 200 OK", in.readLine().trim());
        while (!in.readLine().isEmpty()) {
        }
        StringBuilder body = new StringBuilder();
        while (body.indexOf("</plist>") < 0) {
            String line = in.readLine();
            assertTrue("the reply ended before </plist>: " + body, line != null);
            body.append(line).append('\n');
        }
        socket.close();
        NSDictionary info = (NSDictionary) PropertyListParser.parse(body.toString().trim().getBytes(StandardCharsets.UTF_8));
        assertEquals("AppleTV3,1", info.objectForKey("model").toString());
        assertEquals(NetworkUtils.getMacForIp(AppHost.HOST, ":"), info.objectForKey("deviceid").toString());
    }
}
