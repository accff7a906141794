/*
 * Centralises user-facing toasts and request-error reporting. showToast maps the two message types
 * to text, falling back to a default error text. logAndShowErrorMessage logs a failed Volley
 * request, sorts it into no connection, time-out, HTTP error or other, and shows the matching text
 * through showToast as a long toast.
 */
package com.evroro.dmsapollodh.utils;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.nio.charset.StandardCharsets;

import timber.log.Timber;

/**
 * Toasts for the user. Type 1 shows the given message; type 2 is an error, shown with a default
 * text when no message is given.
 */
public class MsgUtils {

    /**
     * Type 1 shows message as given and shows nothing when it is null.
     */
    public static final int TOAST_TYPE_MESSAGE = 1;
    /**
     * Type 2 replaces a null or empty message with DEFAULT_ERROR.
     */
    public static final int TOAST_TYPE_INTERNAL_ERROR = 2;

    private static final String DEFAULT_ERROR = "Đã xảy ra lỗi. Vui lòng thử lại";
    private static final String NO_CONNECTION = "Không có kết nối internet. Vui lòng bật 5G/4G/3G/Wifi để tiếp tục";
    private static final String TIMEOUT = "Máy chủ không phản hồi. Vui lòng thử lại";

    public enum ToastLength {
        SHORT, LONG
    }

    private MsgUtils() {
    }

    public static void showToast(Context context, int type, String message, ToastLength length) {
        // Without a context nothing can be shown, so the message only goes to the log.
        if (context == null) {
            Timber.e("showToast without a context: %s", message);
            return;
        }
        String text = message;
        if (type == TOAST_TYPE_INTERNAL_ERROR && (text == null || text.isEmpty())) {
            text = DEFAULT_ERROR;
        }
        // Reached only for type 1, or any other type, with a null message; no toast is shown.
        if (text == null) {
            return;
        }
        // Any length other than LONG, including null, shows a short toast.
        Toast.makeText(context, text, length == ToastLength.LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * Logs a failed request and tells the user why it failed: no connection, a time-out, or the
     * server's answer (HTTP status and body).
     */
    public static void logAndShowErrorMessage(Context context, VolleyError error) {
        if (error == null) {
            showToast(context, TOAST_TYPE_INTERNAL_ERROR, null, ToastLength.SHORT);
            return;
        }
        Timber.e(error, "Volley request failed");
        String message;
        // The connection and time-out checks come before networkResponse, so those errors always
        // get the fixed texts even when a response is attached.
        if (error instanceof NoConnectionError) {
            message = NO_CONNECTION;
        } else if (error instanceof TimeoutError) {
            message = TIMEOUT;
        } else if (error.networkResponse != null) {
            NetworkResponse response = error.networkResponse;
            // The body is decoded as UTF-8 for the log only; the user sees just the status, e.g.
            // 500 gives "Lỗi máy chủ (500)".
            String body = response.data == null ? "" : new String(response.data, StandardCharsets.UTF_8);
            Timber.e("Status %d: %s", response.statusCode, body);
            message = "Lỗi máy chủ (" + response.statusCode + ")";
        } else {
            // getMessage may be null or empty, and showToast then shows DEFAULT_ERROR.
            message = error.getMessage();
        }
        showToast(context, TOAST_TYPE_INTERNAL_ERROR, message, ToastLength.LONG);
    }
}
