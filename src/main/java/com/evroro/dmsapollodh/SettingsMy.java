/*
 * Keeps the app's session state in static fields and persists part of it in a private
 * SharedPreferences file. Saved data and the active user are held as Gson JSON strings, read
 * lazily once and then served from the in-memory copy until a setter replaces it; simple string
 * and int values go straight through putParam and the get helpers. getSettings must succeed before
 * any persisted read or write, so MyApplication has to be initialised first. Two helpers compare
 * stored or given timestamps with the current time for check-in and check-out rules.
 */
package com.evroro.dmsapollodh;

import android.content.Context;
import android.content.SharedPreferences;

import com.evroro.dmsapollodh.entities.Customer;
import com.evroro.dmsapollodh.entities.SaveData;
import com.evroro.dmsapollodh.entities.User;
import com.evroro.dmsapollodh.utils.Utils;

import java.util.Date;

import timber.log.Timber;

public class SettingsMy {

    /**
     * In-memory cache of the persisted save data; once filled, getSaveData never rereads
     * preferences.
     */
    private static SaveData saveData;
    /**
     * Held only in memory, so it is lost when the process restarts.
     */
    public static Customer customer;
    private static final String TAG = SettingsMy.class.getSimpleName();
    /**
     * Cache behind getActiveUser; assigning it directly skips persistence.
     */
    public static User activeUser;
    /**
     * Created on the first getSettings call and reused afterwards.
     */
    private static SharedPreferences sharedPref;
    public static int position;
    /**
     * Not persisted, so it returns to 0 on every process start.
     */
    public static int isFirst = 0;

    /**
     * Preference keys under which the two JSON objects and the two plain strings are stored.
     */
    public static final String PREF_SAVE_DATA = "save_data";
    public static final String PREF_ACTIVE_USER = "pref_active_user";
    public static final String PREF_USER_EMAIL = "pref_user_email";
    public static final String PREF_USER_UIID = "pref_user_uiid";

    public static final String REGISTRATION_COMPLETE =  "registrationComplete";
    /**
     * Used as preference keys by the token and user-code getters and setters below.
     */
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String SENT_USER_CODE_TO_SERVER = "sentUserCodeToServer";
    public static final String SEND_NOTI = "send_noti";


    public static int getIsFirst() {
        return isFirst;
    }

    public static void setIsFirst(int isFirst) {
        SettingsMy.isFirst = isFirst;
    }

    private SettingsMy() {
        // to prevent instantiation
    }

    public static Customer getCustomer() {
        return customer;
    }

    public static void setCustomer(Customer customer) {
        SettingsMy.customer = customer;
    }

    /**
     * In-memory only; the empty string is the value until a setter runs.
     */
    public static String day_nbrsession = "";

    public static String getDay_nbrsession() {
        return day_nbrsession;
    }

    public static void setDay_nbrsession(String day_nbrsession) {
        SettingsMy.day_nbrsession = day_nbrsession;
    }

    /**
     * Memory first, preferences second: the first call parses the stored JSON and caches it, so
     * later calls skip both preferences and Gson.
     */
    public static SaveData getSaveData() {
        /*Returns saved data*/

        /*If saveData member is available, returned from memory*/
        if(saveData != null) {
            return saveData;
        }

        /*If saveData is NOT available, query preferences*/
        String jsonData = getSettings().getString(PREF_SAVE_DATA,"");

        /*If preference is empty, return null*/
        if(jsonData.isEmpty() || "null".equals(jsonData)){
            // The "null" check matters because clearing the data stores Gson's JSON for null,
            // which is the text "null", not an empty string.
            Timber.d("%s - Returned null", TAG);
            return null;
        }

        /*Deserializes and return saved data*/
        saveData = Utils.getGsonParser().fromJson(jsonData, SaveData.class);
        // The parsed object is kept in the cache, so this branch runs at most once per process
        // unless the data is cleared.
        Timber.d("%s - Returned active user from memory: %s", TAG, saveData.toString());
        return saveData;
    }

    /**
     * Writes with apply(), so memory is updated at once while the disk write finishes
     * asynchronously and no success result is returned.
     */
    public static void setSaveData(SaveData data) {
        /*Update saved data*/
        if(data != null) {
            SettingsMy.saveData = data;
            String json = Utils.getGsonParser().toJson(saveData);
            SharedPreferences.Editor editor = getSettings().edit();
            editor.putString(PREF_SAVE_DATA, json);
            editor.apply();
        }

        /*Delete saved data if @param:data is null*/
        else {
            Timber.d("%s - Deleting active user", TAG);
            // Clearing stores the serialized null ("null") instead of removing the key;
            // getSaveData treats that text as absent.
            SettingsMy.saveData = data;
            String json = Utils.getGsonParser().toJson(saveData);
            SharedPreferences.Editor editor = getSettings().edit();
            editor.putString(PREF_SAVE_DATA, json);
            editor.apply();
        }
    }

    /**
     * Returns "" if no UIID was ever saved.
     */
    public static String getUserUIID() {
        String uiid = getSettings().getString(PREF_USER_UIID,"");
        Timber.d("%s - Obtained user email: %s", TAG, uiid);
        return uiid;
    }

    /**
     * Stored through putParam, which commits synchronously.
     */
    public static void saveUserUIID(String key) {
        putParam(PREF_USER_UIID, key);
    }


