/*
 * Lets the user start another app to share content from. showShareTargets offers installed apps
 * from a fixed list of package names plus a trailing "show all" entry, and when none is installed
 * it calls loadApps, which starts AppsListLoadTask. loadLauncherApps builds the full, label-sorted
 * list of launcher activities other than this app's own, which buildAppDialog shows. Both lists
 * are static, so they outlive the activity. Chosen entries start in a new task.
 */
package com.qualanor.airbuddy;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.qualanor.airbuddy.analytics.ErrorReporter;
import com.qualanor.airbuddy.util.AppEntry;
import com.qualanor.airbuddy.view.ApplicationsAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SendFromOtherAppsActivity extends AppCompatActivity {
    Button launchButton;
    AlertDialog.Builder appDialogBuilder = null;
    AlertDialog appDialog = null;
    AlertDialog.Builder shareDialogBuilder = null;
    AlertDialog shareDialog = null;
    AppsListLoadTask loadTask = null;
    /**
     * Static lists of AppEntry shared by all instances. loadLauncherApps(true) reuses allApps when
     * it is already filled.
     */
    static ArrayList allApps;
    static ArrayList shareTargets;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_from_other_apps);

        bindViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a pending app-list load when the activity goes away.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    void bindViews() {
        launchButton = (Button)findViewById(R.id.btn_launch_app);
        if (launchButton!=null) {

            launchButton.setOnClickListener(new SendFromOtherAppsClickListener(this));
        }
    }

    /**
     * Keeps the task so onDestroy can cancel it.
     */
    public void loadApps() {
        loadTask = (AppsListLoadTask) new AppsListLoadTask(this).execute("");
    }

    /**
     * Reads allApps when it builds, so loadLauncherApps must have run first.
     */
    void buildAppDialog() {
        appDialogBuilder = new AlertDialog.Builder(this);
        appDialogBuilder.setTitle(R.string.action_select_app_to_launch);
        appDialogBuilder.setCancelable(true);

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.applications_list_layout_dlg, null);
        ListView listView = (ListView) layout.findViewById(R.id.list_app_view);
        listView.setAdapter(new ApplicationsAdapter(this, allApps));
        appDialogBuilder.setView(layout);
        listView.setOnItemClickListener(new SendFromOtherAppsAppClickListener(this));
    }

    void showAppDialog() {
        // Needs buildAppDialog first, since appDialogBuilder is null until then.
        appDialog = appDialogBuilder.show();
    }

    void dismissAppDialog() {
        if (appDialog != null) {
            if (appDialog.isShowing()) {
                appDialog.dismiss();
            }
            // The reference is cleared, so a second call does nothing.
            appDialog = null;
        }
    }

    /**
     * Queries every activity with MAIN and LAUNCHER, sorts them by display name and rebuilds
     * allApps in place. With useCached true and a list already present, nothing is queried.
     */
    void loadLauncherApps(boolean useCached) {
        if (!useCached || allApps == null) {
            // Create pkg manager object
            PackageManager packageManager = getPackageManager();
            // Get the list of apps
            Intent launchIntentFilter = new Intent(Intent.ACTION_MAIN, null);
            launchIntentFilter.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> apps = packageManager.queryIntentActivities(
                    launchIntentFilter, 0);

            Collections.sort(apps,
                    new ResolveInfo.DisplayNameComparator(packageManager));

            if (apps != null) {
                final int count = apps.size();
                if (allApps == null) {
                    allApps = new ArrayList(count);
                }
                allApps.clear();
                String excl = this.getPackageName();

                for (int i = 0; i < count; i++) {
                    AppEntry application = new AppEntry();
                    ResolveInfo info = apps.get(i);
                    String pkg = info.activityInfo.applicationInfo.packageName;
                    // This app's own launcher entry is skipped, so allApps can hold one fewer
                    // entry than count.
                    if (excl.contentEquals(pkg)) continue;

                    String activity = info.activityInfo.name;

                    application.label = info.loadLabel(packageManager);
                    application.setLaunchComponent(new ComponentName(pkg, activity), 0);
                    application.icon = info.activityInfo.loadIcon(packageManager);

                    allApps.add(application);
                }
            }
        }
    }

    /**
     * Starts the entry's launch intent in a new task and closes the full app list. Entries without
     * an intent are ignored.
     */
    void launchApp(AppEntry app) {
        if (app != null && app.getLaunchIntent() != null) {
            app.getLaunchIntent().setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(app.getLaunchIntent());
            dismissAppDialog();
        }
    }

    /**
     * The show-all entry is added only when at least one target exists, so the dialog never holds
     * that entry alone.
     */
    void showShareTargets() {
        collectShareTargets();
        if (shareTargets.size() == 0) {
            loadApps();
        } else {
            addShowAllEntry();
            buildShareDialog();
            showShareDialog();
        }
    }

    void collectShareTargets() {
        clearShareTargets();
        // The order of these calls is the order shown. addShareTarget drops packages that are not
        // installed, and one entry names an explicit activity instead of the package's launch
        // intent.
        addShareTarget("com.google.android.youtube", null, this);
        addShareTarget("com.google.android.gallery3d", null, this);
        addShareTarget("com.android.gallery3d", null, this);
        addShareTarget("com.cooliris.media", null, this);
        addShareTarget("com.sonyericsson.album", null, this);
        addShareTarget("com.htc.album", null, this);
        addShareTarget("com.google.android.apps.plus", "com.google.android.apps.plus.phone.ConversationListActivity", this);
        addShareTarget("com.facebook.katana", null, this);
    }

    void clearShareTargets() {
        if (shareTargets == null) {
            shareTargets = new ArrayList();
        }
        shareTargets.clear();
    }

    /**
     * Adds an entry only when the package is installed. With no activity given, the package's
     * launch intent must resolve to a default activity. Otherwise the named component is used, and
     * it is left out, with a printed stack trace, when it does not exist.
     */
    void addShareTarget(String packageName, String activity, Context ctx) {
        PackageManager packageManager = ctx.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            if (applicationInfo == null) return;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }

        AppEntry entry = new AppEntry();
        entry.setSelected(false);

        if (activity == null) {
            entry.label = applicationInfo.loadLabel(packageManager);

            Intent intent = packageManager
                    .getLaunchIntentForPackage(packageName);

            if (intent != null
                    && packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                entry.setLaunchIntent(intent);
                entry.icon = applicationInfo.loadIcon(packageManager);

                shareTargets.add(entry);
            }
        } else {
            try {
                ActivityInfo ai = packageManager.getActivityInfo(new ComponentName(packageName, activity), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
                entry.label = ai.loadLabel(packageManager);
                entry.setLaunchComponent(new ComponentName(packageName, activity), 0);
                entry.icon = ai.loadIcon(packageManager);

                shareTargets.add(entry);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The selected flag marks this entry as "show all". Every other share target is created with
     * it false, and launchChosenApp tests it.
     */
    void addShowAllEntry() {
        AppEntry entry = new AppEntry();
        entry.label = getString(R.string.show_all_apps);
        entry.setLaunchIntent(null);
        entry.icon = getResources().getDrawable(R.drawable.ic_menu_moreoverflow);
        entry.setSelected(true);

        shareTargets.add(entry);
    }

    void buildShareDialog() {
        shareDialogBuilder = new AlertDialog.Builder(this);
        shareDialogBuilder.setTitle(R.string.action_select_app_to_launch);
        shareDialogBuilder.setCancelable(true);

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.applications_list_layout_dlg, null);
        ListView listView = (ListView) layout.findViewById(R.id.list_app_view);
        listView.setAdapter(new ApplicationsAdapter(this, shareTargets));
        shareDialogBuilder.setView(layout);
        listView.setOnItemClickListener(new SendFromOtherAppsShareTargetClickListener(this));
    }

    void showShareDialog() {
        shareDialog = shareDialogBuilder.show();
    }

    void dismissShareDialog() {
        if (shareDialog != null) {
            if (shareDialog.isShowing()) {
                shareDialog.dismiss();
            }
            shareDialog = null;
        }
    }

    /**
     * Closes the share list first. The "show all" entry loads the full app list, and the others
     * start in a new task. A missing activity shows a toast and is reported instead of crashing.
     */
    void launchChosenApp(AppEntry app) {
        dismissShareDialog();

        if (app != null) {
            if (app.isSelected()) {
                loadApps();
            } else if (app.getLaunchIntent() != null) {
                app.getLaunchIntent().setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                try {
                    startActivity(app.getLaunchIntent());
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(this, getResources().getString(R.string.failed_to_launch) + " " + app.label, Toast.LENGTH_LONG).show();
                    ErrorReporter.reportError(ex, "app.title=" + app.label);
                }
            }
        }
    }
}
