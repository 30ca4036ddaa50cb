/*
 * Shared constants and helpers for the app: site and notification-channel ids, networking, parsing
 * and caching of the program list, version comparison, posting notifications and scheduling the
 * background job. list() fetches pages.json through get(), parses it with parseList() and caches
 * the raw JSON in the "daltanor" preferences file, which it falls back to when offline. notify()
 * checks that notifications are allowed, creates the channels and posts a notification whose tap
 * opens MainActivity with a URL. schedule() registers CheckJob once, and each run of that job uses
 * list(), cmpVersion() and notify().
 */
package com.daltanor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** קבועים ועזרי שירות משותפים. */
final class App {

    /**
     * SITE ends with a slash, so every URL below is built by appending a relative path to it
     * directly. The JVM system property daltanor.site, when set, points it elsewhere.
     */
    static final String SITE = System.getProperty("daltanor.site", "https://portal.example/");
    static final String SLUG = "daltanor-android";
    static final String HOME = SITE + "?utm_source=android";
    /**
     * notify() is given one of these two ids, and they must match the channels created in
     * channels().
     */
    static final String CH_NEW = "new_programs";   // תוכנות חדשות באתר
    static final String CH_NEWS = "news";          // עדכונים, מודעות, גרסאות
    /**
     * A fixed id lets schedule() recognise an already pending job instead of registering a second
     * one.
     */
    static final int JOB_ID = 4711;

    private App() {}

    /** תוכנה כפי שמופיעה ב-pages.json. */
    static final class Prog {
        /**
         * parseList() fills every field with optString(), so none is null for a listed item, and a
         * missing key yields an empty string; version is empty when no version tag matches.
         */
        String id, name, desc, section, category, version, released;
        /**
         * Set when the item's url ends with .exe.
         */
        boolean windows;  // .exe ⇒ תוכנת Windows
    }

    // ── עזרים ───────────────────────────────────────────────────────────

    static SharedPreferences prefs(Context c) {
        // All persisted state sits in this one private file: the cached list, known ids, the
        // newest program name, notified markers and notification switches.
        return c.getSharedPreferences("daltanor", Context.MODE_PRIVATE);
    }

