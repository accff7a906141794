/*
 * Stand-in for Firebase Installations. The real one runs only for a configured Firebase project
 * and asks Google's server for the id; neither exists here. getId() returns a Task of the real
 * play-services-tasks holding an installation id made on the device the first time and kept in
 * the app's SharedPreferences for every later call, as the real id stays the same per install.
 * Compiled with the main code; only getInstance() and getId() are called.
 */
package com.google.firebase.installations;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.evroro.dmsapollodh.MyApplication;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseInstallations {

    private static final String PREFS = "firebase_installations";
    private static final String KEY_ID = "fid";
    private static FirebaseInstallations instance;

    public static synchronized FirebaseInstallations getInstance() {
        if (instance == null) {
            instance = new FirebaseInstallations();
        }
        return instance;
    }

    public Task<String> getId() {
        SharedPreferences prefs = MyApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            // Like a real installation id: 22 characters of URL-safe Base64 from 128 random bits.
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            id = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            prefs.edit().putString(KEY_ID, id).apply();
        }
        // The Task is already complete when returned, whereas the real getId() may complete later,
        // on another thread.
        return Tasks.forResult(id);
    }
}
