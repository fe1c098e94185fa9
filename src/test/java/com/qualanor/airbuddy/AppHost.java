/*
 * A test host that plays Android's part for the app under Robolectric. It reports Wi-Fi, launches
 * the launcher activity, delivers broadcasts to manifest receivers and creates the services and
 * activities the app asked to start. It then browses mDNS for what the app publishes. The static
 * services map ties these helpers together: runStarted fills it, and stopAll destroys everything
 * in it and clears it. The looper helpers idle and pass keep the main thread's clock moving while
 * the host waits in real time. The start test runs the whole sequence and can keep serving for a
 * number of seconds.
 */
package com.qualanor.airbuddy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * The start (mvn -B test -Pstart [-Dseconds=N]): does Android's part for the app under Robolectric
 * and no more. Robolectric creates the Application from the manifest; the host starts the launcher,
 * delivers BOOT_COMPLETED to the manifest's receivers, creates each service and activity that the
 * app asks for, and serves for -Dseconds. Inside the test JVM's network namespace the device is on
 * Wi-Fi at 10.200.0.1. Other tests use its static helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /**
     * The device's own address on the Wi-Fi link, which wifiUp reports and browse binds to.
     */
    public static final String HOST = "10.200.0.1";
    /** The other end of the link, where a sender on the network sits. */
    public static final String PEER = "10.200.0.2";

    /**
     * Running services, keyed by class name, in the order they were created. A started service is
     * looked up here so that it is not created twice.
     */
    private static final Map<String, ServiceController<? extends Service>> services =
            new LinkedHashMap<String, ServiceController<? extends Service>>();

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // The network has to be up before the launcher runs, so that the app sees Wi-Fi from its
        // first check.
        wifiUp();

        Activity launcher = launch();
        System.out.println("Launcher: " + launcher.getClass().getName());
        // A dialog shown at launch is printed with its buttons, because it can block what the user
        // would do next.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage()
                    + " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()
                    + "] [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        }

        System.out.println("BOOT_COMPLETED to " + broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)) + " receiver(s)");
        runStarted();
        for (String type : new String[] {"_airplay._tcp.local.", "_raop._tcp.local."}) {
            for (ServiceInfo info : browse(type)) {
                System.out.println("  " + type + " \"" + info.getName() + "\" port " + info.getPort());
            }
        }
        System.out.println("lastErrorCode: " + AirBuddyApp.lastErrorCode);

        // With no seconds property the value is 0, the loop is skipped and the host stops right
        // away.
        long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("seconds", "0"));
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            // The looper's clock is advanced by the time just slept, so that delayed work falls
            // due as it would on a device.
            pass(100);
            runStarted();
        }
        stopAll();
    }

    /** The device's network as Android reports it: Wi-Fi ("WIFI") connected at HOST, with the sticky CONNECTIVITY_ACTION. */
    public static void wifiUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The type name is set by reflection so that the network reads as WIFI, as the doc comment
        // promises.
        ReflectionHelpers.setField(network, "mTypeName", "WIFI");
        shadowOf(cm).setActiveNetworkInfo(network);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(HOST));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // The broadcast is sticky so that receivers registered after this call still get the
        // current state.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Starts the manifest's MAIN/LAUNCHER activity with the intent a launcher sends, as Android builds it. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The package manager builds the launch intent from the manifest's MAIN/LAUNCHER entry.
        // The activity class is taken from its component.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        idle();
        return activity;
    }

    /** Delivers a broadcast to each receiver that the manifest registers for it; returns how many got it. */
    public static int broadcast(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int count = 0;
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(app, new Intent(intent));
            count++;
        }
        idle();
        return count;
    }

    /**
     * Creates each service and activity that the app asked Android to start (Robolectric only
     * records them), until none is pending. A service started again gets its new start command;
     * one that the app stopped is destroyed first; an intent for another app is only printed.
     */
    public static void runStarted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        boolean more = true;
        // The loop repeats because creating one component can start others. It ends only after a
        // pass that found nothing pending.
        while (more) {
            idle();
            more = false;
            Intent intent;
            // Stops are handled before starts, so a service that the app stopped and started again
            // is destroyed and then created fresh.
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                more = true;
                ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
                if (controller != null) {
                    controller.destroy();
                }
            }
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                more = true;
                String name = resolve(intent, app.getPackageManager().resolveService(intent, 0));
                ServiceController<? extends Service> controller = services.get(name);
                // A null name means the intent is for another app. Nothing is created for it, and
                // resolve has already printed it.
                if (controller == null && name != null) {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    services.put(name, controller);
                }
                if (controller != null) {
                    // Every start, new or repeated, delivers the current intent to onStartCommand,
                    // with the map's size passed as the start id.
                    controller.withIntent(intent).startCommand(0, services.size());
                }
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                more = true;
                String name = resolve(intent, app.getPackageManager().resolveActivity(intent, 0));
                if (name != null) {
                    // Activities are created and set up but not kept anywhere, so stopAll never
                    // touches them.
                    Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
                }
            }
        }
    }

    /**
     * Destroys the services that runStarted created and waits (up to 20 s) until the receiver is
     * down (lastErrorCode -1), so that nothing keeps running after a test.
     */
    public static void stopAll() throws Exception {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        // If nothing was created there is no wait, and a single idle pass runs.
        long end = System.currentTimeMillis() + (services.isEmpty() ? 0 : 20000);
        services.clear();
        do {
            idle();
            Thread.sleep(20);
        } while (AirBuddyApp.lastErrorCode != -1 && System.currentTimeMillis() < end);
    }

    /**
     * The records of a service type that a sender on the link finds over mDNS, each with its address and TXT
     * resolved, waiting up to 20 s while the app runs.
     * The browser sits on HOST's interface: the namespace drops multicast that comes back to its own other address.
     */
    public static ServiceInfo[] browse(String type) throws Exception {
        // The browser binds to HOST's interface so that replies come back on the link.
        JmDNS browser = JmDNS.create(InetAddress.getByName(HOST), "apphost");
        try {
            long end = System.currentTimeMillis() + 20000;
            ServiceInfo[] found;
            do {
                long waited = System.currentTimeMillis();
                // Each list call waits up to 500 ms. That time is then passed to the looper, and
                // runStarted runs so that the app keeps working meanwhile.
                found = browser.list(type, 500);
                pass(System.currentTimeMillis() - waited);
                runStarted();
            } while ((found.length == 0 || !Arrays.stream(found).allMatch(ServiceInfo::hasData))
                    && System.currentTimeMillis() < end);
            return found;
        } finally {
            browser.close();
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock follow time that passed while the host waited, running what falls due. */
    public static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * An explicit component wins. Otherwise the name comes from the resolved activity or service
     * info. Null is returned when nothing resolved or the component belongs to another package.
     */
    private static String resolve(Intent intent, ResolveInfo info) {
        ComponentName component = intent.getComponent();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        if (component == null && info != null) {
            component = new ComponentName((info.activityInfo != null ? info.activityInfo : info.serviceInfo).packageName,
                    (info.activityInfo != null ? info.activityInfo : info.serviceInfo).name);
        }
        if (component == null || !component.getPackageName().equals(pkg)) {
            System.out.println("  not for this app: " + intent);
            return null;
        }
        return component.getClassName();
    }
}
