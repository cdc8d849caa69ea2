/*
 * Static helpers shared across the app, with one piece of shared state: the cached time format,
 * which getTimeFormat builds once and clearTimeFormat resets. The JSON get and put wrappers catch
 * JSONException and print its stack trace. The get wrappers accept a null container, and the
 * string readers treat the text "null" as absent. Cache keys and file labels pass through sha1Hex
 * and toHex, so they come out as lowercase SHA-1 hex. Both weather parsers pick a code and hand it
 * to buildWeatherStrings, which yields an image URL and a temperature text. The rest covers note
 * layout and caption parsing, date formatting, network checks, email checks and image or file
 * hashing.
 */
package com.brilaro.PhotoMemes.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.vending.licensing.util.Base64;
import com.brilaro.PhotoMemes.AppConstants;
import com.brilaro.PhotoMemes.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class MemeUtils {
    /**
     * API 19+ reports the bytes the bitmap actually occupies, and API 12–18 the pixel data size.
     * Older versions assume 4 bytes per pixel, so a 100×50 bitmap counts as 20000.
     */
    @SuppressLint("NewApi")
    public static int getBitmapSize(Bitmap bm) {
        int size = 0;
        if (Build.VERSION.SDK_INT >= 19)
            size = bm.getAllocationByteCount();
        else if (Build.VERSION.SDK_INT >= 12)
            size = bm.getByteCount();
        else {
            size = bm.getWidth() * bm.getHeight() * 4;
        }

        return size;
    }

    /**
     * Draws six characters independently, using java.util.Random, from an alphabet that leaves out
     * 0, i, I, l, o and O.
     */
    public static String randomCode() {
        Random rand = new Random();
        String str = "";

        int index = rand
                .nextInt("abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ123456789".length());
        str += "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ123456789".charAt(index);

        index = rand.nextInt("abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ123456789".length());
        str += "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ123456789".charAt(index);

        index = rand.nextInt("abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ123456789".length());
        str += "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ123456789".charAt(index);

        index = rand.nextInt("abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ123456789".length());
        str += "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ123456789".charAt(index);

        index = rand.nextInt("abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ123456789".length());
        str += "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ123456789".charAt(index);

        index = rand.nextInt("abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ123456789".length());
        str += "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ123456789".charAt(index);

        return str;
    }

    /**
     * The session comes before the album id in the path, e.g. album 7, file "abc", session 2 and
     * isCalendar true give "android/abc/calendar/2/7".
     */
    public static String buildPathKey(long albumId, String filename, int session, boolean isCalendar) {
        if (isCalendar)
            return String.format(Locale.US, "android/%s/calendar/%d/%d", filename, session, albumId);
        else
            return String.format(Locale.US, "android/%s/media/%d/%d", filename, session, albumId);
    }

    /**
     * The argument packs year*100 plus a 1-based month, and the result shows only month and year.
     * The calendar keeps the current time of day, which the chosen format flags do not display.
     */
    public static String formatMonth(Context context, int month) {
        int year = month / 100;
        // Calendar months are zero-based, so an encoded month 12 becomes index 11.
        month = (month % 100) - 1;
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.set(year, month, 1);
        return MemeUtils.formatDateTime(context, calendar.getTimeInMillis());
    }

    public static String formatDateTime(Context context, long millis) {
        return DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR);
    }

    // Strips leading and trailing occurrences of the given character.
    public static String trimChar(String text, char one) {
        // Trace for "::a:b::" with ':': start stops at index 2, end falls from 6 to 4, and the
        // result is substring(2, 5) = "a:b". Text made only of the character gives "".
        int start = 0;
        int end = text.length() - 1;
        if (end < 0)
            return "";
        do {
            if (text.charAt(start) != one) {
                do {
                    if (text.charAt(end) != one) {
                        return text.substring(start, end + 1);
                    }
                } while (--end >= start);
                return "";
            }
        } while (++start <= end);
        return "";
    }

    /**
     * Returns null when the index is at or past the array length or holds nothing. It also returns
     * null for any value whose text is "null" in any letter case, so a real string "null" is
     * dropped as well.
     */
    public static String optStringAt(JSONArray array, int index) {
        String value = null;
        int length = array.length();

        if (index < length) {
            value = array.optString(index, null);
            if (value != null && (value.equalsIgnoreCase("null") || value.equals(JSONObject.NULL)))
                value = null;
        }

        return value;
    }

    /**
     * Same "null"-text rule as optStringAt; a null object or a missing key gives null.
     */
    public static String optStringOrNull(JSONObject json, String key) {
        String value = null;
        if (json != null) {
            value = json.optString(key, null);
            if (value != null && (value.equalsIgnoreCase("null") || value.equals(JSONObject.NULL)))
                value = null;
        }

        return value;
    }

    /**
     * Returns null, after printing the stack trace, when encoding throws.
     */
    public static String encodeBase64(byte[] data) {
        String encoded = null;
        try {
            encoded = Base64.encode(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encoded;
    }

    /**
     * The format is built on the first call and reused until clearTimeFormat, so a later change to
     * the 24-hour setting goes unnoticed until then. Pattern letter K gives hours 0–11.
     */
    public static SimpleDateFormat getTimeFormat(Context context) {
        if (timeFormat == null) {
            boolean amBeforePm = false;

            // Takes the AM/PM symbols of the default locale. When the first is not "am", the
            // Chinese-region branch puts the marker before the time, as in "a K:mm".
            DateFormatSymbols syms = new DateFormatSymbols();
            String[] ams = syms.getAmPmStrings();
            if (ams != null && ams[0] != null) {
                amBeforePm = ams[0].equalsIgnoreCase("am");
            }

            if (DateFormat.is24HourFormat(context)) {
                timeFormat = new SimpleDateFormat("HH:mm");
            } else if (LunarCalendar.isChineseRegion() && amBeforePm == false) {
                timeFormat = new SimpleDateFormat("a K:mm");
            } else {
                timeFormat = new SimpleDateFormat("K:mm a");
            }
        }

        return timeFormat;
    }

    /**
     * Shared cache behind getTimeFormat. Null means it has to be rebuilt.
     */
    private static SimpleDateFormat timeFormat = null;

    /**
     * Same result as buildCacheKeysForType with type 3. Example: session 5, template "t", language
     * "en", coords "1,2" and destination "d" hash the text "5_t_3_en_1,2_d".
     */
    public static JSONArray buildCacheKeys(String filename,
                                           int session,
                                           int index,
                                           int position,
                                           String template,
                                           String coords,
                                           String language,
                                           String destination) {

        String key = String.format(Locale.US, "%d_%s_%d_%s_%s_%s", session, template,
                3, language, coords, destination);

        JSONArray hashes = new JSONArray();
        hashes.put(sha1Hex(key));

        // A second hash is added only when there is a file name, keyed by index and position
        // instead of session and template. The array therefore holds one or two entries.
        if (filename != null){
            key = String.format(Locale.US, "%d_%d_%d_%s_%s_%s", index, position,
                    3, filename, coords, destination);
            hashes.put(sha1Hex(key));
        }

        return hashes;
    }

    /**
     * The first key is built from session, template, type, language, coords and destination. The
     * second, built only when filename is non-null, uses index, position, type, filename, coords
     * and destination. Each key is stored as its SHA-1 hex.
     */
    public static JSONArray buildCacheKeysForType(String filename,
                                                  int session,
                                                  int index,
                                                  int position,
                                                  String template,
                                                  String coords,
                                                  String language,
                                                  String destination,
                                                  int type) {

        String key = String.format(Locale.US, "%d_%s_%d_%s_%s_%s", session, template,
                type, language, coords, destination);

        JSONArray hashes = new JSONArray();
        hashes.put(sha1Hex(key));

        if (filename != null){
            key = String.format(Locale.US, "%d_%d_%d_%s_%s_%s", index, position,
                    type, filename, coords, destination);
            hashes.put(sha1Hex(key));
        }

        return hashes;
    }

    /**
     * Always returns two hashes, both with the fixed type 4. The first starts with a literal 0 and
     * uses template, coords, index and destination. The second uses the lower-cased locale, so
     * locale must not be null.
     */
    public static JSONArray buildWeatherCacheKeys(String locale,
                                                  int session,
                                                  int index,
                                                  String template,
                                                  String coords,
                                                  String destination) {

        String key1 = String.format(Locale.US, "%d_%s_%d_%s_%d_%s", 0,
                template, 4, coords,
                index, destination);

        String key2 = String.format(Locale.US, "%s_%d_%d_%s", locale.toLowerCase(),
                4, index, destination);

        JSONArray hashes = new JSONArray();
        hashes.put(sha1Hex(key1));
        hashes.put(sha1Hex(key2));

        return hashes;
    }

    /**
     * Nested fields the putString helper gets null for are left out, because putString skips
     * nulls. With remoteId null, "url" appears at neither level.
     */
    public static JSONObject buildNoteObject(String noteType, String noteName,
                                             String noteText, int score, String remoteId,
                                             int timestamp) {
        JSONObject object = new JSONObject();
        MemeUtils.putString(object, "body", noteText);
        MemeUtils.putInt(object, "type", score);
        if (remoteId != null)
            MemeUtils.putString(object, "url", remoteId);

        // The inner object travels as a string under "svalue". Body, type and url are then
        // repeated at the outer level next to the bookkeeping fields, with "local" fixed at -1 and
        // both times set to timestamp.
        String serialized = object.toString();
        object = new JSONObject();
        MemeUtils.putString(object, "svalue", serialized);
        MemeUtils.putInt(object, "nvalue", score);
        MemeUtils.putLong(object, "local", -1L);
        MemeUtils.putString(object, "local_str", noteType);
        MemeUtils.putString(object, "sid", noteName);
        MemeUtils.putInt(object, "mtime", timestamp);
        MemeUtils.putInt(object, "timestamp", timestamp);
        MemeUtils.putString(object, "body", noteText);
        MemeUtils.putInt(object, "type", score);
        if (remoteId != null)
            MemeUtils.putString(object, "url", remoteId);
        return object;
    }

    /**
     * Anything null or shorter than 6 characters is rejected before matching. matches() needs the
     * whole string to fit the pattern, and a thrown exception also gives false.
     */
    @SuppressLint("NewApi")
    public static boolean isValidEmail(String value) {
        boolean email = false;
        if (value != null && value.length() >= 6) {
            try {
                if (Build.VERSION.SDK_INT < 8) {
                    Matcher matcher = EMAIL_PATTERN.matcher(value);
                    email = matcher.matches();
                } else {
                    Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(value);
                    email = matcher.matches();
                }
            } catch (Exception e) {
            }
        }
        return email;
    }

    /**
     * The metadata must hold non-empty "bounds" and "frame" rectangles. Frame is given in the
     * coordinate space of bounds and is scaled onto the screen separately on each axis.
     */
    @SuppressWarnings("deprecation")
    public static void layoutNoteViews(int color,
                                       Bundle metadata,
                                       TextView editText,
                                       int topMargin,
                                       int bottomMargin,
                                       ImageView decorSideLeft,
                                       ImageView decorImage,
                                       boolean layoutParams,
                                       int screenWidth,
                                       int screenHeight) {
        Rect bounds = metadata.getParcelable("bounds");
        Rect frame = metadata.getParcelable("frame");
        // Example: bounds width 320 and screenWidth 640 give widthScale 2, so frame.left 10
        // becomes leftMargin 20. The +0.5 rounds to the nearest pixel.
        float widthScale = (float) screenWidth / bounds.width();
        float heightScale = (float) screenHeight / bounds.height();
        int leftMargin = (int) ((frame.left * widthScale) + 0.5);
        int itemTopMargin = (int) ((frame.top * heightScale) + 0.5);
        int width = (int) ((frame.width() * widthScale) + 0.5);
        int height = (int) ((frame.height() * heightScale) + 0.5);

        editText.setTextColor(color);

        RelativeLayout.LayoutParams noteParams = new RelativeLayout.LayoutParams(width, height);
        // The right and bottom margins take up the rest of the screen around the scaled frame. The
        // extra topMargin is added to the top, and the value passed as bottomMargin is added to
        // the left.
        noteParams.bottomMargin = screenHeight - height - itemTopMargin;
        noteParams.topMargin = itemTopMargin + topMargin;
        noteParams.leftMargin = leftMargin + bottomMargin;
        noteParams.rightMargin = screenWidth - width - leftMargin;
        editText.setLayoutParams(noteParams);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, ThemeResources.getPaddingForDevice(false));

        String noteDecor = metadata.getString("note_decor");
        // The side decor is shown only when "note_decor" names a drawable that resolves. Otherwise
        // it is cleared and made INVISIBLE, so it keeps its layout space.
        if (noteDecor != null) {
            Drawable drawable = ThemeResources.getNamedDrawable(noteDecor);
            if (drawable != null) {
                decorSideLeft.setVisibility(View.VISIBLE);
                decorSideLeft.setImageDrawable(drawable);
            } else {
                decorSideLeft.setImageDrawable(null);
                decorSideLeft.setVisibility(View.INVISIBLE);
            }
        } else {
            decorSideLeft.setImageDrawable(null);
            decorSideLeft.setVisibility(View.INVISIBLE);
        }

        String noteImage = metadata.getString("decor");
        if (noteImage != null) {
            Drawable drawable = ThemeResources.getNamedDrawable(noteImage);
            if (drawable != null) {
                decorImage.setVisibility(View.VISIBLE);
                // The offset from the metadata is multiplied by ScreenLayout.densityFactor and
                // rounded the same way as the frame.
                int decorOffset = (int) ((metadata.getInt("decor_offset") * ScreenLayout.densityFactor) + 0.5);
                height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                noteParams = new RelativeLayout.LayoutParams(width, height);
                // On a screen smaller than the bounds, the drawable's intrinsic size and the
                // offset shrink by the scale factors. Otherwise the image keeps its natural size,
                // and in both cases it is centred horizontally.
                if (widthScale < 1) {
                    width = (int) (drawable.getIntrinsicWidth() * widthScale);
                    height = (int) (drawable.getIntrinsicHeight() * heightScale);
                    noteParams.width = width;
                    noteParams.height = height;
                    noteParams.topMargin = topMargin + (int) (decorOffset * heightScale);
                } else {
                    noteParams.topMargin = topMargin + decorOffset;
                }
                noteParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                decorImage.setLayoutParams(noteParams);
                decorImage.setImageDrawable(drawable);
            } else {
                // An unresolved name only hides the view, leaving its previous drawable set.
                decorImage.setVisibility(View.INVISIBLE);
            }
        } else {
            decorImage.setImageDrawable(null);
            decorImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns true when the value was stored. It returns false, after printing the stack trace,
     * when put throws, for example for NaN or infinite doubles.
     */
    public static boolean putDouble(JSONObject object, String key,
                                    double value) {
        boolean returnValue = false;
        try {
            object.put(key, value);
            returnValue = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return returnValue;
    }

    public static boolean putInt(JSONObject object, String key,
                                 int value) {
        boolean returnValue = false;
        try {
            object.put(key, value);
            returnValue = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return returnValue;
    }

    public static boolean putLong(JSONObject object, String key,
                                  long value) {
        boolean returnValue = false;
        try {
            object.put(key, value);
            returnValue = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return returnValue;
    }

    public static boolean putObject(JSONObject object, String key,
                                    Object value) {
        boolean returnValue = false;
        try {
            object.put(key, value);
            returnValue = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return returnValue;
    }

    /**
     * A null value leaves the key unchanged, so any existing entry stays, and still counts as
     * success.
     */
    public static boolean putString(JSONObject object, String key,
                                    String value) {
        boolean returnValue = false;
        try {
            if (value != null) {
                object.put(key, value);
                returnValue = true;
            } else
                returnValue = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return returnValue;
    }

    public static boolean putBoolean(JSONObject object, String key,
                                     boolean value) {
        boolean returnValue = false;
        try {
            object.put(key, value);
            returnValue = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return returnValue;
    }

    /**
     * "high" and "low" must be present, because unboxing a missing Integer throws.
     */
    public static String[] parseWeatherValues(ContentValues values) {
        String asString = values.getAsString("current");
        String current = null;
        String code = values.getAsString("code");
        int high = values.getAsInteger("high");
        int low = values.getAsInteger("low");

        // "current" wins unless it is null or "0", in which case "code" is used. Example: current
        // "0" and code "32" give "32", while a final "0" means no code.
        current = (asString != null && !asString.equals("0") ? asString : (code != null ? code : null));
        return buildWeatherStrings((current != null && current.equals("0") ? null : current), high, low);
    }

    /**
     * Returns {imageUrl, tempString}, and either may be null. Both stay null without a weather
     * code, and the temperature stays null when high and low are both -1.
     */
    public static String[] buildWeatherStrings(String weatherCode, int high, int low) {
        String imageUrl = null;
        String tempString = null;

        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(new Date());
        int hour = calendar.get(GregorianCalendar.HOUR_OF_DAY);
        if (weatherCode != null) {
            // Hours 5 through 19 inclusive pick the day image, and every other hour picks the
            // night image.
            imageUrl = String.format(Locale.US, "%s/static/weather_v2/%s_%s.png", "http://www.appserver.example",
                    weatherCode, (hour >= 5 && hour <= 19) ? "day" : "night");
            // If only one side is -1, that -1 is still printed as a temperature.
            if (high != -1 || low != -1) {
                boolean celsius = false;
                Locale perferredLocale = Locale.getDefault();
                String country = perferredLocale.getCountry();
                // Country codes have two letters, so this matches only "US". That case sets the
                // flag named celsius and converts the values to Fahrenheit.
                if (country != null && country.toLowerCase().contains("us"))
                    celsius = true;
                if (celsius) {
                    if (high != low) {
                        int fahrenheitHigh, fahrenheitLow;
                        // Integer arithmetic, e.g. high 20 and low 15 give 68 and 59, printed low
                        // first as "59° - 68℉". Division truncates toward zero.
                        fahrenheitHigh = ((high * 9) / 5) + 32;
                        fahrenheitLow = ((low * 9) / 5) + 32;
                        tempString = String.format(Locale.US, "%d\u00b0 - %d\u2109", fahrenheitLow, fahrenheitHigh);
                    } else {
                        int fahrenheitLow = ((low * 9) / 5) + 32;
                        tempString = String.format(Locale.US, "%d\u2109", fahrenheitLow);
                    }
                } else {
                    if (high != low)
                        tempString = String.format(Locale.US, "%d\u00b0 - %d\u2103", low, high);
                    else
                        tempString = String.format(Locale.US, "%d\u2103", low);
                }
            }
        }

        return new String[]{imageUrl, tempString};
    }

    /**
     * Same code choice as parseWeatherValues, except that missing high or low default to -1 here
     * instead of throwing.
     */
    public static String[] parseWeatherJson(JSONObject root) {
        String current = MemeUtils.optStringOrNull(root, "current");
        String code = MemeUtils.optStringOrNull(root, "code");

        int high = root.optInt("high", -1);
        int low = root.optInt("low", -1);

        current = (current != null && !current.equals("0") ? current : (code != null ? code : null));

        return MemeUtils.buildWeatherStrings((current != null && current.equals("0") ? null : current), high, low);
    }

    /**
     * This and the other opt wrappers below return the default, or null, when the container itself
     * is null.
     */
    public static double optDoubleOrDefault(JSONObject object, String key, double def) {
        return (object != null ? object.optDouble(key, def) : def);
    }

    public static int optIntOrDefault(JSONObject object, String key, int def) {
        return (object != null ? object.optInt(key, def) : def);
    }

    public static long optLongOrDefault(JSONObject object, String key, long def) {
        return (object != null ? object.optLong(key, def) : def);
    }

    public static Object optObjectAt(JSONArray json, int index) {
        return (json != null ? json.opt(index) : null);
    }

    public static Object optObject(JSONObject object, String key) {
        return (object != null ? object.opt(key) : null);
    }

    /**
     * Only 404, 406, 407, 408, 417 and 423 have messages; any other code gives null.
     */
    public static String getHttpErrorMessage(Context context, int code) {
        int stringId = 0;
        switch (code) {
            case 404:
                stringId = R.string.error_404;
                break;
            case 406:
                stringId = R.string.error_406;
                break;
            case 407:
                stringId = R.string.error_407;
                break;
            case 408:
                stringId = R.string.error_408;
                break;
            case 417:
                stringId = R.string.error_417;
                break;
            case 423:
                stringId = R.string.error_423;
                break;
            default:
                break;
        }

        return (stringId != 0 ? context.getString(stringId) : null);
    }

    /**
     * The Chinese-region branch leaves out FORMAT_ABBREV_MONTH. The other branch shows an
     * abbreviated month with the date and year.
     */
    public static String formatTimestamp(Context context, long millis) {
        String timestamp = null;
        if (LunarCalendar.isChineseRegion())
            timestamp = DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        else
            timestamp = DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        return timestamp;
    }

    /**
     * UTF-8 is a charset every Java platform must support, so the fallback of returning the input
     * unencoded is not expected to be reached.
     */
    public static String encodeBase64String(String value) {
        String nonce = value;
        try {
            nonce = Base64.encode(value.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return nonce;
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // The & 0x0f masks drop the sign extension, so byte 0xA3 (-93) yields nibbles 0xA and
            // 0x3, giving "a3".
            for (int i = 0, v = (b >>> 4) & 0x0f; i < 2; i++, v = b & 0x0f)
                builder.append((char) ((v >= 0 && v <= 9) ? '0' + v : 'a' + (v - 10)));
        }
        return builder.toString();
    }

    public static JSONArray optJsonArray(JSONObject object, String key) {
        return (object != null ? object.optJSONArray(key) : null);
    }

    /**
     * Makes the next getTimeFormat call rebuild the format from the current settings.
     */
    public static void clearTimeFormat() {
        timeFormat = null;
    }

    /**
     * Returns true for an active Wi-Fi network that is connected or connecting, for a connected
     * Wi-Fi network, or for an active network that is not metered.
     */
    public static boolean hasUsableNetwork(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo ai = connectivityManager.getActiveNetworkInfo();
        boolean hasConnection =
                ai != null && ai.isConnectedOrConnecting();
        boolean isWifi =
                ai != null && ai.getType() == ConnectivityManager.TYPE_WIFI;
        boolean unmetered = true;
        // The variable named unmetered holds isActiveNetworkMetered(). Below API 16 it stays true,
        // so the third test in the return never passes there.
        if (Build.VERSION.SDK_INT >= 16)
            unmetered = connectivityManager.isActiveNetworkMetered();

        return (hasConnection && isWifi) ||
                (wifiInfo != null && wifiInfo.isConnected()) ||
                !unmetered;
    }

    public static boolean optBooleanOrDefault(JSONObject json, String key, boolean def) {
        return (json != null ? json.optBoolean(key, def) : def);
    }

    /**
     * Gives -1 for a null array, an index out of range, or a value that can't be read as a number.
     */
    public static long optLongAt(JSONArray options, int index) {
        return (options != null ? options.optLong(index, -1) : -1);
    }

    /**
     * Produces 40 lowercase hex characters of the SHA-1 over the UTF-8 bytes. Any exception,
     * including a null argument, gives null.
     */
    public static String sha1Hex(String str) {
        String hash = null;
        try {
            hash = toHex(MessageDigest.getInstance("SHA-1").digest(
                    str.getBytes("UTF-8")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hash;
    }

    public static JSONObject optJsonObject(JSONObject object, String key) {
        return (object != null ? object.optJSONObject(key) : null);
    }

    /**
     * True if any Wi-Fi or mobile network is connected, or if the active network is connected or
     * connecting.
     */
    public static boolean hasAnyConnection(Context context) {
        ConnectivityManager connMgr =
                (ConnectivityManager) context.getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] connections = connMgr.getAllNetworkInfo();
        boolean hasWifi = false;
        boolean hasMobile = false;
        boolean hasConnection = false;

        for (NetworkInfo info : connections) {
            if (info.getTypeName().equalsIgnoreCase("WIFI"))
                if (info.isConnected())
                    hasWifi = true;
            if (info.getTypeName().equalsIgnoreCase("MOBILE"))
                if (info.isConnected())
                    hasMobile = true;
        }

        NetworkInfo info = connMgr.getActiveNetworkInfo();
        hasConnection = info != null && info.isConnectedOrConnecting();

        return hasWifi || hasMobile || hasConnection;
    }

    /**
     * The label depends only on the path, so the same path always gets the same label. path must
     * be non-null.
     */
    public static JSONObject buildPathObject(String path) {
        JSONObject object = null;
        String name = buildFileLabel(path);

        object = new JSONObject();
        MemeUtils.putString(object, "path", path);
        MemeUtils.putString(object, "label", name);

        return object;
    }

    /**
     * Gives the plain path of an entry that may be a buildPathObject turned into text, as a
     * JSONArray of such objects yields through optStringAt. Any other value is returned as is.
     */
    public static String normalizePath(String value) {
        if (value != null && value.startsWith("{")) {
            try {
                // An object without "path" gives back the whole text, and text that fails to parse
                // falls through unchanged.
                return new JSONObject(value).optString("path", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * The activity a context is or wraps, or null for an application or service context.
     */
    public static Activity getActivity(Context context) {
        // Unwraps nested wrappers such as theme wrappers until it reaches an Activity, or a
        // context that is not a wrapper.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity)
                return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Cuts the centred square out of the image at path, or at the file URI when there is no path,
     * and saves it as avatar.jpg in the temporary folder. Returns the new file's path, or null when
     * the image can't be read or written.
     */
    public static String cropImage(String path, String uri) {
        // Only "file:" URIs are turned into paths; a content URI with no path yields null.
        if (path == null && uri != null && uri.startsWith("file:"))
            path = Uri.parse(uri).getPath();
        Bitmap source = (path != null ? BitmapFactory.decodeFile(path) : null);
        if (source == null)
            return null;
        // Example: a 400×300 image gives size 300 and a crop starting at x 50, y 0.
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - size) / 2,
                (source.getHeight() - size) / 2, size, size);
        // The fixed file name means each call overwrites the previous result.
        File out = new File(System.getProperty("java.io.tmpdir"), "avatar.jpg");
        try {
            FileOutputStream stream = new FileOutputStream(out);
            boolean written = square.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            stream.close();
            return (written ? out.getAbsolutePath() : null);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The preference is stored as a string. "0", or no value, means Sunday first, any other
     * integer means not, and non-numeric text throws NumberFormatException.
     */
    public static boolean isSundayFirst(Context context) {
        boolean first = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String firstDay = prefs.getString("sunday_option", "0");
        if (Integer.parseInt(firstDay) != 0)
            first = false;

        return first;
    }

    /**
     * Returns null for paths starting with "content", "http" or "resource", and after a read
     * error. path must be non-null.
     */
    public static String computeFileSha1(String path) {
        String sha1Hex = null;
        if (!path.startsWith("content") &&
                !path.startsWith("http") &&
                !path.startsWith("resource")) {
            byte[] databuffer = new byte[2048];
            int read = 0;

            try {
                BufferedInputStream in = new BufferedInputStream(new FileInputStream(path));
                MessageDigest digest = MessageDigest.getInstance("SHA-1");

                // Feeds the file to the digest in chunks of at most 2048 bytes until read returns
                // -1.
                while ((read = in.read(databuffer, 0, 2048)) > 0) {
                    digest.update(databuffer, 0, read);
                }

                sha1Hex = toHex(digest.digest());
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return sha1Hex;
    }

    /**
     * The result is "content" or "file" followed by the SHA-1 hex of the whole path.
     */
    public static String buildFileLabel(String path) {
        String prefix = path.startsWith("content") ? "content" : "file";
        String sha1Hex = sha1Hex(path);
        String name = String.format(Locale.US, "%s%s", prefix, sha1Hex);
        return name;
    }

    /**
     * Falls back to "note_3" unless the checked caption field is one of
     * AppConstants.DEFAULT_NOTE_NAMES.
     */
    public static String parseNoteName(String caption) {
        String noteName = null;
        // split drops trailing empty fields, so "a:b:c:d::" has 4 parts.
        String s[] = (caption != null ? caption.split(":") : null);
        boolean isEnglishDefault = false;
        boolean isLocaleDefault = false;

        if (s != null && s.length >= 4) {
            String englishNoteName = s[0];
            String locale = null;
            // With 5 or more parts, only field 3 is checked. With exactly 4, only field 0 is
            // checked, e.g. "a:b:c:d" checks "a".
            if (s.length >= 5)
                locale = s[3];

            if (locale != null) {
                for (String noteDefault : AppConstants.DEFAULT_NOTE_NAMES) {
                    if (locale.equals(noteDefault)) {
                        isLocaleDefault = true;
                        break;
                    }
                }
            } else {
                for (String noteDefault : AppConstants.DEFAULT_NOTE_NAMES) {
                    if (englishNoteName.equals(noteDefault)) {
                        isEnglishDefault = true;
                        break;
                    }
                }
            }

            if (isLocaleDefault)
                noteName = locale;
            else if (isEnglishDefault)
                noteName = englishNoteName;
            else
                noteName = "note_3";
        } else {
            noteName = "note_3";
        }

        return noteName;
    }

    /**
     * A null caption or one with fewer than 4 parts counts as default.
     */
    public static boolean isDefaultNote(String caption) {
        String s[] = (caption != null ? caption.split(":") : null);
        boolean isDefault = false;
        boolean isLocaleDefault = false;
        boolean isEnglishDefault = false;
        if (s != null && s.length >= 4) {
            String englishNoteName = s[0];
            String locale = (s.length >= 5) ? s[3] : null;
            if (locale != null) {
                for (String noteDefault : AppConstants.DEFAULT_NOTE_NAMES) {
                    if (locale.equals(noteDefault)) {
                        isLocaleDefault = true;
                        break;
                    }
                }
            } else {
                for (String noteDefault : AppConstants.DEFAULT_NOTE_NAMES) {
                    if (englishNoteName.equals(noteDefault)) {
                        isEnglishDefault = true;
                        break;
                    }
                }
            }
            // Any caption with 5 or more parts is never default here. Exactly 4 parts are default
            // only when field 0 is in the defaults list.
            isDefault = (locale == null && isEnglishDefault);
        } else {
            isDefault = true;
        }
        return isDefault;
    }

    /**
     * Used by isValidEmail below API 8. It allows a local part of 1–256 listed characters, then a
     * first domain label of up to 65 characters starting with a letter or digit. One or more
     * dot-separated labels of up to 26 characters must follow.
     */
    private static final Pattern EMAIL_PATTERN = Pattern
            .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}"
                    + "\\@"
                    + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}"
                    + "(" + "\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}"
                    + ")+");
}
