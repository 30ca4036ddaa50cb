/*
 * Tests the background check, run by Start.runCheck, against a SiteStub serving a fresh temporary
 * folder per test: each test writes the files the check fetches, runs it and reads what
 * NotificationManager shows. check() empties the shade after every run, so each result holds only
 * that run's notifications. The last tests call App's parsing and version helpers directly.
 */
package com.daltanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheckJobTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;

    @Before
    public void site() throws Exception {
        // The stub is started once per class loader, so later tests only swap the folder it
        // serves; a still empty folder makes it answer 404.
        Start.site(folder.getRoot().toPath());
        app = RuntimeEnvironment.getApplication();
        // Granted up front, since MainActivity only requests it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Writes UTF-8 text under the folder, creating missing parent folders, and the stub serves it
     * at that same path.
     */
    private void put(String path, String text) throws Exception {
        Path file = folder.getRoot().toPath().resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each id gets the name "שם " plus the id, so id "b" yields the name "שם b" checked in the
     * titles below.
     */
    private static String pages(String... ids) {
        List<String> items = new ArrayList<>();
        for (String id : ids) {
            items.add("{\"id\": \"" + id + "\", \"name\": \"שם " + id + "\", \"released\": \"2026-01-01\"}");
        }
        return "{\"list\": [" + String.join(",", items) + "]}";
    }

    /** Runs the check and returns what it posted, clearing the shade for the next run. */
    private List<Notification> check() throws Exception {
        Start.runCheck();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        List<Notification> out = new ArrayList<>();
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            out.add(sbn.getNotification());
            // Keeps the posting id in the extras, where the tests read it with getInt("id").
            sbn.getNotification().extras.putInt("id", sbn.getId());
        }
        nm.cancelAll();
        return out;
    }

    private static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static String tap(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent().getDataString();
    }

    @Test
    public void newProgramsOneEachUpToThreeThenGrouped() throws Exception {
        // The test expects a first list to post nothing, so only ids added in later runs count as
        // new.
        put("assets/oj/pages.json", pages("a"));
        assertEquals(0, check().size());

        put("assets/oj/pages.json", pages("a", "b"));
        List<Notification> one = check();
        assertEquals(1, one.size());
        assertEquals("חדש באתר: שם b", title(one.get(0)));
        assertEquals(App.SITE + "tool/b", tap(one.get(0)));

        put("assets/oj/pages.json", pages("a", "b", "c", "d", "e"));
        assertEquals(3, check().size());

        // Three new ids gave three notifications; four new ids, f to i, give one grouped
        // notification with id 77, a title counting 4, and the names joined with " · ".
        put("assets/oj/pages.json", pages("a", "b", "c", "d", "e", "f", "g", "h", "i"));
        List<Notification> grouped = check();
        assertEquals(1, grouped.size());
        assertEquals(77, grouped.get(0).extras.getInt("id"));
        assertEquals("4 תוכנות חדשות באתר", title(grouped.get(0)));
        assertEquals("שם f · שם g · שם h · שם i",
                grouped.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void failedOrMalformedFetchFallsBackToCache() throws Exception {
        // With no file yet the stub answers 404 and the list is empty; after one good fetch, a
        // missing file and then an HTML body both still yield the two cached programs.
        assertTrue(App.list(app, true).isEmpty());
        put("assets/oj/pages.json", pages("a", "b"));
        assertEquals(2, App.list(app, true).size());
        Files.delete(folder.getRoot().toPath().resolve("assets/oj/pages.json"));
        assertEquals(2, App.list(app, true).size());
        put("assets/oj/pages.json", "<html>שגיאה</html>");
        assertEquals("b", App.list(app, true).get(1).id);
    }

    @Test
    public void announcementOncePerIdWhenCurrentWithBody() throws Exception {
        // The list form under "ads" posts once on CH_NEWS with its link as the tap target; the
        // same id in a second run posts nothing.
        put("apps/daltanor-android/ads.json",
                "{\"ads\": [{\"id\": \"x\", \"body\": \"גוף\", \"link\": \"https://example.org/x\"}]}");
        List<Notification> ad = check();
        assertEquals(1, ad.size());
        assertEquals(88, ad.get(0).extras.getInt("id"));
        assertEquals(App.CH_NEWS, ad.get(0).getChannelId());
        assertEquals("https://example.org/x", tap(ad.get(0)));
        assertEquals(0, check().size());

        // A top-level object is read too; a past until date or no body posts nothing, while a
        // "text" field with an http link posts, and the test expects its tap to open App.HOME.
        put("apps/daltanor-android/ads.json", "{\"id\": \"old\", \"body\": \"גוף\", \"until\": \"2020-01-01\"}");
        assertEquals(0, check().size());
        put("apps/daltanor-android/ads.json", "{\"id\": \"empty\"}");
        assertEquals(0, check().size());
        put("apps/daltanor-android/ads.json", "{\"id\": \"y\", \"text\": \"גוף\", \"link\": \"http://example.org/y\"}");
        assertEquals(App.HOME, tap(check().get(0)));
    }

    @Test
    public void newerVersionOncePerVersion() throws Exception {
        // The test expects "1.0" to post nothing and each newer version, as cmpVersion orders
        // them, to post once.
        put("apps/daltanor-android/version.json", "{\"version\": \"1.0\"}");
        assertEquals(0, check().size());
        put("apps/daltanor-android/version.json", "{\"version\": \"1.10\"}");
        List<Notification> up = check();
        assertEquals(1, up.size());
        assertEquals(99, up.get(0).extras.getInt("id"));
        assertEquals(App.SITE + "tool/daltanor-android", tap(up.get(0)));
        assertEquals(0, check().size());
        put("apps/daltanor-android/version.json", "{\"version\": \"1.11\"}");
        assertEquals(1, check().size());
    }

    @Test
    public void cmpVersion() {
        // Parts compare as numbers, so 2 < 10 gives -1 for "1.2" against "1.10", and "1.0" equals
        // "1".
        assertEquals(-1, App.cmpVersion("1.2", "1.10"));
        assertEquals(1, App.cmpVersion("1.10", "1.2"));
        assertEquals(0, App.cmpVersion("1.0", "1"));
    }

    @Test
    public void parseListSkipsItemsWithoutIdOrNameAndReadsVersion() throws Exception {
        // Only the third item has both id and name; the test expects its version from the tag
        // "גרסה 1.2" and windows true for its .exe url.
        List<App.Prog> list = App.parseList("{\"list\": [{\"id\": \"a\"}, {\"name\": \"ב\"},"
                + " {\"id\": \"c\", \"name\": \"ג\", \"url\": \"x.exe\", \"tags\": [\"חינם\", \"גרסה 1.2\"]}]}");
        assertEquals(1, list.size());
        assertEquals("1.2", list.get(0).version);
        assertTrue(list.get(0).windows);
    }
}
