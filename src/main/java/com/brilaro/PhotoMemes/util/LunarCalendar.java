/*
 * Converts Gregorian dates from 1901 to 2050 into lunar dates using packed per-year tables, and
 * builds localized day labels from lunar month and day names, solar-term names, solar and lunar
 * holidays and day-off overrides. loadCalendarData, reached through reload, picks JSON assets by
 * the default locale, merges a country calendar over language data and stores the results in
 * static fields that every other method reads. Until a load finds at least one asset,
 * fillYearCache does nothing and labels carry no names. fillYearCache, through loadYearCache,
 * builds one cached JSON array per month; getCalendarLabel and getMonthData read those arrays, and
 * getCalendarLabel computes uncached days itself through solarToLunar, getSpecialDayName and
 * findHolidayName. The lunar and holiday display choices live in default SharedPreferences and are
 * mirrored in static booleans.
 */
package com.brilaro.PhotoMemes.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.util.SparseArrayCompat;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LunarCalendar {

    /**
     * Month cache keyed by yyyymm, e.g. 202403; each value holds one object per day at index day -
     * 1. fillYearCache fills it, getCalendarLabel and getMonthData read it, and reload empties it.
     */
    private static final SparseArrayCompat<JSONArray> yearDataCache = new SparseArrayCompat<>();
    /**
     * Day-off overrides keyed by yyyymmdd: true marks a day off and false a working day.
     * loadCalendarData rebuilds the map on every load from the country calendar's off and on
     * lists.
     */
    private static final SparseArrayCompat<Boolean> dayOverrides = new SparseArrayCompat<>();

    /**
     * One packed int per year, indexed by y - 1901; solarToLunar reads its bit fields for the
     * new-year date, the month lengths and the leap month. Callers keep the year between 1901 and
     * 2050 before indexing.
     */
    private static final int[] lunarYearInfo = {306771, 677704, 5580477, 861776, 890180, 4631225,
            354893, 634178, 2404022, 306762, 6966718, 675154, 861510, 6116026, 742478, 879171,
            2714935, 613195, 7642049, 300884, 674632, 5973436, 435536, 447557, 4905656, 177741,
            612162, 2398135, 300874, 6703934, 870993, 959814, 5690554, 372046, 177732, 3749688,
            601675, 8165055, 824659, 870984, 7185723, 742735, 354885, 4894137, 154957, 601410,
            2921910, 693578, 8080061, 445009, 742726, 5593787, 318030, 678723, 3484600, 338764,
            9082175, 955730, 436808, 7001404, 701775, 308805, 4871993, 677709, 337474, 4100917,
            890185, 7711422, 354897, 617798, 5549755, 306511, 675139, 5056183, 861515, 9261759,
            742482, 748103, 6909244, 613200, 301893, 4869049, 674637, 11216322, 435540, 447561,
            7002685, 702033, 603974, 5543867, 300879, 412484, 3581239, 959818, 8827583, 371795,
            702023, 5846716, 601680, 824901, 5065400, 870988, 894273, 2468534, 354889, 8039869,
            154962, 601415, 6067642, 693582, 739907, 4937015, 709962, 9788095, 309843, 678728,
            6630332, 338768, 693061, 4672185, 436812, 709953, 2415286, 308810, 6903613, 675409,
            861766, 6198074, 873293, 371267, 3585335, 617803, 11841215, 306515, 675144, 7153084,
            861519, 873028, 6138424, 744012, 355649, 2403766, 301898, 8014782, 674641, 697670,
            5984954, 447054, 711234, 3496759, 603979, 8689601, 300883, 412488, 6726972, 959823,
            438852, 4896312, 699980, 601666, 3970869, 824905, 8211133, 870993, 894277, 5614266,
            354894, 683331, 4533943, 339275, 9082303, 693587, 739911, 7034171, 709967, 350789,
            4873528, 678732, 338754, 3838902, 430921, 7809469, 436817, 709958, 5561018, 308814,
            677699, 4532024, 861770, 9343806, 873042, 895559, 6731067, 355663, 306757, 4869817,
            675148, 857409, 2986677};

    /**
     * Twelve entries per year, one per solar month, indexed by (y - 1901) * 12 + month - 1.
     * getSpecialDayName reads each entry as two 4-bit fields.
     */
    private static final int[] solarTermData = {150, 180, 150, 166, 151, 151, 120, 121, 121, 105, 120, 119, 150, 164, 150, 150,
            151, 135, 121, 121, 121, 105, 120, 120, 150, 165, 135, 150, 135, 135, 121, 105, 105, 105, 120, 120, 134,
            165, 150, 165, 150, 151, 136, 120, 120, 121, 120, 135, 150, 180, 150, 166, 151, 151, 120, 121, 121, 105,
            120, 119, 150, 164, 150, 150, 151, 151, 121, 121, 121, 105, 120, 120, 150, 165, 135, 150, 135, 135, 121,
            105, 105, 105, 120, 120, 134, 165, 150, 165, 150, 151, 136, 120, 120, 105, 120, 135, 150, 180, 150, 166,
            151, 151, 120, 121, 121, 105, 120, 119, 150, 164, 150, 150, 151, 151, 121, 121, 121, 105, 120, 120, 150,
            165, 135, 150, 135, 135, 121, 105, 105, 105, 120, 120, 134, 165, 150, 165, 150, 151, 136, 120, 120, 105,
            120, 135, 149, 180, 150, 166, 151, 151, 120, 121, 121, 105, 120, 119, 150, 180, 150, 166, 151, 151, 121,
            121, 121, 105, 120, 120, 150, 165, 151, 150, 151, 135, 121, 121, 105, 105, 120, 120, 150, 165, 150, 165,
            150, 151, 136, 120, 120, 121, 119, 135, 149, 180, 150, 166, 150, 151, 120, 121, 120, 105, 120, 135, 150,
            180, 150, 166, 151, 151, 121, 121, 121, 105, 120, 119, 150, 165, 151, 150, 151, 135, 121, 121, 105, 105,
            120, 120, 150, 165, 150, 165, 150, 151, 136, 120, 120, 121, 119, 135, 149, 180, 150, 165, 150, 151, 120,
            121, 120, 105, 120, 135, 150, 180, 150, 166, 151, 151, 121, 121, 121, 105, 120, 119, 150, 164, 150, 150,
            151, 135, 121, 121, 105, 105, 120, 120, 150, 165, 150, 165, 150, 151, 136, 120, 120, 121, 119, 135, 149,
            180, 150, 165, 150, 151, 120, 121, 120, 105, 120, 135, 150, 180, 150, 166, 151, 151, 120, 121, 121, 105,
            120, 119, 150, 164, 150, 150, 151, 135, 121, 121, 121, 105, 120, 120, 150, 165, 150, 165, 150, 150, 136,
            120, 120, 120, 135, 135, 149, 180, 150, 165, 150, 151, 136, 120, 120, 121, 119, 135, 150, 180, 150, 166,
            151, 151, 120, 121, 121, 105, 120, 119, 150, 164, 150, 150, 151, 135, 121, 121, 121, 105, 120, 120, 150,
            165, 150, 165, 150, 150, 136, 120, 120, 120, 135, 135, 149, 180, 150, 165, 150, 151, 136, 120, 120, 105,
            120, 135, 150, 180, 150, 166, 151, 151, 120, 121, 121, 105, 120, 119, 150, 164, 150, 150, 151, 151, 121,
            121, 121, 105, 120, 120, 150, 165, 150, 165, 150, 150, 136, 120, 120, 120, 135, 135, 149, 180, 150, 165,
            150, 151, 136, 120, 120, 105, 120, 135, 150, 180, 150, 166, 151, 151, 120, 121, 121, 105, 120, 119, 150,
            164, 150, 150, 151, 151, 121, 121, 121, 105, 120, 120, 150, 165, 150, 165, 150, 150, 136, 120, 120, 120,
            135, 135, 149, 180, 150, 165, 150, 151, 136, 120, 120, 105, 120, 135, 150, 180, 150, 166, 151, 151, 120,
            121, 121, 105, 120, 119, 150, 164, 150, 150, 151, 151, 121, 121, 121, 105, 120, 120, 150, 165, 150, 165,
            166, 150, 136, 120, 120, 120, 135, 135, 149, 180, 150, 165, 150, 151, 136, 120, 120, 121, 119, 135, 149,
            180, 150, 166, 151, 151, 120, 121, 120, 105, 120, 119, 150, 180, 150, 166, 151, 151, 121, 121, 121, 105,
            120, 120, 150, 165, 166, 165, 166, 150, 136, 136, 120, 120, 135, 135, 165, 180, 150, 165, 150, 151, 136,
            121, 120, 121, 119, 135, 149, 180, 150, 165, 150, 151, 120, 121, 120, 105, 120, 119, 150, 180, 150, 166,
            151, 151, 121, 121, 121, 105, 120, 120, 150, 165, 166, 165, 166, 150, 136, 136, 120, 120, 135, 135, 165,
            180, 150, 165, 150, 151, 136, 120, 120, 121, 119, 135, 149, 180, 150, 165, 150, 151, 120, 121, 120, 104,
            120, 135, 150, 180, 150, 166, 151, 151, 120, 121, 121, 105, 120, 119, 150, 165, 165, 165, 166, 150, 136,
            136, 120, 120, 135, 135, 165, 180, 150, 165, 150, 151, 136, 120, 120, 121, 119, 135, 149, 180, 150, 165,
            150, 151, 136, 120, 120, 105, 120, 135, 150, 180, 150, 166, 151, 151, 120, 121, 121, 105, 120, 119, 150,
            164, 165, 165, 166, 150, 136, 136, 136, 120, 135, 135, 165, 180, 150, 165, 150, 150, 136, 120, 120, 120,
            135, 135, 150, 180, 150, 165, 150, 151, 136, 120, 120, 105, 120, 135, 150, 180, 150, 166, 151, 151, 120,
            121, 121, 105, 120, 119, 150, 164, 165, 165, 166, 150, 136, 136, 136, 120, 135, 135, 165, 180, 150, 165,
            150, 150, 136, 120, 120, 120, 135, 135, 149, 180, 150, 165, 150, 151, 136, 120, 120, 105, 120, 135, 150,
            180, 150, 166, 151, 151, 120, 121, 121, 105, 120, 119, 150, 164, 165, 165, 166, 166, 136, 136, 136, 120,
            135, 135, 165, 180, 150, 165, 150, 150, 136, 120, 120, 120, 135, 135, 149, 180, 150, 165, 150, 151, 136,
            120, 120, 105, 120, 135, 150, 180, 150, 166, 151, 151, 120, 121, 121, 105, 120, 119, 150, 164, 165, 165,
            166, 166, 136, 136, 136, 120, 135, 135, 165, 181, 150, 165, 166, 150, 136, 120, 120, 120, 135, 135, 149,
            180, 150, 165, 150, 151, 136, 120, 120, 105, 120, 135, 150, 180, 150, 166, 151, 151, 120, 121, 120, 105,
            120, 119, 150, 164, 165, 181, 166, 166, 136, 137, 136, 120, 135, 135, 165, 180, 150, 165, 150, 150, 136,
            136, 120, 120, 135, 135, 149, 180, 150, 165, 150, 151, 136, 120, 120, 121, 120, 135, 150, 180, 150, 166,
            150, 151, 120, 121, 120, 105, 120, 119, 150, 164, 165, 181, 166, 166, 136, 136, 136, 120, 135, 135, 165,
            180, 150, 165, 166, 150, 136, 136, 120, 120, 119, 135, 149, 180, 150, 165, 150, 151, 136, 120, 120, 121,
            119, 135, 149, 180, 150, 165, 150, 151, 120, 121, 120, 105, 120, 119, 150, 180, 165, 181, 166, 166, 135,
            136, 136, 120, 135, 135, 165, 180, 166, 165, 166, 150, 136, 136, 120, 120, 135, 135, 165, 180, 150, 165,
            150, 151, 136, 120, 120, 121, 119, 135, 149, 180, 150, 165, 150, 151, 136, 121, 120, 105, 120, 135, 150,
            180, 165, 181, 166, 166, 135, 136, 136, 120, 135, 134, 165, 180, 165, 165, 166, 150, 136, 136, 136, 120,
            135, 135, 165, 180, 150, 165, 150, 150, 136, 120, 120, 121, 119, 135, 149, 180, 150, 165, 134, 151, 136,
            120, 120, 105, 120, 135, 150, 180, 165, 181, 166, 166, 135, 136, 136, 120, 135, 134, 165, 179, 165, 165,
            166, 150, 136, 136, 136, 120, 135, 135, 165, 180, 150, 165, 150, 150, 136, 120, 120, 120, 135, 135, 149,
            180, 150, 165, 150, 151, 136, 118, 120, 105, 120, 135, 150, 180, 165, 181, 166, 166, 135, 136, 136, 120,
            135, 134, 165, 179, 165, 165, 166, 166, 136, 136, 136, 120, 135, 135, 165, 180, 150, 165, 150, 150, 136,
            120, 120, 120, 135, 135, 149, 180, 150, 165, 150, 151, 136, 120, 120, 105, 120, 135, 150, 180, 165, 181,
            166, 166, 135, 136, 136, 120, 135, 134, 165, 179, 165, 165, 166, 166, 136, 136, 136, 120, 135, 135, 165,
            180, 150, 165, 150, 150, 136, 120, 120, 120, 135, 135, 149, 180, 150, 165, 150, 151, 136, 120, 120, 105,
            120, 135, 150, 180, 165, 181, 166, 166, 135, 136, 136, 120, 135, 134, 165, 179, 165, 165, 166, 166, 136,
            136, 136, 120, 135, 135, 165, 180, 150, 165, 166, 150, 136, 136, 120, 120, 135, 135, 149, 180, 150, 165,
            150, 151, 136, 120, 120, 105, 120, 135, 150, 180, 165, 181, 166, 166, 135, 136, 135, 120, 135, 134, 165,
            179, 165, 181, 166, 166, 136, 136, 136, 120, 135, 135, 165, 180, 150, 165, 166, 150, 136, 136, 120, 120,
            135, 135, 149, 180, 150, 165, 150, 151, 136, 120, 120, 121, 120, 135, 150, 180, 165, 181, 165, 166, 135,
            136, 135, 120, 135, 134, 165, 179, 165, 181, 166, 166, 135, 136, 136, 120, 135, 135, 165, 180, 150, 165,
            166, 150, 136, 136, 120, 120, 135, 135, 149, 180, 150, 165, 150, 151, 136, 120, 120, 121, 119, 135, 149,
            180, 165, 180, 165, 166, 135, 136, 135, 120, 135, 134, 165, 195, 165, 181, 166, 166, 135, 136, 136, 120,
            135, 135, 165, 180, 166, 165, 166, 150, 136, 136, 120, 120, 135, 135, 165, 180, 150, 165, 150, 150, 136,
            120, 120, 121, 119, 135, 149, 180, 165, 180, 165, 166, 151, 135, 135, 120, 135, 134, 165, 195, 165, 181,
            166, 166, 135, 136, 136, 120, 135, 134, 165, 180, 165, 165, 166, 150, 136, 136, 136, 120, 135, 135, 165,
            180, 150, 165, 150, 150, 136, 120, 120, 121, 119, 135, 149, 180, 165, 180, 165, 166, 151, 135, 135, 120,
            135, 150, 165, 195, 165, 181, 166, 166, 135, 136, 136, 120, 135, 134, 165, 179, 165, 165, 166, 166, 136,
            136, 136, 120, 135, 135, 165, 180, 150, 165, 150, 150, 136, 120, 120, 120, 135, 135, 149, 180, 165, 180,
            165, 166, 151, 135, 135, 120, 135, 150, 165, 195, 165, 181, 166, 166, 135, 136, 136, 120, 135, 134, 165,
            179, 165, 165, 166, 166, 136, 136, 136, 120, 135, 135, 165, 180, 150, 165, 150, 150, 136, 120, 120, 120,
            135, 135, 149, 180, 165, 180, 165, 166, 151, 135, 135, 120, 135, 150, 165, 195, 165, 181, 166, 166, 136,
            136, 136, 120, 135, 134, 165, 179, 165, 165, 166, 166, 136, 120, 136, 120, 135, 135, 165, 180, 150, 165,
            166, 150, 136, 136, 120, 120, 135, 135, 149, 180, 165, 180, 165, 166, 151, 135, 135, 120, 135, 150, 165,
            195, 165, 181, 166, 166, 135, 136, 136, 120, 135, 134, 165, 179, 165, 165, 166, 166, 136, 136, 136, 120,
            135, 135, 165, 180, 150, 165, 166, 150, 136, 136, 120, 120, 135, 135, 149, 180, 165, 180, 165, 166, 151,
            135, 135, 120, 135, 150, 165, 195, 165, 181, 165, 166, 135, 136, 135, 120, 135, 134, 165, 179, 165, 181,
            166, 166, 136, 136, 136, 120, 135, 135, 165, 180, 150, 165, 166, 150, 136, 136, 120, 120, 135, 135, 149,
            180, 165, 180, 165, 166, 151, 135, 135, 136, 135, 150, 165, 195, 165, 180, 165, 166, 135, 136, 135, 120,
            135, 134, 165, 179, 165, 181, 166, 166, 135, 136, 136, 120, 135, 135, 165, 180, 150, 165, 166, 150, 136,
            136, 120, 120, 135, 135, 149, 180, 165, 180, 165, 165, 151, 135, 135, 136, 134, 150, 164, 195, 165, 165,
            165, 166, 151, 135, 135, 120, 135, 134, 165, 195, 165, 181, 166, 166, 135, 136, 120, 120, 135, 135};

    /**
     * February 29 is not counted here; solarToLunar adds the leap day for dates after February.
     */
    private static final int monthOffsetDays[] = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304,
            334}; // days before each month in a common year

    /**
     * Display name of the default locale at the previous load. It is null until the first load, so
     * the first load never reports a locale change.
     */
    public static String lastLocaleName = null;

    /**
     * Lunar month names, indexed by lunar month - 1; null when no asset supplied them, which turns
     * off every lunar label.
     */
    private static JSONArray lunarMonths = null;
    /**
     * Lunar day names, indexed by lunar day - 1.
     */
    private static JSONArray lunarDays = null;
    /**
     * Solar-term names, indexed by getSpecialDayName as (solar month - 1) * 2, plus one for the
     * second term of the month.
     */
    private static JSONArray specialDays = null;

    /**
     * True when a language lunar asset was found and is non-empty.
     */
    private static boolean hasLunarJson = false;
    /**
     * True when a country calendar asset was found and is non-empty; it gates the holiday
     * preference and isHolidayAvailable.
     */
    private static boolean hasCalendarJson = false;

    /**
     * Prefix for leap-month names. It is never null after a load, because missing words become
     * empty strings.
     */
    private static String leapWord = null;
    /**
     * Label for the last day of lunar month 12; empty string when missing.
     */
    private static String bigMonthWord = null;
    /**
     * Prefix placed before every lunar label built by getCalendarLabel.
     */
    private static String calendarName = null;

    /**
     * Lunar holiday names keyed by lunar month * 100 + day, e.g. 101 for month 1 day 1. It is null
     * when no lunar_holiday data exists, and then fillYearCache writes no lunar fields.
     */
    private static SparseArrayCompat<String> lunarHolidays = null;
    /**
     * Solar holidays keyed by a full yyyymmdd date, by MMdd, or by the weekday keys built in
     * getCalendarLabel and fillYearCache.
     */
    private static JSONObject sunHolidays = null;

    /**
     * A final null. Passing it as forCalendar sends findHolidayName to the sunHolidays branch, and
     * the emptyJson checks in applyDefaultPrefs and isHolidayAvailable are always false.
     */
    private static final JSONObject emptyJson = null;

    /**
     * Lower-case country code from the last load.
     */
    private static String countryCode = null;
    private static boolean lunarEnabled = false;
    private static boolean holidayEnabled = false;
    /**
     * Set once isHolidayEnabled or isLunarEnabled has read both flags from preferences; nothing in
     * this class resets it.
     */
    private static boolean prefsLoaded = false;
    private static boolean isChineseRegion = false;
    /**
     * True only for the tw, cn, hk, mo and sg country codes; isChineseRegion also covers jp and
     * kr.
     */
    private static boolean isGreaterChina = false;
    private static boolean isKorea = false;
    private static boolean isChineseLanguage = false;

    /**
     * Looks up a solar-date holiday name for cacheDay (yyyymmdd) and returns null when nothing
     * matches or no holiday data is loaded. A non-empty forCalendar is searched in its month_day
     * map by MMdd, then by the two weekday keys, then in its year_month_day map by the full date.
     * Otherwise sunHolidays is searched by the full date, then by MMdd, then by the weekday keys.
     * The first weekday key argument is always tried before the second. Example: cacheDay 20240101
     * checks "20240101" and then "0101" in sunHolidays.
     */
    private static String findHolidayName(int cacheDay, String solarKey, String solarUSKey,
                                          JSONObject forCalendar) {
        String holidayName = null;
        if ((sunHolidays != null && sunHolidays.length() > 0)
                || (forCalendar != null && forCalendar.length() > 0)) {
            int y = cacheDay / 10000;
            int m = (cacheDay / 100) % 100;
            int d = cacheDay % 100;

            if (forCalendar != null && forCalendar.length() > 0) {
                // first check month-day pattern
                JSONObject monthDayDict = forCalendar.optJSONObject("month_day");
                // Zero-padded MMdd key, e.g. month 1 day 5 gives "0105"; Locale.US keeps the
                // digits ASCII whatever the default locale.
                String date = String.format(Locale.US, "%02d%02d", m, d);

                if (monthDayDict != null && monthDayDict.has(date)) {
                    holidayName = monthDayDict.optString(date);
                }
                // then try the weekday-based keys
                if ((holidayName == null) && ((solarKey != null) || (solarUSKey != null))) {
                    if (solarKey != null) {
                        holidayName = MemeUtils.optStringOrNull(monthDayDict, solarKey);
                    }
                    if ((solarUSKey != null) && (holidayName == null)) {
                        holidayName = MemeUtils.optStringOrNull(monthDayDict, solarUSKey);
                    }
                }
                // if not found, check year_month_day
                if (holidayName == null) {
                    // The full yyyymmdd date as text, e.g. "20240101", is the key for one-off
                    // dates that fall in a single year.
                    String yearDate = String.valueOf(cacheDay);
                    JSONObject yearMonthDayDict = forCalendar.optJSONObject("year_month_day");
                    if (yearMonthDayDict != null) {
                        holidayName = MemeUtils.optStringOrNull(yearMonthDayDict, yearDate);
                    }
                }
            } else if (sunHolidays != null && sunHolidays.length() > 0) {
                // The exact-date key is checked before the yearly MMdd key, so an entry for one
                // year overrides the recurring one for that year only.
                String yearDate = String.valueOf(cacheDay);
                String date = String.format(Locale.US, "%02d%02d", m, d);

                // check for a year date
                holidayName = MemeUtils.optStringOrNull(sunHolidays, yearDate);
                if (holidayName == null) {
                    // then check basic month day
                    holidayName = MemeUtils.optStringOrNull(sunHolidays, date);
                }
                // then try the weekday-based keys
                if (holidayName == null && ((solarKey != null) || (solarUSKey != null))) {
                    if (solarKey != null) {
                        holidayName = MemeUtils.optStringOrNull(sunHolidays, solarKey);
                    }
                    if ((solarUSKey != null) && (holidayName == null)) {
                        holidayName = MemeUtils.optStringOrNull(sunHolidays, solarUSKey);
                    }
                }
            }
        }
        return holidayName;
    }

    /**
     * Builds the label for one solar day cacheDay (yyyymmdd) and returns null when neither flag is
     * set or nothing applies. Day data come from the month cache when loadYearCache has filled
     * that month far enough. Otherwise they are computed for years 1901 to 2050; outside that
     * range, an uncached day gets no lunar or holiday data. biHoliday adds the holiday name, and
     * biLunar adds the calendar name, leap word, lunar month name, lunar day name and solar-term
     * name.
     */
    public static String getCalendarLabel(int cacheDay, boolean biHoliday, boolean biLunar) {
        String output = null;
        if (biHoliday || biLunar) {
            int y = cacheDay / 10000;
            int m = (cacheDay / 100) % 100;
            int d = cacheDay % 100;
            // yyyymm cache key, e.g. 20240315 gives 202403.
            int month = cacheDay / 100;

            JSONArray monthDict = null;
            if (yearDataCache.indexOfKey(month) >= 0) {
                monthDict = yearDataCache.get(month);
            }
            String special = null;
            String holidayName = null;
            boolean leapMonth = false; // assumes it's not a leap month
            int lunarDay = -1;
            int lunarMonth = -1;
            // The cached array is only used when it already holds day d. The stored holiday value
            // already joins the solar and lunar names, so no lookup is repeated here.
            if (monthDict != null && monthDict.length() >= d) {
                // day from cache
                JSONObject dayDict = monthDict.optJSONObject(d - 1);
                // The stored day value is the lunar yyyymmdd. When it is missing, -1 makes month
                // and day -1, so the lunar text below is skipped.
                int ldate = dayDict.optInt("day", -1);
                lunarMonth = (ldate > 0 ? (ldate / 100) % 100 : -1);
                lunarDay = (ldate > 0 ? (ldate % 100) : -1);
                special = MemeUtils.optStringOrNull(dayDict, "special");
                holidayName = MemeUtils.optStringOrNull(dayDict, "holiday");

                int ileap = dayDict.optInt("leap", 0);
                leapMonth = (ileap == 1);
            } else if (y >= 1901 && y <= 2050) {
                // computed from the tables
                int[] lunar = solarToLunar(y, m, d);
                // lunar[] = {year*10000+month*100+day, isLeap, lengthOfMonth};
                int ldate = lunar[0];
                // Example: ldate 20240115 gives lunarMonth 1 and lunarDay 15.
                lunarMonth = (ldate / 100) % 100;
                lunarDay = ldate % 100;
                special = getSpecialDayName(cacheDay);
                String lunarHoliday = null;
                // Lunar holidays apply only to regular months, so a leap month that repeats a
                // month number does not repeat that month's holidays.
                if (lunar[1] == 0) {
                    lunarHoliday = getLunarHolidayName(ldate);
                }
                leapMonth = (lunar[1] == 1);

                // The calendar is used only for the weekday and the month length. getInstance
                // starts from the current time in the default zone, and the fields set below
                // replace the date.
                Calendar calendar = GregorianCalendar.getInstance();
                calendar.set(Calendar.YEAR, y);
                calendar.set(Calendar.MONTH, m - 1 + 0); // Calendar.java months start at zero
                calendar.set(Calendar.DATE, d);
                calendar.set(Calendar.HOUR_OF_DAY, 1);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                // Month length in that year, e.g. 29 for February 2024; it decides whether the day
                // is in the last week of the month.
                int maxDate = calendar.getActualMaximum(Calendar.DATE);
                int dow = calendar.get(Calendar.DAY_OF_WEEK); // 1=Sunday ... 7=Saturday
                // Days 1 to 7 are week 1 and days 8 to 14 are week 2, counted from the first of
                // the month rather than from calendar rows.
                int nthWeek = ((d - 1) / 7) + 1;
                // Converts Calendar's Sunday = 1 numbering to ISO Monday = 1 through Sunday = 7.
                // Sunday 1 becomes 0 and then 7, and Monday 2 becomes 1.
                int dowIso = dow - 1;
                if (dowIso == 0) {
                    dowIso = 7;
                }
                // check for nth week
                String solarUSKey = String.format(Locale.US, "%02d%dw%d", m, nthWeek, dowIso);
                String solarKey = null;
                // True only in the last seven days of the month, where the weekday occurs for the
                // last time; week number 0 marks it, so the last Monday of May gives "050w1".
                if ((d + 7) > maxDate) {
                    // last occurrence of this weekday in the month
                    solarKey = String.format(Locale.US, "%02d0w%d", m, dowIso);
                }
                // The nth-week key is passed first, so findHolidayName tries it before the
                // last-week key. With emptyJson null, the search runs over sunHolidays.
                holidayName = findHolidayName(cacheDay, solarUSKey, solarKey, emptyJson);
                // When a day has both a solar and a lunar holiday, the names are joined with a
                // space, solar first.
                if (holidayName == null && lunarHoliday != null) {
                    holidayName = lunarHoliday;
                } else if (holidayName != null && lunarHoliday != null) {
                    holidayName = String.format(Locale.US, "%s %s", holidayName, lunarHoliday);
                }
            }
            // holiday name and lunar day are calculated
            if (biHoliday && biLunar) {
                // holiday name + lunar day are shown
                String lunarPart = null;
                // Lunar text needs a valid lunar day and loaded month names. optString returns an
                // empty string for a missing month or day index.
                if (lunarDay > 0 && lunarMonths != null && lunarMonths.length() > 0) {
                    String _special = ((special == null) ? "" : special);
                    // With an empty calendarName and no leap month, month name A, day name B and
                    // no solar term give "AB ", which is trimmed to "AB".
                    lunarPart = String.format(Locale.US, "%s%s%s%s %s", calendarName,
                            (leapMonth ? leapWord : ""),
                            lunarMonths.optString(lunarMonth - 1, ""),
                            lunarDays.optString(lunarDay - 1, ""), _special).trim();
                }
                String holidayPart = null;
                if (holidayName != null) {
                    holidayPart = holidayName.trim();
                }
                if (lunarPart == null) {
                    lunarPart = "";
                }
                if (holidayPart == null) {
                    holidayPart = "";
                }
                // The holiday comes first, then the lunar text. When one part is empty, the trim
                // removes the separating space; when both are empty, the result is "" rather than
                // null.
                output = String.format(Locale.US, "%s %s", holidayPart, lunarPart);
                output = output.trim(); // if part is empty, then trim
            } else if (biHoliday) {
                // With only the holiday flag, a day without a holiday keeps output null.
                if (holidayName != null) {
                    output = holidayName.trim();
                }
            } else if (biLunar) {
                if (lunarDay > 0 && lunarMonths != null && lunarMonths.length() > 0) {
                    String _special = ((special == null) ? "" : special);
                    output = String.format(Locale.US, "%s%s%s%s %s", calendarName,
                            (leapMonth ? leapWord : ""), lunarMonths.optString(lunarMonth - 1, ""),
                            lunarDays.optString(lunarDay - 1, ""), _special).trim();
                }
            }
        }
        return output;
    }

    /**
     * Returns the cached day array for a yyyymm key such as 202403. It returns null when the year
     * is outside 1901 to 2050 or loadYearCache has not filled that month. The array returned is
     * the one held in the cache, so changes made through it show up in later getCalendarLabel
     * calls.
     */
    public static JSONArray getMonthData(int month) {
        if (month / 100 >= 1901 && month / 100 <= 2050) {
            if (yearDataCache.indexOfKey(month) >= 0) {
                return yearDataCache.get(month);
            }
        }
        return null;
    }

    /**
     * Reads an asset file as UTF-8 JSON and returns it as an object. It returns null if the file
     * is missing, empty or not a JSON object, or if any other exception occurs. The buffer is
     * sized from available() and filled with a single read call.
     */
    private static JSONObject loadJsonAsset(String filename, Context ctx) {
        JSONObject jsonData = null;
        try {
            InputStream is = ctx.getAssets().open(filename);
            int bufSize = is.available();
            if (bufSize > 0) {
                byte[] buffer = new byte[bufSize];
                is.read(buffer);
                is.close();

                String json = new String(buffer, 0, bufSize, Charset.forName("UTF-8"));
                jsonData = new JSONObject(json);
            }
        } catch (Exception ex) {
            // do nothing
        }
        return jsonData;
    }

    /**
     * month packs year * 10000 + month * 100 + the number of days in the month, e.g. 20240229 for
     * February 2024, because fillYearCache uses the last two digits as the day count. The call
     * changes nothing when no asset was loaded, the year is outside 1901 to 2050 or the month is
     * already cached.
     */
    public static void loadYearCache(int month, int firstDayOffset) {
        // firstDayOffset is the weekday of the first day, Sunday = 1
        fillYearCache(month, firstDayOffset, yearDataCache, emptyJson);
    }

    /**
     * Builds the array of day objects for one month and stores it in forTargetCache under yyyymm.
     * Each object can hold the lunar yyyymmdd date ("day"), its display name ("name"), a leap flag
     * ("leap"), a solar-term name ("special"), a combined holiday name ("holiday") and an off flag
     * ("off"). The weekday of each day comes from the first-day weekday, not from a Calendar.
     */
    private static void fillYearCache(int cacheMonth, int oneIndexedFirstDayOffset,
                                      SparseArrayCompat<JSONArray> forTargetCache,
                                      JSONObject forCalendar) {
        if (hasCalendarJson || hasLunarJson) {
            int y = cacheMonth / 10000;
            int m = (cacheMonth / 100) % 100;
            int dayInMonth = cacheMonth % 100;
            // Lunar fields are written only when lunar holidays are loaded, so a lunar asset
            // without a lunar_holiday map yields day objects without day, name, leap or special.
            boolean hasLunarData = (lunarHolidays != null && lunarHolidays.size() > 0);
            if (y >= 1901 && y <= 2050) {
                int month = cacheMonth / 100;
                // A month already in the cache is kept as it is; only reload clears it, so data
                // loaded later do not reach months built earlier.
                if (forTargetCache.indexOfKey(month) < 0) {
                    JSONArray arrayOfDays = new JSONArray();
                    // The empty array is stored before the loop and then filled in place.
                    forTargetCache.put(month, arrayOfDays);
                    // iterate over days of month
                    StringBuilder sb = new StringBuilder();
                    boolean hasOnOffDays = (dayOverrides.size() > 0);
                    for (int d = 1; d <= dayInMonth; d++) {
                        JSONObject dateDict = new JSONObject();

                        // Weekday of day d with Sunday = 1. If the first is a Sunday (1), day 7
                        // gives (6 + 1) % 7 = 0, which becomes 7 (Saturday) below, and day 8 gives
                        // 1 again.
                        int _oneIndexedDayOffset = (((d - 1) % 7 + oneIndexedFirstDayOffset) % 7);
                        // move to solar index, sunday=1, monday=2 ...
                        if (_oneIndexedDayOffset == 0) {
                            _oneIndexedDayOffset = 7;
                        }

                        int nthWeek = ((d - 1) / 7) + 1; // week in month, starting at 1
                        int dowIso = _oneIndexedDayOffset - 1; // ISO weekday: monday=1 ... sunday=7
                        if (dowIso == 0) {
                            dowIso = 7;
                        }
                        String solarUSKey = String.format(Locale.US, "%02d%dw%d", m, nthWeek,
                                dowIso);
                        String solarKey = null;
                        // Last seven days of the month, where the weekday occurs for the last
                        // time; this relies on dayInMonth being the real month length.
                        if ((d + 7) > dayInMonth) {
                            // last occurrence of this weekday in the month
                            solarKey = String.format(Locale.US, "%02d0w%d", m, dowIso);
                        }
                        // As in getCalendarLabel, the nth-week key is tried before the last-week
                        // key.
                        String holidayName = findHolidayName((y * 10000 + m * 100 + d), solarUSKey,
                                solarKey, forCalendar);
                        String lunarHoliday = null;
                        if (hasLunarData) {
                            int[] lunar = solarToLunar(y, m, d);
                            // lunar[] = {year*10000+month*100+day, isLeap, lengthOfMonth};
                            int ldate = lunar[0];
                            int lmonth = (ldate / 100) % 100;
                            int lday = ldate % 100;
                            // Solar-term name, looked up by the solar date.
                            String lspecial = getSpecialDayName((y * 10000 + m * 100 + d));
                            if (lunar[1] == 0) {
                                // only if is not leap
                                lunarHoliday = getLunarHolidayName(ldate);
                            }
                            if (lunarMonths != null && lunarMonths.length() > 0) {
                                sb.setLength(0);
                                String lunarDay = "";
                                // Day 1 of a lunar month shows the month name, with the leap word
                                // in front for a leap month, instead of a day name.
                                if (lday == 1) {
                                    // first day of the month gets month name
                                    if (lunar[1] == 1) {
                                        sb.append(leapWord);
                                    }
                                    sb.append(lunarMonths.opt(lmonth - 1));
                                    lunarDay = sb.toString();
                                } else if (lmonth == 12 && lday == lunar[2]) {
                                    lunarDay = bigMonthWord;
                                } else {
                                    lunarDay = lunarDays.optString(lday - 1);
                                }
                                // The lunar yyyymmdd and the leap flag are stored in the form
                                // getCalendarLabel reads back.
                                MemeUtils.putInt(dateDict, "day", ldate);
                                MemeUtils.putString(dateDict, "name", lunarDay);
                                MemeUtils.putInt(dateDict, "leap", lunar[1]);
                            }
                            if (lspecial != null) {
                                MemeUtils.putString(dateDict, "special", lspecial);
                            }
                        }
                        // Names are combined the same way getCalendarLabel combines them for
                        // uncached days: solar name, a space, then lunar name.
                        if (holidayName != null && lunarHoliday == null) {
                            MemeUtils.putString(dateDict, "holiday", holidayName);
                        } else if (holidayName == null && lunarHoliday != null) {
                            MemeUtils.putString(dateDict, "holiday", lunarHoliday);
                        } else if (holidayName != null && lunarHoliday != null) {
                            sb.setLength(0);
                            sb.append(holidayName);
                            sb.append(' ');
                            sb.append(lunarHoliday);
                            MemeUtils.putString(dateDict, "holiday", sb.toString());
                        }
                        // adds for on off
                        if (hasOnOffDays) {
                            // check for on off
                            boolean dayOffObj = isDayOff((y * 10000 + m * 100 + d));
                            if (dayOffObj) {
                                MemeUtils.putBoolean(dateDict, "off", dayOffObj);
                            }
                        }
                        arrayOfDays.put(dateDict);
                    }
                }
            }
        }
    }

    /**
     * Saves the lunar display choice with a synchronous commit and updates the in-memory flag, so
     * isLunarEnabled returns the new value without rereading preferences.
     */
    public static void setLunarEnabled(Context ctx, boolean enabled) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("lunar", enabled);
        editor.commit();
        lunarEnabled = enabled;
    }

    /**
     * Reflects the locale seen by the last loadCalendarData call (country tw, cn, hk, mo, sg, jp
     * or kr); it is false before any load.
     */
    public final static boolean isChineseRegion() {
        return isChineseRegion;
    }

    /**
     * Empties the month cache and reloads the locale data. It returns true when the locale display
     * name differs from the previous load; dayOverrides is rebuilt inside loadCalendarData.
     */
    public static boolean reload(Context ctx) {
        yearDataCache.clear();
        return loadCalendarData(ctx);
    }

    /**
     * Converts a solar date to a lunar date. The result is {year * 10000 + month * 100 + day, 1 if
     * the month is a leap month else 0, days in that lunar month}. y must be 1901 to 2050; a 1901
     * date before lunar new year has no table data and gives all zeros.
     */
    private static int[] solarToLunar(int y, int m, int d) {
        // returns {year*10000+month*100+day, isLeap, lengthOfMonth}
        int[] lunar = new int[3]; // {cacheDay, isLeap, lengthOfMonth}
        lunar[1] = 0; // not leap
        lunar[2] = 0; // month length
        int cieryBeg;
        // Bits 5 and 6 of the year entry select the solar month of lunar new year (1 means
        // January), and bits 0 to 4 give its day. cieryBeg is that date as a zero-based day of the
        // year: month 1 day 23 gives 22, and month 2 day 10 gives 9 + 31 = 40.
        if (((lunarYearInfo[y - 1901] & 0x60) >> 5) == 1) {
            cieryBeg = (lunarYearInfo[y - 1901] & 0x1f) - 1;
        } else {
            cieryBeg = (lunarYearInfo[y - 1901] & 0x1f) - 1 + 31;
        }
        // Example: March 1 is 0 + 59 = 59, which becomes 60 in a leap year.
        int offset = d - 1 + monthOffsetDays[m - 1];// zero-based day of the year
        // Within 1901 to 2050, divisibility by four matches the Gregorian leap rule, since 2000 is
        // a leap year.
        if (y % 4 == 0 && m > 2) {
            offset++; // leap day
        }

        int lunarMonthDayCount = 0;
        int year;
        int month;
        int day;
        if (offset >= cieryBeg) // on or after Lunar New Year's day on current solar year
        {
            offset -= cieryBeg;
            month = 1;
            lunarMonthDayCount = 29;
            int i = 1;
            int leap = 0;
            // Bit 19 gives the length of the first lunar month: set means 30 days and clear means
            // 29.
            if ((lunarYearInfo[y - 1901] & 0x80000) != 0) {
                lunarMonthDayCount = 30;
            }
            // Each pass steps over one whole lunar month. i counts months including any leap
            // month, and bit 19 - (i - 1) gives the length of the i-th month.
            while (offset >= lunarMonthDayCount) {
                offset -= lunarMonthDayCount;
                i++;
                // Bits 20 to 23 name the month followed by a leap month. On reaching it, leap
                // flips between 0 and -1, so the next month keeps the same number with lunar[1] =
                // 1, and the month after that advances the number.
                if (month == (lunarYearInfo[y - 1901] & 0xf00000) >> 20) {
                    leap = ~leap;
                    if (leap == 0) {
                        month++;
                        lunar[1] = 0;// not leap
                    } else {
                        lunar[1] = 1;// is leap
                    }
                } else {
                    month++;
                    lunar[1] = 0;// not leap
                }
                // & binds more loosely than >>, so this tests the mask 0x80000 >> (i - 1), e.g.
                // bit 17 for the third month.
                if (((lunarYearInfo[y - 1901] & 0x80000 >> (i - 1)) == 0)) {
                    lunarMonthDayCount = 29;
                } else {
                    lunarMonthDayCount = 30;
                }
            }
            // The remaining offset is a zero-based day within the month reached.
            day = offset + 1;
            year = y;
        } else // before Lunar New Year: belongs to the previous lunar year
        {
            // Counts back from lunar new year: offset becomes the distance in days, so the day
            // just before new year gives 1.
            offset = cieryBeg - offset; // offset from lunar new year, previous lunar year
            year = y - 1;// lunar year is old year
            if (year < 1901) {
                return lunar; // no table data for that lunar year
            }

            int bigLeap = 0;
            // A year with a leap month has 13 months. bigLeap starts at the month count and picks
            // the month-length bit of the last month.
            if (((lunarYearInfo[year - 1901] & 0xf00000) >> 20) == 0) {
                bigLeap = 12;// total lunar months, leap big month included
            } else {
                bigLeap = 13;// total lunar months, leap big month included
            }
            if ((lunarYearInfo[year - 1901] & 0x80000 >> (bigLeap - 1)) == 0) {
                lunarMonthDayCount = 29;
            } else {
                lunarMonthDayCount = 30;
            }
            int k;
            int leap = 0;
            month = 12;
            // Walks back one month at a time from month 12. The strict comparison keeps an offset
            // equal to a month's length inside that month.
            while (offset > lunarMonthDayCount) {
                offset -= lunarMonthDayCount;
                bigLeap--;
                // While leap is nonzero the month number is not lowered, so the leap month and the
                // regular month that share a number both use it.
                if (leap == 0) {
                    month--;
                    lunar[1] = 0;
                }

                if (month == (lunarYearInfo[year - 1901] & 0xf00000) >> 20) {
                    leap = ~leap;
                    if (leap != 0) {
                        lunar[1] = 1;// is leap
                    } else {
                        lunar[1] = 0;// not leap
                    }
                }

                if (!((lunarYearInfo[year - 1901] & 0x80000 >> (bigLeap - 1)) == 0)) {
                    lunarMonthDayCount = 30;
                } else {
                    lunarMonthDayCount = 29;
                }
            } // is offset == lunarMonthDayCount, then assume next month

            // Turns the backward distance into a day number: offset 1 in a 30-day month gives day
            // 30, and offset 30 gives day 1.
            k = lunarMonthDayCount - offset;
            day = k + 1;
        }
        // Length of the lunar month the result falls in; fillYearCache compares it with the day to
        // find the last day of month 12.
        lunar[2] = lunarMonthDayCount;
        lunar[0] = year * 10000 + month * 100 + day;
        return lunar;
    }

    /**
     * Returns the solar-term name for a solar date, or null. Each solarTermData entry covers one
     * solar month: bits 4 to 7 give how many days before the 15th the first term falls, and bits 0
     * to 3 how many days after the 15th the second term falls. A match picks index (month - 1) * 2
     * in specialDays for the first term and one more for the second. Only years above 2050 are
     * rejected here; the callers only pass years from 1901 on.
     */
    private static String getSpecialDayName(int cacheDay) {
        String output = null;
        if (specialDays != null && specialDays.length() != 0) {
            int y = cacheDay / 10000;
            int m = (cacheDay / 100) % 100;
            int d = cacheDay % 100;
            // For months 1 to 12 this leaves the month unchanged, because 12 % 12 = 0 is mapped
            // back to 12.
            int offset = m % 12;
            if (offset == 0) {
                offset = 12;
            }
            if (y <= 2050) {
                int asolarTerm = solarTermData[(y - 1901) * 12 + offset - 1];
                int sym = -1; // start negative
                // Example: a high field of 9 puts the first term on day 6 with index (month - 1) *
                // 2, and a low field of 6 puts the second term on day 21 with the next index.
                if (d < 15) {
                    if (d == 15 - ((asolarTerm >> 4) & 0xf)) {
                        sym = 0 + (offset - 1) * 2;
                    }
                } else {
                    if (d == 15 + (asolarTerm & 0xf)) {
                        sym = (d > 15 ? 1 : 0) + (offset - 1) * 2;
                    }
                }
                // An index beyond the loaded specialDays array gives null instead of failing.
                if (specialDays != null && sym >= 0 && sym < specialDays.length()) {
                    return specialDays.optString(sym);
                }
            }
        }
        return output;
    }

    /**
     * Saves the holiday display choice with a synchronous commit and updates the in-memory flag
     * read by isHolidayEnabled.
     */
    public static void setHolidayEnabled(Context ctx, boolean enabled) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("holiday", enabled);
        editor.commit();
        holidayEnabled = enabled;
    }

    /**
     * True for country codes tw, cn, hk, mo or sg at the last load; unlike isChineseRegion, it
     * excludes jp and kr.
     */
    public final static boolean isGreaterChina() {
        return isGreaterChina;
    }

    /**
     * True only when lunar month names were loaded and the lunar preference is on; the preference
     * read goes through isLunarEnabled and its one-time load.
     */
    public static boolean isLunarAvailable(Context ctx) {
        return (lunarMonths != null && lunarMonths.length() > 0 && LunarCalendar
                .isLunarEnabled(ctx));
    }

    /**
     * Takes a lunar yyyymmdd and looks up only its month and day, ignoring the year; lunar month 1
     * day 1 looks up key 101.
     */
    private static String getLunarHolidayName(int cacheDay) {
        String solarTerm = null;
        if (lunarHolidays != null && lunarHolidays.size() != 0) {
            int y = cacheDay / 10000;
            int m = (cacheDay / 100) % 100;
            int d = cacheDay % 100;
            int monthAndDay = m * 100 + d; // March 1=301, Mar 2 = 302
            if (lunarHolidays.indexOfKey(monthAndDay) >= 0) {
                solarTerm = lunarHolidays.get(monthAndDay);
            }
        }
        return solarTerm;
    }

    /**
     * Sets the holiday and lunar preferences after a load. When the matching data exist and the
     * user has not chosen yet, the preference is turned on. A locale change to a Chinese-region
     * country or a zh language turns it on even over an earlier choice. When the data are missing,
     * the preference is removed and the flag cleared. Both edits are written with one commit at
     * the end.
     */
    private static void applyDefaultPrefs(Context ctx, boolean localeChanged) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        boolean hasHolidayPref = prefs.contains("holiday");
        // emptyJson is null, so only hasCalendarJson decides here whether holiday data exist.
        if (hasCalendarJson || (emptyJson != null && emptyJson.length() > 0)) {
            if (!hasHolidayPref) {
                // user has not set any holiday pref yet
                editor.putBoolean("holiday", true);
                holidayEnabled = true;
            } else if (localeChanged && (isChineseRegion || isChineseLanguage)) {
                // locale has changed to one of these regions or languages: force enabled
                editor.putBoolean("holiday", true); // on
                holidayEnabled = true; // on
            }
        } else {
            // With no holiday data the stored choice is dropped, so a later load that finds data
            // treats the user as never having chosen and turns holidays on.
            editor.remove("holiday");
            holidayEnabled = false;
        }
        // Lunar data count as present when month names were loaded, whichever asset supplied them.
        if (lunarMonths != null && lunarMonths.length() > 0) {
            // user has not set any lunar pref yet
            if (!prefs.contains("lunar")) {
                editor.putBoolean("lunar", true);
                lunarEnabled = true;
            } else if (localeChanged && (isChineseRegion || isChineseLanguage)) {
                // locale has changed to one of these regions or languages: force enabled
                editor.putBoolean("lunar", true); // on
                lunarEnabled = true; // on
            }
        } else {
            // As with holidays, the stored lunar choice is dropped when no month names were
            // loaded.
            editor.remove("lunar");
            lunarEnabled = false;
        }
        editor.commit();
    }

    public final static boolean isKorea() {
        return isKorea;
    }

    /**
     * True only when a country calendar was loaded and the holiday preference is on.
     */
    public static boolean isHolidayAvailable(Context ctx) {
        return ((hasCalendarJson || (emptyJson != null && emptyJson.length() > 0)) && LunarCalendar
                .isHolidayEnabled(ctx));
    }

    /**
     * Dates without an entry default to false, so only dates in the off list and not in the on
     * list return true.
     */
    private static boolean isDayOff(int dateKey) {
        return dayOverrides.get(dateKey, false);
    }

    /**
     * Loads both flags from preferences on first use, defaulting to false, and then serves the
     * in-memory copies. Later changes arrive only through the setters or applyDefaultPrefs.
     */
    public final static boolean isHolidayEnabled(Context ctx) {
        if (!prefsLoaded) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            lunarEnabled = prefs.getBoolean("lunar", false);
            holidayEnabled = prefs.getBoolean("holiday", false);
            prefsLoaded = true;
        }
        return holidayEnabled;
    }

    /**
     * Shares the one-time preference load with isHolidayEnabled, so whichever runs first fills
     * both flags.
     */
    public final static boolean isLunarEnabled(Context ctx) {
        if (!prefsLoaded) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            lunarEnabled = prefs.getBoolean("lunar", false);
            holidayEnabled = prefs.getBoolean("holiday", false);
            prefsLoaded = true;
        }
        return lunarEnabled;
    }

    /**
     * Tells whether a holiday choice is stored at all, as opposed to its value.
     */
    public static boolean hasHolidayPref(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.contains("holiday");
    }

    public static boolean hasLunarPref(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.contains("lunar");
    }

    /**
     * Reads the default locale, loads a language lunar asset and a country calendar asset, merges
     * the country holidays and day overrides over the language data, and publishes the result into
     * the static fields. It then applies default preferences and returns whether the locale
     * display name changed since the previous load.
     */
    private static boolean loadCalendarData(Context ctx) {
        boolean localeChanged = false;
        String displayName = Locale.getDefault().getDisplayName();
        // The first load never counts as a change, because lastLocaleName starts null.
        if (lastLocaleName != null && displayName != null && !lastLocaleName.equals(displayName)) {
            localeChanged = true;
        }
        lastLocaleName = displayName;

        // Lower-cased language and country codes, e.g. zh and tw; getCountry gives an empty string
        // when no country is set.
        String language = Locale.getDefault().getLanguage().toLowerCase();
        String country = Locale.getDefault().getCountry().toLowerCase();

        boolean isTaiwan = country.equalsIgnoreCase("tw");
        boolean isChina = country.equalsIgnoreCase("cn");
        boolean isHK = country.equalsIgnoreCase("hk");
        boolean isMO = country.equalsIgnoreCase("mo");
        boolean isSG = country.equalsIgnoreCase("sg");
        isKorea = country.equalsIgnoreCase("kr");
        countryCode = country;

        isChineseRegion = (isTaiwan || isChina || isHK || isMO || isSG
                || country.equalsIgnoreCase("jp")
                || isKorea);
        isGreaterChina = (isTaiwan || isChina || isHK || isMO || isSG);
        isChineseLanguage = (language != null && language.startsWith("zh"));

        JSONObject jsonData = null;

        // load simple first
        if (language.startsWith("zh") || isTaiwan || isChina || isHK || isMO || isSG) {
            String filename = null;
            // With a zh language, tw, mo and hk select the traditional file and cn and sg the
            // simplified one.
            if (language.indexOf("hans") >= 0) {
                filename = "zh_hans_lunar.json";
            } else if (language.indexOf("hant") >= 0) {
                filename = "zh_hant_lunar.json";
            } else if (language.startsWith("zh")) {
                if (isTaiwan || isMO || isHK) {
                    filename = "zh_hant_lunar.json";
                } else if (isChina || isSG) {
                    filename = "zh_hans_lunar.json";
                }
            }
            if (filename != null) {
                jsonData = loadJsonAsset(filename, ctx);
            }
            // else fall through
            if (jsonData == null) {
                // Fallback name built from the language code, e.g. zh_lunar.json; a non-Chinese
                // language with country cn tries a name such as en_lunar.json.
                jsonData = loadJsonAsset(String.format(Locale.US, "%s_lunar.json", language), ctx);
            }
        }
        hasLunarJson = (jsonData != null && jsonData.length() > 0);

        // load advanced next
        JSONObject calendarJson = null;
        if (country != null) {
            String filename = null;
            if (language != null) {
                // The most specific name comes first, e.g. lunar_calendar_ko_kr.json, then the
                // country-only lunar_calendar_kr.json.
                filename =
                        String.format(Locale.US, "lunar_calendar_%s_%s.json", language, country);
                calendarJson = loadJsonAsset(filename, ctx);
            }
            if (calendarJson == null) {
                filename = String.format(Locale.US, "lunar_calendar_%s.json", country);
                calendarJson = loadJsonAsset(filename, ctx);
            }
        }
        hasCalendarJson = (calendarJson != null && calendarJson.length() > 0);

        // merge json assets
        if (jsonData != null)
        {
            // Copying through toString leaves the parsed asset object unchanged while country
            // entries are merged into the copy.
            try {
                // copy contents so originals are intact
                jsonData = new JSONObject(jsonData.toString());
            } catch (JSONException ex) {
                jsonData = new JSONObject();
                ex.printStackTrace();
            }
        } else {
            jsonData = new JSONObject();
        }

        // merge the country calendar into the language data
        dayOverrides.clear();
        if (hasCalendarJson) {
            // Country lunar holidays are written over a copy of the language ones, so for the same
            // month-day key the country name wins.
            JSONObject srcLunarHoliday = calendarJson.optJSONObject("lunar_holiday");
            if (srcLunarHoliday != null && srcLunarHoliday.length() > 0) {
                JSONObject dstLunarHoliday = jsonData.optJSONObject("lunar_holiday");
                if (dstLunarHoliday != null && dstLunarHoliday.length() > 0) {
                    JSONObject newHoliday = null;
                    try {
                        newHoliday = new JSONObject(dstLunarHoliday.toString());
                    } catch (JSONException jx) {
                        jx.printStackTrace();
                    }
                    Iterator<String> keyList = srcLunarHoliday.keys();
                    while (keyList.hasNext()) {
                        String key = keyList.next();
                        MemeUtils.putObject(newHoliday, key, srcLunarHoliday.opt(key));
                    }
                    MemeUtils.putObject(jsonData, "lunar_holiday", newHoliday);
                } else {
                    MemeUtils.putObject(jsonData, "lunar_holiday", srcLunarHoliday);
                }
            }
            // Solar holidays merge the same way, with country entries replacing language entries
            // that have the same key.
            JSONObject srcSunHoliday = calendarJson.optJSONObject("sun_holiday");
            if (srcSunHoliday != null && srcSunHoliday.length() > 0) {
                JSONObject dstSunHoliday = jsonData.optJSONObject("sun_holiday");
                if (dstSunHoliday != null && dstSunHoliday.length() > 0) {
                    JSONObject newSunHoliday = null;
                    try {
                        newSunHoliday = new JSONObject(dstSunHoliday.toString());
                    } catch (JSONException jx) {
                        jx.printStackTrace();
                    }
                    Iterator<String> keyList = srcSunHoliday.keys();
                    while (keyList.hasNext()) {
                        String key = keyList.next();
                        MemeUtils.putObject(newSunHoliday, key, srcSunHoliday.opt(key));
                    }
                    MemeUtils.putObject(jsonData, "sun_holiday", newSunHoliday);
                } else {
                    MemeUtils.putObject(jsonData, "sun_holiday", srcSunHoliday);
                }
            }
            // dates (yyyymmdd) listed as days off
            JSONArray offDays = calendarJson.optJSONArray("off");
            // Dates listed here map to true in dayOverrides.
            if (offDays != null) {
                Boolean isOff = true;
                int daysOffLen = offDays.length();
                for (int index = 0; index < daysOffLen; index++) {
                    int od = offDays.optInt(index, 0);
                    // Missing, zero or non-numeric entries read as 0 through optInt and are
                    // skipped.
                    if (od > 0) {
                        dayOverrides.put(od, isOff);
                    }
                }
            }

            // dates (yyyymmdd) listed as working days
            JSONArray onDays = calendarJson.optJSONArray("on");
            // The on list is applied after the off list, so a date in both lists ends up as a
            // working day.
            if (onDays != null) {
                Boolean isOff = false;
                int daysOnLen = onDays.length();
                for (int index = 0; index < daysOnLen; index++) {
                    int od = onDays.optInt(index, 0);
                    if (od > 0) {
                        dayOverrides.put(od, isOff);
                    }
                }
            }
        }

        // apply settings to memory
        if (jsonData != null && jsonData.length() > 0) {
            specialDays = jsonData.optJSONArray("special");
            // Month names are indexed by lunar month - 1 and day names by lunar day - 1 in
            // getCalendarLabel and fillYearCache.
            lunarMonths = jsonData.optJSONArray("months");
            lunarDays = jsonData.optJSONArray("days");
            JSONObject words = jsonData.optJSONObject("words");
            if (words != null) {
                calendarName = MemeUtils.optStringOrNull(words, "calendar_name");
                leapWord = MemeUtils.optStringOrNull(words, "leap");
                bigMonthWord = MemeUtils.optStringOrNull(words, "30");
            } else {
                calendarName = null;
                leapWord = null;
                bigMonthWord = null;
            }
            // Missing words become empty strings, so the label formats never print "null".
            if (calendarName == null) {
                calendarName = "";
            }
            if (leapWord == null) {
                leapWord = "";
            }
            if (bigMonthWord == null) {
                bigMonthWord = "";
            }
            JSONObject holidaysObj = jsonData.optJSONObject("lunar_holiday");
            if (holidaysObj != null && holidaysObj.length() > 0) {
                Iterator<String> keyIterator = holidaysObj.keys();
                if (lunarHolidays == null) {
                    lunarHolidays = new SparseArrayCompat<>();
                } else {
                    lunarHolidays.clear();
                }
                while (keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    // Keys are lunar month * 100 + day, e.g. "101" for month 1 day 1. A key that
                    // is not a decimal integer makes Integer.valueOf throw NumberFormatException,
                    // which this method does not catch.
                    int date = Integer.valueOf(key); // month * 100 + day
                    String holiday = MemeUtils.optStringOrNull(holidaysObj, key);
                    if (holiday != null && date > 0) {
                        lunarHolidays.put(date, holiday);
                    }
                }
            } else {
                // With no lunar holidays, fillYearCache writes no lunar fields and
                // getLunarHolidayName returns null.
                lunarHolidays = null;
            }
            // May be null when neither asset has sun_holiday; findHolidayName then returns null
            // for every day.
            sunHolidays = jsonData.optJSONObject("sun_holiday");
        } else {
            // Reached when nothing was merged into jsonData; all data are cleared, so labels show
            // nothing until a later load finds assets.
            specialDays = null;
            sunHolidays = null;
            lunarHolidays = null;
            lunarMonths = null;
            lunarDays = null;
            leapWord = "";
            calendarName = "";
            bigMonthWord = "";
        }
        // set default prefs
        applyDefaultPrefs(ctx, localeChanged);
        // The result reports only the locale change; whether any asset loaded is left in
        // hasLunarJson and hasCalendarJson.
        return localeChanged;
    }
}
