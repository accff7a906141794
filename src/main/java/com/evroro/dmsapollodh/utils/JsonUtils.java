/*
 * Builds the JSON object for the login request from the user's credentials.
 */
package com.evroro.dmsapollodh.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON bodies sent to the server.
 */
public class JsonUtils {

    private static final String TAG_USERNAME = "username";
    private static final String TAG_PASSWORD = "password";

    private JsonUtils() {
    }

    /**
     * Produces {"username": …, "password": …}. org.json's put drops a key whose value is null.
     */
    public static JSONObject createUserAuthentication(String username, String password) throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put(TAG_USERNAME, username);
        jo.put(TAG_PASSWORD, password);
        return jo;
    }
}
