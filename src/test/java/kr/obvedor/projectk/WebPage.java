/*
 * Stands in for the page side of a Capacitor call. post builds the message JSON with a fresh
 * callback id and hands it to the androidBridge interface. answer polls the WebView shadow's last
 * evaluated script for the fromNative call with that id. call joins the two, while post alone
 * keeps a call pending so its answer can be read later.
 */
package kr.obvedor.projectk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * The web layer's side of Capacitor's bridge: posts the page's messages to androidBridge and reads
 * the answers that the bridge evaluates in the app's WebView.
 */
final class WebPage {
    /**
     * Prefix of the script the bridge evaluates to deliver a result; the text between it and the
     * closing parenthesis is the answer JSON.
     */
    private static final String ANSWER = "window.Capacitor.fromNative(";
    final ShadowWebView webView;
    private int lastCallbackId;

    WebPage(MainActivity activity) {
        webView = shadowOf(activity.getBridge().getWebView());
    }

    String post(String pluginId, String methodName, JSONObject options) throws Exception {
        // Ids count up from 1 separately in each WebPage instance.
        String callbackId = String.valueOf(++lastCallbackId);
        ((MessageHandler) webView.getJavascriptInterface("androidBridge"))
                .postMessage(
                        new JSONObject()
                                .put("type", "message")
                                .put("callbackId", callbackId)
                                .put("pluginId", pluginId)
                                .put("methodName", methodName)
                                .put("options", options)
                                .toString());
        return callbackId;
    }

    JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        return answer(post(pluginId, methodName, options));
    }

    JSONObject answer(String callbackId) throws Exception {
        // Up to 500 rounds of idling plus a 10 ms sleep, about five seconds. Each round sees only
        // the most recent script, so the answer must still be the last script evaluated when this
        // polls.
        for (int tries = 0; tries < 500; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = webView.getLastEvaluatedJavascript();
            if (script != null && script.startsWith(ANSWER)) {
                JSONObject answer =
                        new JSONObject(script.substring(ANSWER.length(), script.length() - 1));
                if (callbackId.equals(answer.getString("callbackId"))) return answer;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("The bridge did not answer call " + callbackId);
    }
}
