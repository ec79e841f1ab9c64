/*
 * Runs MainActivity and plays the web page's role. Each call posts a plugin message as JSON to the
 * bridge's JavaScript interface and reads the reply from the script the bridge evaluates back.
 * Callback ids count up per instance from 1, and a call blocks until the reply with its own id
 * arrives or ten seconds pass.
 */
package com.wellarex.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Launches MainActivity and calls its plugins as the web side does, through the bridge's message handler. */
final class WebSide {
    private static final String ANSWER = "window.Capacitor.fromNative(";

    /**
     * setup() takes the activity through create, start and resume, so the bridge and its WebView
     * exist before any call.
     */
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    private int lastCallbackId;

    /** Posts one message and waits, idling the main looper, for its answer: {"success":…,"data"|"error":…}. */
    JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        String callbackId = String.valueOf(++lastCallbackId);
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        MessageHandler handler = (MessageHandler) webView.getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject().put("type", "message").put("callbackId", callbackId)
                .put("pluginId", pluginId).put("methodName", methodName).put("options", options).toString());
        // Each pass idles the main looper so posted plugin work runs, then sleeps five
        // milliseconds so work on other threads can move on.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only the latest evaluated script is checked, so a reply overwritten within one pass
            // is missed.
            String script = webView.getLastEvaluatedJavascript();
            if (script != null && script.startsWith(ANSWER)) {
                // Cuts the prefix and the closing parenthesis, leaving the JSON answer.
                JSONObject answer = new JSONObject(script.substring(ANSWER.length(), script.length() - 1));
                if (callbackId.equals(answer.getString("callbackId"))) return answer;
            }
        }
        throw new AssertionError("no answer from " + pluginId + "." + methodName);
    }

    JSONObject call(String pluginId, String methodName) throws Exception {
        return call(pluginId, methodName, new JSONObject());
    }
}
