/*
 * Tests MainActivity started through Start.launch: the launcher intent shows App.HOME and requests
 * POST_NOTIFICATIONS, and an ACTION_VIEW intent shows its own URL.
 */
package com.daltanor.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;

import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void site() throws Exception {
        // Sets daltanor.site before App reads it, as Start.site requires.
        Start.site(Paths.get("stubs/site"));
    }

    @Test
    public void launcherShowsHomeAsksPermissionAndSchedulesOnce() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = Start.launch(launcher);
        assertEquals(App.HOME, Start.shown(main));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // A second launch calls App.schedule again, yet the test expects one pending job with
        // App.JOB_ID, so scheduling twice does not add a job.
        Start.launch(launcher);
        JobScheduler js = app.getSystemService(JobScheduler.class);
        assertEquals(1, js.getAllPendingJobs().size());
        assertEquals(App.JOB_ID, js.getAllPendingJobs().get(0).getId());
    }

    @Test
    public void viewIntentShowsItsUrl() {
        String url = App.SITE + "tool/luach";
        // The URL goes in as the intent's data, which MainActivity loads in place of App.HOME.
        assertEquals(url, Start.shown(Start.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url)))));
    }
}
