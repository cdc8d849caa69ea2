/*
 * Checks that, under the China locale, LunarCalendar loads its lunar and holiday data from the
 * app's asset files and builds day labels of a holiday name followed by a lunar date.
 */
package com.brilaro.PhotoMemes.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Lunar dates and holiday names for a Chinese locale, read from the app's asset files. */
@RunWith(RobolectricTestRunner.class)
public class LunarCalendarTest {
    /**
     * Captured when each test instance is created, so the locale that was in force before the test
     * can be put back.
     */
    private final Locale saved = Locale.getDefault();

    @After
    public void restoreLocale() {
        // Restores the default locale so that later tests in the same JVM do not run under
        // Locale.CHINA.
        Locale.setDefault(saved);
    }

    @Test
    public void chinaLabelsLunarDatesAndHolidaysFromLanguageAndCountryFiles() {
        Locale.setDefault(Locale.CHINA);
        Context context = RuntimeEnvironment.getApplication();
        // Called after the default locale is changed, so the data it loads follows the China
        // locale.
        LunarCalendar.reload(context);

        assertTrue(LunarCalendar.isLunarAvailable(context));
        assertTrue(LunarCalendar.isHolidayAvailable(context));
        // 2024-02-10 is lunar new year's day; its holiday comes from the language file's lunar list.
        assertEquals("春节 农历正月初一", LunarCalendar.getCalendarLabel(20240210, true, true));
        // 2024-10-01 is a solar holiday that only the country file names.
        assertEquals("国庆节 农历八月廿九", LunarCalendar.getCalendarLabel(20241001, true, true));
        // With false as the first flag, the holiday name is left out and only the lunar date
        // remains.
        assertEquals("农历八月廿九", LunarCalendar.getCalendarLabel(20241001, false, true));
    }
}