    /**
     * Same cache-then-preferences pattern as getSaveData, using the PREF_ACTIVE_USER key.
     */
    public static User getActiveUser() {
        /*Returns active user*/

        /*If activeUser member is available, returned from memory*/
        if(activeUser != null) {
            Timber.d("%s - Returned active user", TAG);
            return activeUser;
        }

        /*If activeUser is NOT available, query preferences*/
        String jsonUser = getSettings().getString(PREF_ACTIVE_USER,"");

        /*If preference is empty, return null*/
        if(jsonUser.isEmpty() || "null".equals(jsonUser)){
            Timber.d("%s - Returned null", TAG);
            return null;
        }

        /*Deserializes and return user*/
        activeUser = Utils.getGsonParser().fromJson(jsonUser, User.class);
        Timber.d("%s - Returned active user from memory: %s", TAG, activeUser.toString());
        return activeUser;
    }

    public static void setActiveUser(User user, String password) {
        /*Update active user*/
        if(user != null) {
            SettingsMy.activeUser = user;
            // The password is set on the passed user before serialization, so the stored JSON
            // includes it and later reads return it.
            user.setPassword(password);
            String json = Utils.getGsonParser().toJson(activeUser);
            SharedPreferences.Editor editor = getSettings().edit();
            editor.putString(PREF_ACTIVE_USER, json);
            editor.apply();
        }

        /*Delete active user if @param:user is null*/
        else {
            Timber.d("%s - Deleting active user", TAG);
            // Passing null clears the cache and stores "null", which getActiveUser reads back as
            // no user.
            SettingsMy.activeUser = user;
            String json = Utils.getGsonParser().toJson(activeUser);
            SharedPreferences.Editor editor = getSettings().edit();
            editor.putString(PREF_ACTIVE_USER, json);
            editor.apply();
        }
    }

    /**
     * Gets previous logged user email
     * @return String with user email
     */
    public static String getUserEmailHint() {
        String email = getSettings().getString(PREF_USER_EMAIL,"");
        Timber.d("%s - Obtained user email: %s", TAG, email);
        return email;
    }

    /**
     * Saves user email in device
     * @param email string
     */
    public static void setUserEmailHint(String email) {
        Timber.d("%s - Set user email: %s", TAG, email);
        putParam(PREF_USER_EMAIL, email);
    }

    /**
     * Returns "" until setTokenSentToServer has stored a value.
     */
    public static String getTokenSentToServer() {
        String result = getSettings().getString(SENT_TOKEN_TO_SERVER,"");
        Timber.d("%s - Obtained token sent to server: %s", TAG, result);
        return result;
    }

    public static void setTokenSentToServer(String token) {
        putParam(SENT_TOKEN_TO_SERVER, token);
    }

    public static String getUserCodeSentToServer() {
        String result = getSettings().getString(SENT_USER_CODE_TO_SERVER,"");
        Timber.d("%s - Obtained code sent to server: %s", TAG, result);
        return result;
    }

    public static void setUserCodeSentToServer(String code) {
        putParam(SENT_USER_CODE_TO_SERVER, code);
    }


    /**
     * Uses a preferences file named after MyApplication.PACKAGE_NAME in private mode; throws if
     * MyApplication.getInstance() is null on the first call.
     */
    public static SharedPreferences getSettings() {
        if(sharedPref == null) {
            MyApplication app = MyApplication.getInstance();
            sharedPref = app.getSharedPreferences(MyApplication.PACKAGE_NAME, Context.MODE_PRIVATE);
        }

        return sharedPref;
    }

    /**
     * commit() writes synchronously and returns whether the write succeeded, unlike the apply()
     * used for the JSON objects.
     */
    public static boolean putParam(String key, String value){
        SharedPreferences.Editor editor = getSettings().edit();
        editor.putString(key, value);
        return editor.commit();
    }
    public static boolean putParamInt(String key, int value){
        SharedPreferences.Editor editor = getSettings().edit();
        editor.putInt(key, value);
        return editor.commit();
    }

    /**
     * Returns 0 both for a stored zero and for a missing key, so callers cannot tell them apart.
     */
    public static int getParam(String key){
        SharedPreferences prefs = getSettings();
        return prefs.getInt(key, 0);
    }
    /**
     * Missing keys yield "", never null.
     */
    public static String getStringParam(String key){
        SharedPreferences prefs = getSettings();
        return prefs.getString(key, "");
    }




    /**
     * Returns the seconds elapsed since the stored check-in minus timeCheckout, so a positive
     * result means more than timeCheckout seconds have passed. Example: check-in 10:00:00, now
     * 10:05:00 gives 300000 ms, 300 s, and with timeCheckout 120 returns 180. Parse failures
     * propagate as exceptions.
     */
    public static long checkTimeCheckout(int timeCheckout) throws Exception {
        // The stored value uses a space between date and time; replacing it with "T" gives the
        // form convertStringToDate is also given elsewhere in this class.
        String checkinTime = SettingsMy.getStringParam("CheckinTime").replace(" ","T");
        Date dateTime =Utils.convertStringToDate(checkinTime);
        Date now = Utils.convertStringToDate(Utils.getDay1());
        long difference = now.getTime() - dateTime.getTime();
        // Integer division truncates toward zero, so sub-second remainders are dropped.
        long seconds = (difference / 1000);
        return seconds - timeCheckout;
    }

    /**
     * True when timeCheckin is at or after a reference built from the fixed date 1900-01-01 and
     * the time from Utils.getHour(), so timeCheckin must carry that same date for the comparison
     * to mean time of day.
     */
    public static boolean checkTimeCheckin(String timeCheckin) throws Exception {
        boolean isOK = false;
        Date dataTime = Utils.convertStringToDate(timeCheckin);
        Date defaultTime = Utils.convertStringToDate("1900-01-01T" + Utils.getHour());
        long difference =  dataTime.getTime() - defaultTime.getTime();
        long seconds = (difference / 1000);
        // Because of truncation, a time up to 999 ms earlier gives seconds 0 and still counts as
        // OK (for example -500 / 1000 is 0).
        if (seconds >= 0) {
            isOK = true;
        }
        return isOK;
    }




}
