/*
 * Static helpers used across the app: reading the stored user token, checking connectivity,
 * formatting dates and colors, validating phone-like strings and codes, building the Gson used for
 * JSON, and a two-step file cleanup. scheduleFileDelete and deleteScheduledFiles share one
 * string-set preference. The first records paths under the app's internal files directory. The
 * second, run later, deletes those files and keeps only the ones that could not be removed. No
 * method holds state of its own; all persisted state lives in the default SharedPreferences.
 */
package ar.com.raltarex.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import android.support.v7.recyclerview.DexApplication;
import android.support.v7.recyclerview.R;
import ar.com.raltarex.net.DateTypeAdapter;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {
    private static final String TAG = AppUtils.class.getSimpleName();

    /**
     * An optional leading plus or asterisk, then 1 to 15 digits and nothing else: "+123456789"
     * matches, while "12-34" and an empty string do not.
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile("^[+*]?[0-9]{1,15}$");

    private static final Pattern URL_PATTERN = Pattern.compile("^(http|https)://.*", Pattern.CASE_INSENSITIVE);

    /**
     * Exactly six characters: an uppercase letter, a digit, then four uppercase letters or digits,
     * so "A1B2C3" matches while "a1b2c3" and "AB1234" do not.
     */
    private static final Pattern CODE_PATTERN = Pattern.compile("^[A-Z][0-9][A-Z0-9]{4}$");

    /**
     * Returns an empty string when no token has been stored under the pref_user_token key.
     */
    public static String getUserToken(DexApplication app) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        return preferences.getString(app.getString(R.string.pref_user_token), "");
    }

    /**
     * Scans every network the ConnectivityManager reports and returns true as soon as one is
     * CONNECTED; a missing service or a null array yields false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo[] networkInfo = cm.getAllNetworkInfo();
            if (networkInfo != null) {
                for (NetworkInfo info : networkInfo) {
                    if (info.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Removes later repeats in place and keeps the first occurrence of each element; equality
     * follows the elements' equals and hashCode, and the list must support Iterator.remove.
     */
    public static void removeDuplicates(List list) {
        Set referenceSet = new HashSet();
        for (Iterator iter = list.iterator(); iter.hasNext(); ) {
            if (!referenceSet.add(iter.next())) {
                iter.remove();
            }
        }
    }

    public static long minutesToMillis(int minutes) {
        // Multiplies by 60 seconds and 1000 milliseconds, e.g. 5 minutes gives 300000.
        return minutes * 60 * 1000;
    }

    public static String formatRelativeDate(Context context, Date date) {
        Locale locale = context.getResources().getConfiguration().locale;

        // Truncates the current time to local midnight to get the start of today, then steps back
        // one day to get the start of yesterday.
        Calendar cal = Calendar.getInstance(locale);
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date today = cal.getTime();
        cal.add(Calendar.DAY_OF_MONTH, -1);
        Date yesterday = cal.getTime();

        String formatted;
        // Dates after today's midnight show only the short time, dates since yesterday's midnight
        // show the localized yesterday string, and older dates show the short date, all in the
        // device's default time zone.
        if (date.after(today)) {
            DateFormat df = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, locale);
            df.setTimeZone(TimeZone.getDefault());
            formatted = df.format(date);
        } else if (date.after(yesterday)) {
            formatted = context.getString(R.string.date_yesterday);
        } else {
            DateFormat df = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, locale);
            df.setTimeZone(TimeZone.getDefault());
            formatted = df.format(date);
        }
        return formatted;
    }

    public static void hideKeyboard(Context context, View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static int contrastingColor(int color) {
        int shade;

        // Darkness from perceived luminance; dark colors get white, bright colors get black
        double darkness = 1 - ( 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color))/255;

        // Yellow (255,255,0) has luminance 225.4 of 255 and darkness 0.11, so shade 0 gives black;
        // navy (0,0,128) has darkness about 0.94, so shade 255 gives white.
        if (darkness < 0.5) {
            shade = 0;
        } else {
            shade = 255;
        }

        return Color.rgb(shade, shade, shade);
    }

    public static int adjustAlpha(int color, float factor) {
        // Scales only the alpha channel and rounds, e.g. alpha 255 with factor 0.5 gives 128; red,
        // green and blue are kept as they are.
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    public static String ensureHttpScheme(String url) {
        if (!URL_PATTERN.matcher(url).matches()) {
            return "http://" + url;
        }
        return url;
    }

    public static int getVersionCode(Context context) {
        try {
            // Looks up the app's own package; a NameNotFoundException is rethrown unchecked, so
            // callers never handle a checked exception here.
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static Gson createGson() {
        // Returns a new Gson on every call, built from a fresh GsonBuilder that is handed the
        // LOWER_CASE_WITH_UNDERSCORES naming policy and a DateTypeAdapter for Date.class.
        return new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(Date.class, new DateTypeAdapter())
                .create();
    }

    public static void scheduleFileDelete(Context context, Uri file) {
        File internalDir = context.getFilesDir();
        // Only URIs whose string contains the internal files directory path are recorded; null,
        // empty or external URIs return without touching preferences.
        if (file == null || file.toString().isEmpty() || !file.toString().contains(internalDir.getPath())) {
            return;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String prefFilesToDelete = context.getString(R.string.pref_scheduled_delete_set);
        // Copy: the set returned by getStringSet must not be modified
        HashSet<String> filesToDelete = new HashSet<>(preferences.getStringSet(prefFilesToDelete, new HashSet<String>()));

        // The set is written back only when the path is new, so scheduling the same file twice
        // causes one write; the stored value is the URI's path component.
        if (filesToDelete.add(file.getPath())) {
            Log.d(TAG, "Adding file " + file.getPath() + " to scheduled delete list.");
            preferences.edit().putStringSet(prefFilesToDelete, filesToDelete).apply();
        }
    }

    public static void deleteScheduledFiles(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        HashSet<String> failedFiles = new HashSet<>();
        String prefFilesToDelete = context.getString(R.string.pref_scheduled_delete_set);
        // Reads the set written by scheduleFileDelete; when nothing is scheduled, the method
        // returns before logging or writing.
        Set<String> filesToDelete = preferences.getStringSet(prefFilesToDelete, new HashSet<String>());

        if (filesToDelete.isEmpty()) {
            return;
        }

        Log.d(TAG, "Attempt to delete " + filesToDelete.size() + " files.");
        for (String s : filesToDelete) {
            File file = new File(s);
            // A file that no longer exists counts as done; only files that exist and fail to
            // delete are kept.
            if (file.exists() && !file.delete()) {
                failedFiles.add(s);
            }
        }

        Log.d(TAG, (filesToDelete.size() - failedFiles.size()) + " files deleted.");
        // Replaces the stored set with the failures. For example, 3 scheduled paths with one
        // failure log "2 files deleted" and leave that one path for the next call.
        preferences.edit().putStringSet(prefFilesToDelete, failedFiles).apply();
    }

    public static boolean isNumeric(String str) {
        // Despite its name, this checks the phone pattern, so a leading plus or asterisk is
        // allowed and at most 15 digits pass.
        Matcher matcher = PHONE_PATTERN.matcher(str);
        return matcher.matches();
    }

    public static boolean isValidCode(String code) {
        Matcher matcher = CODE_PATTERN.matcher(code);
        return matcher.matches();
    }

    public static Date parseUtcDate(String str) throws ParseException {
        // A new formatter per call means no SimpleDateFormat is shared across threads; the quoted
        // Z is matched as a literal character, not parsed as a zone.
        final java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'", Locale.US);

        // Because the trailing Z is literal, this UTC zone is what makes the parsed fields read as
        // UTC; input not matching the pattern throws ParseException.
        dateFormat.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));

        return dateFormat.parse(str);
    }
}
