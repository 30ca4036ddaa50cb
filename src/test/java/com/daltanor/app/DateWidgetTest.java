/*
 * Tests DateWidget's texts and tap after Start.placeWidget draws it with the stub serving
 * stubs/site, and its Hebrew numeral and date helpers on fixed dates.
 */
package com.daltanor.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateWidgetTest {

    @Before
    public void site() throws Exception {
        Start.site(Paths.get("stubs/site"));
    }

    @Test
    public void placedWidgetShowsDatesSloganThenNewestAndOpensHome() throws Exception {
        Start.placeWidget();
        Calendar now = Calendar.getInstance();
        assertEquals(DateWidget.hebrewDate(now.getTime()), Start.widgetText(R.id.w_heb));
        String[] days = {"יום ראשון", "יום שני", "יום שלישי", "יום רביעי", "יום חמישי", "יום שישי", "שבת קודש"};
        // Calendar counts DAY_OF_WEEK from 1 for Sunday and MONTH from 0, hence the - 1 into the
        // names and the + 1 for the month shown.
        assertEquals(days[now.get(Calendar.DAY_OF_WEEK) - 1] + " · " + now.get(Calendar.DAY_OF_MONTH)
                + "." + (now.get(Calendar.MONTH) + 1) + "." + now.get(Calendar.YEAR),
                Start.widgetText(R.id.w_day));
        // Before any check the third line shows the slogan; after one run against stubs/site it
        // shows the newest program's name.
        assertEquals("יהודי אחד ומיוחד · תוכנות חינמיות", Start.widgetText(R.id.w_new));
        Intent tap = Start.tapWidget();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(App.HOME, tap.getDataString());

        Start.runCheck();
        assertEquals("חדש באתר: אותיות", Start.widgetText(R.id.w_new));
    }

    @Test
    public void gematria() {
        assertEquals("ה׳", DateWidget.gem(5));
        // A single letter takes ׳ and more letters take ״ before the last, so 345 is ש for 300, מ
        // for 40 and ה for 5.
        assertEquals("י״ג", DateWidget.gem(13));
        assertEquals("ט״ו", DateWidget.gem(15));
        assertEquals("ט״ז", DateWidget.gem(16));
        assertEquals("שמ״ה", DateWidget.gem(345));
    }

    @Test
    public void adarInLeapAndCommonYears() {
        // The leap year is expected to name אדר ב׳ and the common year plain אדר.
        assertEquals("י׳ אדר ב׳ תשפ״ד", DateWidget.hebrewDate(date(2024, 3, 20)));
        assertEquals("י׳ אדר תשפ״ה", DateWidget.hebrewDate(date(2025, 3, 10)));
    }

    private static Date date(int y, int m, int d) {
        // GregorianCalendar months start at 0, so m - 1.
        return new GregorianCalendar(y, m - 1, d, 12, 0).getTime();
    }
}
