/*
 * Runs the periodic background check scheduled by App.schedule(). The check compares the program
 * list with the ids stored on the previous run, stores the newest program's name for the widget,
 * and posts notifications for new programs, a site announcement and a newer app version.
 * Preferences hold the state that stops repeats ("known", "adNotified", "verNotified"), and "nNew"
 * and "nNews" switch the first two kinds of notification off. onStartJob runs check() on a worker
 * thread and reports completion itself.
 */
package com.daltanor.app;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** בדיקה ברקע: תוכנות חדשות, מודעה, עדכון גרסה. רץ ברשת בלבד. */
public class CheckJob extends JobService {

    private Thread worker;

    @Override
    public boolean onStartJob(final JobParameters params) {
        // check() does network I/O, so it runs off the main thread, and returning true tells the
        // system the job continues until jobFinished().
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    check(getApplicationContext());
                } catch (Exception ignore) {
                    // רשת/שרת — ננסה בסבב הבא
                }
                // Reached after success and after any failure, with false so no retry is
                // requested; a failed run waits for the next period.
                jobFinished(params, false);
            }
        });
        worker.start();
        return true; // עבודה אסינכרונית
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true; // בקשת תזמון מחדש אם המערכת עצרה
    }

    static void check(Context c) throws Exception {
        SharedPreferences p = App.prefs(c);

        // תוכנות חדשות — השוואה ל-id-ים שכבר ידועים
        List<App.Prog> list = App.list(c, true);
        if (!list.isEmpty()) {
            // Copied because the set returned by getStringSet must not be modified in place.
            Set<String> known = new HashSet<>(p.getStringSet("known", new HashSet<String>()));
            boolean first = known.isEmpty(); // ריצה ראשונה — מתייצבים בלי להתריע
            List<App.Prog> fresh = new ArrayList<>();
            for (App.Prog pr : list) {
                if (!known.contains(pr.id)) {
                    fresh.add(pr);
                }
            }
            // known is rebuilt from the current list instead of added to, so ids that leave the
            // site are forgotten and count as new if they return.
            known = new HashSet<>();
            for (App.Prog pr : list) {
                known.add(pr.id);
            }
            String newest = "";
            String newestName = "";
            // released values are compared as strings, so the greatest string wins; starting from
            // an empty string lets any non-empty value beat it, and on a tie the earlier item
            // stays.
            for (App.Prog pr : list) {
                if (pr.released.compareTo(newest) > 0) {
                    newest = pr.released;
                    newestName = pr.name;
                }
            }
            p.edit().putStringSet("known", known).putString("newest", newestName).apply();
            DateWidget.refresh(c); // החדשה ביותר — בווידג'ט
            // On the first run, or with nNew off, nothing is posted, but known and newest have
            // already been stored.
            if (!first && p.getBoolean("nNew", true) && !fresh.isEmpty()) {
                // Up to three new programs get one notification each, keyed by id.hashCode() so
                // each replaces only its own; four or more share one notification under the fixed
                // id 77, e.g. five new programs give a title starting with 5 and a text of their
                // names joined by " · ".
                if (fresh.size() <= 3) {
                    for (App.Prog pr : fresh) {
                        App.notify(c, pr.id.hashCode(), App.CH_NEW,
                                "חדש באתר: " + pr.name, pr.desc, App.SITE + "tool/" + pr.id);
                    }
                } else {
                    StringBuilder sb = new StringBuilder();
                    for (App.Prog pr : fresh) {
                        if (sb.length() > 0) {
                            sb.append(" · ");
                        }
                        sb.append(pr.name);
                    }
                    App.notify(c, 77, App.CH_NEW, fresh.size() + " תוכנות חדשות באתר",
                            sb.toString(), App.SITE + "#projects");
                }
            }
        }

        // מודעות ועדכונים מהאתר
        if (p.getBoolean("nNews", true)) {
            // ad() has already dropped expired ads and the one last notified.
            JSONObject ad = ad(c);
            if (ad != null) {
                // The id is saved before posting, so the same ad is not offered again even when
                // notify() posts nothing for lack of permission.
                p.edit().putString("adNotified", ad.optString("id")).apply();
                String link = ad.optString("link");
                App.notify(c, 88, App.CH_NEWS,
                        ad.optString("title", "הודעה מיהודי אחד ומיוחד"),
                        ad.optString("body", ad.optString("text")),
                        link.startsWith("https://") ? link : App.HOME);
            }
        }

        // עדכון אפליקציה
        JSONObject ver = new JSONObject(App.get(App.SITE + "apps/" + App.SLUG + "/version.json"));
        // No preference gates this check, and a failed fetch here throws out of check() to be
        // caught in the worker.
        String remote = ver.optString("version");
        // Posts only when the installed version compares lower and this remote version has not
        // been notified yet, so each new version gives one notification.
        if (!remote.isEmpty() && App.cmpVersion(App.version(c), remote) < 0
                && !remote.equals(p.getString("verNotified", ""))) {
            p.edit().putString("verNotified", remote).apply();
            App.notify(c, 99, App.CH_NEWS, "גרסה חדשה של האפליקציה: " + remote,
                    "לחצו כדי לעדכן. " + ver.optString("notes"), App.SITE + "tool/" + App.SLUG);
        }
    }

    /** המודעה הפעילה העליונה, אם יש מה להתריע עליו. */
    static JSONObject ad(Context c) {
        try {
            // The first entry of an "ads" array is the ad, or the root object itself when no such
            // array exists; any fetch or parse error returns null.
            JSONObject root = new JSONObject(App.get(App.SITE + "apps/" + App.SLUG + "/ads.json"));
            JSONArray arr = root.optJSONArray("ads");
            JSONObject ad = arr != null && arr.length() > 0 ? arr.getJSONObject(0) : root;
            String id = ad.optString("id");
            String body = ad.optString("body", ad.optString("text"));
            if (id.isEmpty() || body.isEmpty()) {
                return null;
            }
            String until = ad.optString("until");
            // Locale.US keeps ASCII digits so this yyyy-MM-dd text compares as a string with
            // until; an ad whose until equals today is still current.
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    .format(new Date());
            if (!until.isEmpty() && until.compareTo(today) < 0) {
                return null; // פג תוקף
            }
            if (id.equals(App.prefs(c).getString("adNotified", ""))) {
                return null; // כבר הותרע
            }
            return ad;
        } catch (Exception e) {
            return null;
        }
    }
}
