/*
 * Sends a Volley request with a string body and turns the answer's bytes into an object of a given
 * class with the app's Gson parser. Volley calls getHeaders, getBodyContentType and getBody while
 * it builds the HTTP call. It then calls parseNetworkResponse on a worker thread, and
 * deliverResponse on the main thread with the parsed object. The body is always encoded as UTF-8,
 * and the formBody flag only picks the Content-Type that goes with it.
 */
package com.evroro.dmsapollodh.api;

import androidx.fragment.app.FragmentManager;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.evroro.dmsapollodh.utils.Utils;
import com.google.gson.JsonSyntaxException;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A request whose JSON answer Gson maps to {@code clazz}. The body is JSON, or a form
 * (application/x-www-form-urlencoded) when {@code formBody} is true, as the token call sends it.
 * The user's bearer token goes along when one is given.
 */
public class GsonRequest<T> extends Request<T> {

    private static final String CONTENT_JSON = "application/json; charset=utf-8";
    private static final String CONTENT_FORM = "application/x-www-form-urlencoded; charset=utf-8";

    /**
     * Sent as given: the caller must already have written it as JSON, or as URL-encoded form text
     * when formBody is true.
     */
    private final String requestBody;
    private final Class<T> clazz;
    private final Response.Listener<T> listener;
    /**
     * Null or empty means no Authorization header is sent.
     */
    private final String accessToken;
    private final boolean formBody;

    public GsonRequest(int method, String url, String requestBody, Class<T> clazz, Response.Listener<T> listener,
                       Response.ErrorListener errorListener, FragmentManager fragmentManager, String accessToken,
                       boolean formBody) {
        super(method, url, errorListener);
        this.requestBody = requestBody;
        this.clazz = clazz;
        this.listener = listener;
        this.accessToken = accessToken;
        this.formBody = formBody;
    }

    public GsonRequest(int method, String url, String requestBody, Class<T> clazz, Response.Listener<T> listener,
                       Response.ErrorListener errorListener, FragmentManager fragmentManager, String accessToken) {
        // formBody is false here, so the body goes out as application/json.
        this(method, url, requestBody, clazz, listener, errorListener, fragmentManager, accessToken, false);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        // For a token "abc" the header value is "Bearer abc".
        if (accessToken != null && !accessToken.isEmpty()) {
            headers.put("Authorization", "Bearer " + accessToken);
        }
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return formBody ? CONTENT_FORM : CONTENT_JSON;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // A null body sends no bytes, which suits GET. The Charset overload of getBytes cannot
        // throw, unlike the one taking a charset name.
        return requestBody == null ? null : requestBody.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header and falls back to UTF-8 when the
            // header names none. For example, a plain "application/json" is decoded as UTF-8.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            // Parsing the cache headers lets Volley's cache honour the server's Cache-Control and
            // Expires headers for this answer.
            return Response.success(Utils.getGsonParser().fromJson(json, clazz),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (java.io.UnsupportedEncodingException | JsonSyntaxException e) {
            // Undecodable bytes or malformed JSON become a ParseError, which Volley passes to the
            // error listener instead of the success listener.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // Runs on the main thread with the object parsed above; the listener must not be null.
        listener.onResponse(response);
    }
}
