/*
 * Home-screen widget showing today's Hebrew date, the civil weekday and date, and the name of the
 * newest program stored by CheckJob. The system's onUpdate and CheckJob's refresh() both go
 * through draw(), which builds the strings once and pushes the same content to every widget id.
 * hebrewDate() reads day, month and year from ICU's HebrewCalendar and renders day and year as
 * Hebrew numerals with gem().
 */
package com.daltanor.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.icu.util.HebrewCalendar;
import android.net.Uri;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Date;

/** ווידג'ט תאריך — עברי, לועזי, והתוכנה החדשה ביותר באתר. */
public class DateWidget extends AppWidgetProvider {

    /**
     * Indexed by DAY_OF_WEEK - 1, because Calendar numbers Sunday as 1 and Saturday as 7.
     */
    private static final String[] DAYS = {
        "יום ראשון", "יום שני", "יום שלישי", "יום רביעי", "יום חמישי", "יום שישי", "שבת קודש"
    };

    @Override
    public void onUpdate(Context c, AppWidgetManager mgr, int[] ids) {
        draw(c, mgr, ids);
    }

    /** מצייר מחדש את כל הווידג'טים — נקרא מ-CheckJob אחרי עדכון הרשימה. */
    static void refresh(Context c) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(c);
        // With no widget placed the array is empty and nothing is drawn.
        int[] ids = mgr.getAppWidgetIds(new ComponentName(c, DateWidget.class));
        if (ids != null && ids.length > 0) {
            draw(c, mgr, ids);
        }
    }

    private static void draw(Context c, AppWidgetManager mgr, int[] ids) {
        Date now = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        String heb = hebrewDate(now);
        // Day and month are not zero-padded: the 5th of the third month renders as 5.3. followed
        // by the year.
        String civil = DAYS[cal.get(Calendar.DAY_OF_WEEK) - 1] + " · "
                + cal.get(Calendar.DAY_OF_MONTH) + "." + (cal.get(Calendar.MONTH) + 1)
                + "." + cal.get(Calendar.YEAR);
        // Empty until CheckJob has stored a name, in which case a fixed slogan is shown instead.
        String newest = App.prefs(c).getString("newest", "");

        // One PendingIntent with request code 5 is shared by all widget instances, and a tap opens
        // MainActivity with HOME.
        PendingIntent pi = PendingIntent.getActivity(c, 5,
                new Intent(Intent.ACTION_VIEW, Uri.parse(App.HOME), c, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        for (int id : ids) {
            RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget);
            v.setTextViewText(R.id.w_heb, heb);
            v.setTextViewText(R.id.w_day, civil);
            v.setTextViewText(R.id.w_new, newest.isEmpty()
                    ? "יהודי אחד ומיוחד · תוכנות חינמיות" : "חדש באתר: " + newest);
            v.setOnClickPendingIntent(R.id.w_root, pi);
            mgr.updateAppWidget(id, v);
        }
    }

    /** מספר באותיות עבריות (גימטריה): 13 ⇒ י״ג, 25 ⇒ כ״ה. */
    static String gem(int n) {
        // vals and ltr are parallel arrays running from 400 down to 1. Tracing n=345: no ת, the
        // hundreds give ש, the remaining 45 gives מ and ה, and the last step yields שמ״ה.
        int[] vals = {400,300,200,100,90,80,70,60,50,40,30,20,10,9,8,7,6,5,4,3,2,1};
        String[] ltr = {"ת","ש","ר","ק","צ","פ","ע","ס","נ","מ","ל","כ","י","ט","ח","ז","ו","ה","ד","ג","ב","א"};
        StringBuilder s = new StringBuilder();
        // Thousands are dropped, so a year keeps only its last three digits.
        n %= 1000;
        while (n >= 400) { s.append("ת"); n -= 400; }
        // hundreds is n - rest, so 345 splits into 300 and 45.
        int rest = n % 100, hundreds = n - rest;
        for (int i = 0; i < 22 && hundreds > 0; i++)
            while (hundreds >= vals[i]) { s.append(ltr[i]); hundreds -= vals[i]; }
        // 15 and 16 are written as ט followed by ו or ז instead of the greedy result.
        if (rest == 15) s.append("טו");
        else if (rest == 16) s.append("טז");
        else for (int i = 0; i < 22 && rest > 0; i++)
            while (rest >= vals[i]) { s.append(ltr[i]); rest -= vals[i]; }
        String t = s.toString();
        // Two or more letters get ״ before the last letter; a single letter gets ׳ after it, so 5
        // gives ה׳.
        return t.length() > 1 ? t.substring(0, t.length() - 1) + "״" + t.substring(t.length() - 1) : t + "׳";
    }

    /** החודשים לפי ICU: תשרי=0, אדר א׳=5, אדר=6. */
    static String hebrewDate(Date d) {
        HebrewCalendar h = new HebrewCalendar();
        h.setTime(d);
        int year = h.get(HebrewCalendar.YEAR);
        int month = h.get(HebrewCalendar.MONTH);
        int day = h.get(HebrewCalendar.DAY_OF_MONTH);
        // True for 7 of every 19 years, the leap years of the Hebrew cycle.
        boolean leap = ((year * 7 + 1) % 19) < 7;   // המחזור של 19 שנה
        String[] names = {"תשרי","חשון","כסלו","טבת","שבט","אדר א׳","אדר","ניסן",
            "אייר","סיון","תמוז","אב","אלול"};
        String m = names[month];
        // In a leap year month 6 is the second Adar, so its label changes.
        if (month == HebrewCalendar.ADAR && leap) m = "אדר ב׳";
        return gem(day) + " " + m + " " + gem(year);
    }
}