    /**
     * Falls back to 1.0.0 when the package lookup fails, so the update check still has a value to
     * compare.
     */
    static String version(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "1.0.0";
        }
    }

    /**
     * True only when the active network reports internet capability; with no active network the
     * capabilities are null and the result is false.
     */
    static boolean online(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /** הורדת טקסט מ-URL, עם מגבלת גודל. זורק שגיאה בכישלון. */
    static String get(String url) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // Connect and read time out after 12 s and 15 s, and a timeout surfaces as a thrown
        // exception.
        con.setConnectTimeout(12000);
        con.setReadTimeout(15000);
        con.setRequestProperty("User-Agent", "DaltaNorApp");
        con.setUseCaches(false);  // תמיד מהשרת
        try {
            // Any status other than 200 throws, so callers never see an error page as data.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("http " + con.getResponseCode());
            }
            InputStream in = con.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n, total = 0;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                // After more than 25 MiB (26,214,400 bytes) the loop stops and the bytes read so
                // far are decoded as UTF-8 and returned.
                if ((total += n) > 25 * 1024 * 1024) {
                    break; // הגנה מפני תגובה מפוקפקת
                }
            }
            return out.toString("UTF-8");
        } finally {
            // Runs on success and on every throw above, releasing the connection either way.
            con.disconnect();
        }
    }

    /** מ-pages.json לרשימת תוכנות; פריטים בלי id או שם מדולגים. */
    static List<Prog> parseList(String json) throws Exception {
        // Throws when the text is not a JSON object or has no "list" array, which list() treats as
        // a failed fetch.
        JSONArray arr = new JSONObject(json).getJSONArray("list");
        List<Prog> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            Prog p = new Prog();
            p.id = o.optString("id");
            p.name = o.optString("name");
            // optString() returns an empty string for a missing key, so items without id or name
            // are skipped rather than added with blanks.
            if (p.id.isEmpty() || p.name.isEmpty()) {
                continue;
            }
            p.desc = o.optString("description");
            p.section = o.optString("section");
            p.category = o.optString("category");
            p.released = o.optString("released");
            p.windows = o.optString("url").endsWith(".exe");
            JSONArray tags = o.optJSONArray("tags");
            p.version = "";
            if (tags != null) {
                for (int t = 0; t < tags.length(); t++) {
                    String tag = tags.optString(t);
                    // substring(5) drops the five-character prefix; the loop does not stop, so
                    // when several tags match, the last one sets the version.
                    if (tag.startsWith("גרסה ")) {
                        p.version = tag.substring(5).trim();
                    }
                }
            }
            out.add(p);
        }
        return out;
    }

    /** הרשימה: רשת אם אפשר, אחרת מטמון; שגיאה ⇒ רשימה ריקה. */
    static List<Prog> list(Context c, boolean allowNetwork) {
        SharedPreferences p = prefs(c);
        if (allowNetwork) {
            try {
                String json = get(SITE + "assets/oj/pages.json");
                List<Prog> out = parseList(json);
                // The raw JSON is cached only after parseList() has succeeded, so a malformed
                // response never replaces a good cache; listAt stores the fetch time in
                // milliseconds.
                p.edit().putString("list", json).putLong("listAt", System.currentTimeMillis()).apply();
                return out;
            } catch (Exception ignore) {
                // נפילה למטמון
            }
        }
        try {
            String cached = p.getString("list", null);
            // With no cache yet the result is an empty list, as it is when the cached copy fails
            // to parse.
            return cached != null ? parseList(cached) : new ArrayList<Prog>();
        } catch (Exception e) {
            return new ArrayList<Prog>();
        }
    }

    /** -1 / 0 / 1 לפי מספרי גרסה (1.2 < 1.10). */
    static int cmpVersion(String a, String b) {
        // Missing parts and parts that are not integers count as 0: 1.2 against 1.10 compares 2
        // with 10 and returns -1, and 1.0 against 1 returns 0.
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = 0, y = 0;
            try {
                if (i < pa.length) {
                    x = Integer.parseInt(pa[i].trim());
                }
            } catch (Exception ignore) {
            }
            try {
                if (i < pb.length) {
                    y = Integer.parseInt(pb[i].trim());
                }
            } catch (Exception ignore) {
            }
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    // ── התראות ──────────────────────────────────────────────────────────

    static void channels(Context c) {
        // Below API 26 there are no channels, and notify() builds its notification without a
        // channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        NotificationChannel ch =
                new NotificationChannel(CH_NEW, "תוכנות חדשות באתר", NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription("הודעה כשעולה לאתר תוכנה חדשה");
        NotificationChannel news =
                new NotificationChannel(CH_NEWS, "הודעות ועדכונים", NotificationManager.IMPORTANCE_DEFAULT);
        news.setDescription("הודעות מהאתר וגרסאות חדשות של האפליקציה");
        // Creating a channel that already exists only updates its name and description, so
        // notify() can call this every time.
        nm.createNotificationChannel(ch);
        nm.createNotificationChannel(news);
    }

    /** ל-Android 13+ נדרשת הרשאת POST_NOTIFICATIONS. */
    static boolean canNotify(Context c) {
        // On API 33 and above the runtime permission must be granted; on every version the user
        // must also not have turned the app's notifications off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        NotificationManager nm =
                (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm != null && nm.areNotificationsEnabled();
    }

    /**
     * id both keys the notification, so a later call with the same id replaces the shown one, and
     * serves as the PendingIntent request code.
     */
    static void notify(Context c, int id, String channel, String title, String text, String url) {
        if (!canNotify(c)) {
            return;
        }
        channels(c);
        // With the request code equal to id, FLAG_UPDATE_CURRENT makes a repeated id point its tap
        // at the newest URL; FLAG_IMMUTABLE is required for PendingIntents from API 31 on.
        PendingIntent pi = PendingIntent.getActivity(c, id,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url), c, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(c, channel)
                : new Notification.Builder(c);
        b.setSmallIcon(R.drawable.ic_notify)
                .setColor(0xFFF0C04F)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(pi)
                .setAutoCancel(true);
        ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(id, b.build());
    }

    // ── מתזמן ───────────────────────────────────────────────────────────

    /** פעם ב-12 שעות, רק ברשת, וגם אחרי אתחול. */
    static void schedule(Context c) {
        JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null) {
            return;
        }
        // Returning when a pending job already uses JOB_ID keeps the existing schedule rather than
        // resetting its period on each call.
        for (JobInfo ji : js.getAllPendingJobs()) {
            if (ji.getId() == JOB_ID) {
                return; // כבר מתוזמן
            }
        }
        // 12 * 60 * 60 * 1000 is 43,200,000 ms; setPersisted keeps the job across reboots, and
        // NETWORK_TYPE_ANY holds each run until some network is connected.
        js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(c, CheckJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(12 * 60 * 60 * 1000L)
                .setPersisted(true)
                .build());
    }
}
