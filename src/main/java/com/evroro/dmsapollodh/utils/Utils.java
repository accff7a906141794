/*
 * Static helpers shared across the app, grouped by concern. The date helpers each build a fresh
 * SimpleDateFormat in Locale.US, so digits and weekday names stay the same whatever the device
 * language. The device helpers read system services and settings directly on each call. The file
 * helpers look photos and database copies up in MediaStore, keeping the same folder names as
 * ImageUtils. The configuration helpers read the Configuration table on every call, with missing
 * or unreadable values treated as off, 0 or "".
 */
package com.evroro.dmsapollodh.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import com.evroro.dmsapollodh.database.Database;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/**
 * Shared helpers: dates in the forms the database and the server use, device state (network,
 * GPS, battery, automatic time), the settings the server sends (table Configuration) and a few
 * formatters.
 */
public class Utils {

    /** Free space below which no photo is taken (10 MB). */
    private static final long MIN_FREE_SPACE = 10L * 1024 * 1024;

    /** Folder of the database copies in Documents, as LoginPageActivity.export writes them. */
    private static final String DOCUMENT_FOLDER = Environment.DIRECTORY_DOCUMENTS + "/ApolloDMSDH/Database/";

    /**
     * Created on first use and then shared by every caller.
     */
    private static Gson gson;

    private Utils() {
    }

    public static Gson getGsonParser() {
        if (gson == null) {
            gson = new GsonBuilder().create();
        }
        return gson;
    }

    // ----- dates -----

    private static String format(String pattern, Date date) {
        // A new formatter per call, because SimpleDateFormat is not thread-safe; Locale.US keeps
        // ASCII digits and English names.
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /** Today as yyyy-MM-dd, the form SQL compares with strftime('%Y-%m-%d', ...). */
    public static String getCurrentDay() {
        return format("yyyy-MM-dd", new Date());
    }

    /** Today as the user reads it, dd/MM/yyyy. */
    public static String getCurrentDayVN() {
        return format("dd/MM/yyyy", new Date());
    }

    /** Now as yyyy-MM-dd HH:mm:ss, the date-time stored in the tables and sent to the server. */
    public static String getDay() {
        return format("yyyy-MM-dd HH:mm:ss", new Date());
    }

    /** Now as yyyy-MM-dd'T'HH:mm:ss, the form convertStringToDate reads (check-in time). */
    public static String getDay1() {
        return format("yyyy-MM-dd'T'HH:mm:ss", new Date());
    }

    /** The time of day, HH:mm:ss. */
    public static String getHour() {
        return format("HH:mm:ss", new Date());
    }

    /**
     * Today's weekday as the OM_Frequency day columns name it: Mon, Tue, Wed, Thu, Fri, Sat, Sun.
     */
    public static String getMon() {
        // In Locale.US, "EEE" always gives the three-letter English names, whatever the device
        // language.
        return format("EEE", new Date());
    }

    /** The number of a visit session: the moment it starts, yyyyMMddHHmmss. */
    public static String getDayNBR() {
        return format("yyyyMMddHHmmss", new Date());
    }

    /** The suffix of a photo file name, yyyyMMdd_HHmmss. */
    public static String convertDateString(Date date) {
        return format("yyyyMMdd_HHmmss", date);
    }

    /** Reads a date-time written as yyyy-MM-dd'T'HH:mm:ss (see getDay1). */
    public static Date convertStringToDate(String date) throws ParseException {
        // The whole pattern must match at the start of the string, so getDay's form with a space
        // in place of the 'T' throws ParseException.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(date);
    }

    // ----- numbers -----

    /** Distance in metres between two points. */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        float[] results = new float[1];
        // distanceBetween writes the ellipsoid distance in metres into results[0].
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        return results[0];
    }

