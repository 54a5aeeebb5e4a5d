package com.gardafen.members.sdk.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.NumberPicker;

import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small helpers used all over the SDK.
 */
public final class Misc {

    /** The format dates are exchanged with the backend in, always UTC. */
    public static final String RAW_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final Pattern IMAGE_SIZE = Pattern.compile("^\\s*\\{\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\}\\s*$");
    private static final Pattern READABLE_DATE = Pattern.compile("^\\s*([^,]+),\\s*(\\d{1,2}):(\\d{2})\\s*([AaPp][Mm])?\\s*$");

    private Misc() {
    }

    /** The value under key in the screen's "screen_data" object; null when missing or JSON null. */
    public static Object screenDataObject(Screen screen, String key) {
        if (screen == null || screen.data == null) {
            return null;
        }
        return optValue(screen.data.get("screen_data"), key);
    }

    /** The value under key in the field's "field_data" object; null when missing or JSON null. */
    public static Object fieldDataObject(Field field, String key) {
        if (field == null || field.data == null) {
            return null;
        }
        return optValue(field.data.get("field_data"), key);
    }

    private static Object optValue(Object data, String key) {
        if (!(data instanceof JSONObject)) {
            return null;
        }
        Object value = ((JSONObject) data).opt(key);
        return value == JSONObject.NULL ? null : value;
    }

    /** Colours the selection dividers of a NumberPicker. */
    public static void setNumberPickerDividerColor(NumberPicker picker, int color) {
        try {
            java.lang.reflect.Field divider = NumberPicker.class.getDeclaredField("mSelectionDivider");
            divider.setAccessible(true);
            divider.set(picker, new ColorDrawable(color));
            picker.invalidate();
        } catch (ReflectiveOperationException | RuntimeException e) {
            Logger.TDLogE(Misc.class, e.getMessage());
        }
    }

    /** The number in the text, or 0 when there is none. */
    public static int parseInt(String text) {
        if (text == null) {
            return 0;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** True: this code is the members SDK, not the full app. */
    public static boolean isSdk() {
        return true;
    }

    /** Whether the host app is a Gardafen app (its package is under com.gardafen). */
    public static boolean isGardafen(Context context) {
        return context != null && context.getPackageName() != null
                && context.getPackageName().startsWith("com.gardafen");
    }

    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The text without the asterisks (and spaces) that mark a required field at its end. */
    public static String trimAsteriskFromStringEnd(String text) {
        if (text == null) {
            return "";
        }
        int end = text.length();
        while (end > 0 && (text.charAt(end - 1) == '*' || Character.isWhitespace(text.charAt(end - 1)))) {
            end--;
        }
        return text.substring(0, end);
    }

    /**
     * The file path of the content an intent returned: the path of a file uri, or the file a
     * content uri stands for when the provider tells it; null otherwise.
     */
    public static String getFilePathFromIntentData(Context context, Intent data) {
        if (data.getData() == null) {
            return null;
        }
        Uri uri = data.getData();
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (index >= 0) {
                        return cursor.getString(index);
                    }
                }
            } catch (RuntimeException e) {
                Logger.TDLogE(Misc.class, e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * Turns the date picker's text ("Today, 9:20 AM", "Tomorrow, 13:40") into the backend format
     * (UTC), reading the time in the given zone. "As soon as possible" is kept as it is; text that
     * is not a complete date gives null.
     */
    public static String rawFormatFromReadableFormat(String text, String timeZone, boolean is24HoursFormat) {
        if (text == null) {
            return null;
        }
        if (text.trim().equals("As soon as possible")) {
            return text.trim();
        }
        Matcher matcher = READABLE_DATE.matcher(text);
        if (!matcher.matches()) {
            return null;
        }
        DateTimeZone zone;
        try {
            zone = DateTimeZone.forID(timeZone);
        } catch (IllegalArgumentException e) {
            zone = DateTimeZone.getDefault();
        }
        DateTime day = new DateTime(zone).withTimeAtStartOfDay();
        String dayText = matcher.group(1).trim();
        if (dayText.equalsIgnoreCase("Tomorrow")) {
            day = day.plusDays(1);
        } else if (!dayText.equalsIgnoreCase("Today")) {
            return null;
        }
        int hour = Integer.parseInt(matcher.group(2));
        int minute = Integer.parseInt(matcher.group(3));
        String amPm = matcher.group(4);
        if (!is24HoursFormat || amPm != null) {
            if (amPm == null || hour < 1 || hour > 12) {
                return null;
            }
            hour = hour % 12;
            if (amPm.equalsIgnoreCase("PM")) {
                hour += 12;
            }
        } else if (hour == 24) {
            hour = 0;
        }
        if (hour > 23 || minute > 59) {
            return null;
        }
        DateTime dateTime = day.withHourOfDay(hour).withMinuteOfHour(minute);
        return rawFormatter().print(dateTime.withZone(DateTimeZone.UTC));
    }

    /** Parses a date in the backend format (UTC); throws on other text. */
    public static DateTime dateFromRawFormat(String raw) {
        return rawFormatter().parseDateTime(raw);
    }

    private static DateTimeFormatter rawFormatter() {
        return DateTimeFormat.forPattern(RAW_DATE_FORMAT).withZoneUTC().withLocale(Locale.US);
    }

    /** Size "{width,height}" (dp) as a Rect from 0,0; null for other text. */
    public static Rect parseImageSize(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = IMAGE_SIZE.matcher(text);
        if (!matcher.matches()) {
            return null;
        }
        return new Rect(0, 0, Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)));
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** The drawable resource with this name, or 0 when there is none. */
    public static int getImageResourceId(Context context, String name) {
        if (name == null || name.isEmpty()) {
            return 0;
        }
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static boolean doesHavePubNub() {
        return hasClass("com.pubnub.api.PubNub");
    }

    public static boolean doesHaveGoogleMaps() {
        return hasClass("com.google.android.gms.maps.MapView");
    }

    /** Whether the app's manifest names a Google geo API key. */
    public static boolean doesHaveGeoApiKey(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData == null) {
                return false;
            }
            String key = info.metaData.getString("com.google.android.geo.API_KEY");
            return key != null && !key.isEmpty();
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static boolean hasClass(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** How many times part occurs in text (not overlapping). */
    public static int countStringMatches(String text, String part) {
        if (text == null) {
            return 0;
        }
        int count = 0;
        int index = text.indexOf(part);
        while (index >= 0) {
            count++;
            index = text.indexOf(part, index + part.length());
        }
        return count;
    }

    /** Puts every entry of the JSON object into the map (JSON null as null). */
    public static void addEntriesFromJson(HashMap<String, Object> map, JSONObject json) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            map.put(key, value == JSONObject.NULL ? null : value);
        }
    }
}
