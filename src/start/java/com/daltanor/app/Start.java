/*
 * Starts the app under Robolectric, its host here, as a user does: MainActivity from the
 * launcher's intent, then one DateWidget placed on the home screen. With -Dsites=a,b it serves
 * each folder in turn with the site stand-in, grants the notification permission and runs the
 * job that App.schedule() registered as JobScheduler does, printing what each step shows; each
 * notification's and the widget's tap is opened in MainActivity and the URL it shows printed.
 * Run: mvn -q test -Dtest=Start -Dsites=stubs/site
 */
package com.daltanor.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.PersistableBundle;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.daltanor.stubs.SiteStub;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Start {

    static final int WIDGET_ID = 1;

    @Test
    public void start() throws Exception {
        String sites = System.getProperty("sites", "");
        if (!sites.isEmpty()) {
            site(Paths.get(sites.split(",")[0]));
        }
        Application app = RuntimeEnvironment.getApplication();
        Activity main = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        System.out.println("screen: " + shown(main));
        System.out.println("permission asked: " + shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            System.out.println("job " + job.getId() + ": " + job.getService().getClassName()
                    + " every " + job.getIntervalMillis() / 3600000 + " h, network "
                    + (job.getNetworkType() == JobInfo.NETWORK_TYPE_ANY ? "any" : job.getNetworkType())
                    + ", persisted " + job.isPersisted());
        }
        placeWidget();
        printWidget();
        if (sites.isEmpty()) {
            return;
        }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (String site : sites.split(",")) {
            site(Paths.get(site));
            System.out.println("== check against " + site);
            runCheck();
            for (StatusBarNotification sbn : nm.getActiveNotifications()) {
                Notification n = sbn.getNotification();
                System.out.println("notification " + sbn.getId() + " [" + n.getChannelId() + "] "
                        + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " -> "
                        + shown(launch(shadowOf(n.contentIntent).getSavedIntent())));
            }
            nm.cancelAll();
            printWidget();
        }
    }

    private static SiteStub site;

    /**
     * Serves the folder with the one site stand-in of this class loader, started on first use and
     * pointed at by daltanor.site, which must happen before App reads it.
     */
    static synchronized void site(Path root) throws java.io.IOException {
        if (site == null) {
            site = new SiteStub(root);
            System.setProperty("daltanor.site", site.url());
        }
        site.root = root;
    }

    /** Starts MainActivity with the given intent and returns it once resumed. */
    static Activity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The URL that the activity's WebView loaded. */
    static String shown(Activity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }

    /** Places one widget of the app's provider, as a launcher does, and lets the system draw it. */
    static void placeWidget() {
        Application app = RuntimeEnvironment.getApplication();
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName());
        ComponentName provider = app.getPackageManager().queryBroadcastReceivers(update, 0).get(0)
                .activityInfo.getComponentName();
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(WIDGET_ID, provider);
        app.sendBroadcast(update.setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {WIDGET_ID}));
        ShadowLooper.idleMainLooper();
    }

    /** The placed widget's text in the view with the given id. */
    static String widgetText(int id) {
        View w = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(WIDGET_ID);
        return ((TextView) w.findViewById(id)).getText().toString();
    }

    /** Taps the widget and returns the activity intent that the tap starts. */
    static Intent tapWidget() {
        View w = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(WIDGET_ID);
        w.findViewById(R.id.w_root).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Prints the widget's texts and what MainActivity shows when it is tapped. */
    static void printWidget() {
        Intent tap = tapWidget();
        System.out.println("widget: " + widgetText(R.id.w_heb) + " | " + widgetText(R.id.w_day)
                + " | " + widgetText(R.id.w_new) + " | tap -> "
                + tap.getComponent().getShortClassName() + " " + shown(launch(tap)));
    }

    /** Runs the scheduled job as JobScheduler does and waits until it reports jobFinished. */
    static void runCheck() throws InterruptedException {
        CheckJob job = Robolectric.buildService(CheckJob.class).create().get();
        job.onStartJob(new JobParameters(null, null, App.JOB_ID, new PersistableBundle(), null, null,
                0, false, false, false, null, null, null));
        for (int i = 0; i < 600 && !shadowOf(job).getIsJobFinished(); i++) {
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }
}