    public static double roundTo(double value, int places) {
        // valueOf goes through the double's shortest decimal string, so 2.675 rounds to 2.68
        // rather than the 2.67 its binary value would give; the result is a double again.
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    /** An amount with thousands separators and no decimals, e.g. 1,250,000. */
    public static String currencyToString(double value) {
        // DecimalFormat rounds half-even by default, so 2.5 gives "2" and 3.5 gives "4"; the
        // Locale.US symbols always use commas for thousands.
        return new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    // ----- device -----

    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e, "getVersion");
            // An unknown package gives "" instead of failing.
            return "";
        }
    }

    /** True when the device takes its time from the network, so visit times can be trusted. */
    public static boolean isTimeAutomatic(Context context) {
        // A missing setting counts as 0, that is, as manual time.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
    }

    public static boolean checkNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Without a ConnectivityManager or an active network, the result is false.
        return info != null && info.isConnected();
    }

    /** The kind of connection, stored with each GPS and visit row: Wifi, Mobile or None. */
    public static String checkNetworkStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "None";
        }
        // Any connected type other than Wifi, such as Ethernet, is reported as Mobile.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "Wifi" : "Mobile";
    }

    public static int getBatteryPercentage(Context context) {
        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        // Without a BatteryManager the level is reported as 0.
        return bm == null ? 0 : bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    /** True when the GPS provider is on. */
    public static boolean onOffGps(Activity activity) {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider counts, so location from the network alone is reported as off.
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /** Tells the user that GPS is off and offers the location settings. */
    public static void showDialogErrorGPS(Activity activity) {
        // Shown on the given activity. "Mở cài đặt" opens the system location settings, and "Đóng"
        // cancels the dialog.
        new AlertDialog.Builder(activity)
                .setTitle("Không thể xác định vị trí hiện tại của bạn")
                .setMessage("Vui lòng bật GPS để tiếp tục làm việc")
                .setPositiveButton("Mở cài đặt", (dialog, which) ->
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton("Đóng", (dialog, which) -> dialog.cancel())
                .show();
    }

    public static boolean IsThereStorageSpace() {
        // Checks the usable space on primary shared storage and needs strictly more than
        // MIN_FREE_SPACE.
        return Environment.getExternalStorageDirectory().getUsableSpace() > MIN_FREE_SPACE;
    }

    public static ProgressDialog generateprogressDialog(Context context, boolean cancelable, String message) {
        // The dialog is returned unshown; the caller calls show and dismiss.
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelable);
        return progressDialog;
    }

    public static ProgressDialog generateProgressDialog(Context context, boolean cancelable) {
        // Uses the fixed loading text "Đang tải".
        return generateprogressDialog(context, cancelable, "Đang tải");
    }

    // ----- files -----

    /** The folder of the visit photos, as the media store names it (see ImageUtils). */
    public static String getFolderImages() {
        return ImageUtils.getFolderImages(true);
    }

    public static String getAddressString(Context context, double lat, double lng) {
        return ImageUtils.getAddressString(context, lat, lng);
    }

    /** True when the photo is still on the device (in the media store from Android 10). */
    public static boolean isFilePresent(String imagePath, String imageName, Context context) {
        // Before Android 10 only imagePath is checked; from Android 10 only imageName is checked,
        // inside the photo folder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return new File(imagePath).exists();
        }
        try (Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DISPLAY_NAME + " = ? AND " + MediaStore.Images.Media.RELATIVE_PATH + " LIKE ?",
                new String[]{imageName, "%" + getFolderImages() + "/%"}, null)) {
            return cursor != null && cursor.getCount() > 0;
        }
    }

    /** The media store Uri of a database copy in Documents/ApolloDMSDH/Database, or null. */
    public static Uri getUriFromDocument(String fileName, Context context) {
        // The whole external volume is searched, with RELATIVE_PATH compared exactly, trailing
        // slash included; only the first match is returned.
        Uri collection = MediaStore.Files.getContentUri("external");
        try (Cursor cursor = context.getContentResolver().query(collection,
                new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DISPLAY_NAME + " = ? AND " + MediaStore.MediaColumns.RELATIVE_PATH + " = ?",
                new String[]{fileName, DOCUMENT_FOLDER}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return ContentUris.withAppendedId(collection, cursor.getLong(0));
            }
        }
        return null;
    }

    // ----- settings sent by the server (table Configuration, Code -> Value) -----

    private static String getConfiguration(Context context, String code) {
        // The database is opened by name on every call, so each setting read is a fresh query.
        SQLiteDatabase database = Database.initDatabase(context, "dmsapollo.db");
        try (Cursor cursor = database.rawQuery("SELECT Value FROM Configuration WHERE Code = ?", new String[]{code})) {
            // A missing row or a null Value gives ""; values are trimmed before use.
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0).trim();
            }
        }
        return "";
    }

    private static boolean isConfigurationOn(Context context, String code) {
        String value = getConfiguration(context, code);
        // Only "true" in any case, or "1", turns a setting on; "", "yes", "0" and everything else
        // mean off.
        return value.equalsIgnoreCase("true") || value.equals("1");
    }

    /** Minimum stay at a customer before check-out, in seconds; 0 means none. */
    public static int getCheckoutTime(Activity activity) {
        try {
            // The value is already trimmed; "" or a non-number falls to 0 through
            // NumberFormatException.
            return Integer.parseInt(getConfiguration(activity, "CheckoutTime"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Latest check-in time of the day as 1900-01-01THH:mm:ss (the form SettingsMy.checkTimeCheckin
     * compares); "" means no limit.
     */
    public static String getCheckinTime(Activity activity) {
        String time = getConfiguration(activity, "CheckinTime");
        // A bare time gets the date prefix, e.g. "08:30:00" becomes "1900-01-01T08:30:00"; a value
        // that already contains "T", or "", is returned as is.
        return time.isEmpty() || time.contains("T") ? time : "1900-01-01T" + time;
    }

    /** Whether new customers of the salesman's site are listed for orders. */
    public static boolean IsAllowNewCustOrder(Activity activity) {
        return isConfigurationOn(activity, "AllowNewCustOrder");
    }

    /** Whether shop photos may be skipped for customers of another type than getMon(). */
    public static boolean isTakePhotoOffline(Activity activity) {
        return isConfigurationOn(activity, "TakePhotoOffline");
    }

    /** Whether check-in and check-out are sent to the server at once. */
    public static boolean isSyncCheckin(Activity activity) {
        return isConfigurationOn(activity, "SyncCheckin");
    }
}
