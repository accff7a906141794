/*
 * Reuses Volley's JsonObjectRequest and changes only its headers. Every request asks for JSON, and
 * a bearer Authorization header is added when a token is present. Encoding the JSONObject body and
 * parsing the answer into a JSONObject stay with the parent class.
 */
package com.evroro.dmsapollodh.api;

import androidx.fragment.app.FragmentManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A request with a JSON body and a JSON object answer, sent with the user's bearer token when one
 * is given. The callers' error listeners show their own dialogs.
 */
public class JsonRequest extends JsonObjectRequest {

    private final String accessToken;

    public JsonRequest(int method, String url, JSONObject requestBody, Response.Listener<JSONObject> listener,
                       Response.ErrorListener errorListener, FragmentManager fragmentManager, String accessToken) {
        super(method, url, requestBody, listener, errorListener);
        this.accessToken = accessToken;
    }

    public JsonRequest(int method, String url, JSONObject requestBody, Response.Listener<JSONObject> listener,
                       Response.ErrorListener errorListener) {
        // Passes no token, so this form sends no Authorization header and suits calls made before
        // login.
        this(method, url, requestBody, listener, errorListener, null, null);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A fresh map replaces the parent's headers rather than adding to them, so only Accept
        // and, with a token, Authorization are sent.
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        if (accessToken != null && !accessToken.isEmpty()) {
            headers.put("Authorization", "Bearer " + accessToken);
        }
        return headers;
    }
}
