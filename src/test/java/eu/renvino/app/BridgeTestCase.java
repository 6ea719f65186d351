/*
 * Base for Robolectric tests that drive the Capacitor bridge as the WebView does. launch builds
 * MainActivity before each test; post hands a JSON message to the androidBridge interface; settle
 * waits for the plugin thread, then drains the main looper, adding each fromNative call to sent.
 * call, listen, events and sentTo read replies from sent by callback id, so any check must come
 * after a settle.
 */
package eu.renvino.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Launches MainActivity and talks to its bridge the way the web side does. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestCase {

    protected ActivityController<MainActivity> controller;
    protected Bridge bridge;
    /** Every message the bridge sent to the WebView, in order. */
    protected final List<JSONObject> sent = new ArrayList<>();
    /**
     * Ids run "1", "2" and on, and are never reset, so they stay unique within a test even after a
     * second launch.
     */
    private int nextCallbackId;

    @Before
    public void launch() throws Exception {
        // The shadow is given a current WebView package before the activity is built.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup runs the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = controller.get().getBridge();
        settle();
    }

    /** Posts a call as the web side does and returns its callback id. */
    protected String post(String pluginId, String methodName, String options) throws Exception {
        // Pre-increment makes the first id "1".
        String callbackId = String.valueOf(++nextCallbackId);
        JSONObject message = new JSONObject()
            .put("type", "message")
            .put("callbackId", callbackId)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", new JSONObject(options));
        // Fetches the object the bridge registered on the WebView under "androidBridge", the entry
        // point for web-side calls.
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage(message.toString());
        // Settling here means the reply is already in sent when post returns.
        settle();
        return callbackId;
    }

    /** Calls a plugin method and returns the bridge's answer to it. */
    protected JSONObject call(String pluginId, String methodName, String options) throws Exception {
        List<JSONObject> answers = sentTo(post(pluginId, methodName, options));
        // The last reply for the id is taken; with no reply at all this throws and fails the test.
        return answers.get(answers.size() - 1);
    }

    protected String listen(String pluginId, String eventName) throws Exception {
        // The callback id of addListener also tags every event sent to that listener.
        return post(pluginId, "addListener", "{\"eventName\":\"" + eventName + "\"}");
    }

    /** The data of each event delivered to a listener. */
    protected List<JSONObject> events(String listenerId) throws JSONException {
        List<JSONObject> data = new ArrayList<>();
        // Throws if a message has no data object.
        for (JSONObject answer : sentTo(listenerId)) data.add(answer.getJSONObject("data"));
        return data;
    }

    protected List<JSONObject> sentTo(String callbackId) {
        List<JSONObject> answers = new ArrayList<>();
        for (JSONObject message : sent) {
            if (callbackId.equals(message.optString("callbackId"))) answers.add(message);
        }
        return answers;
    }

    /** Lets the plugin thread and the main looper finish, recording what reaches the WebView. */
    protected void settle() throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        // A task queued behind earlier plugin work runs only after it, so the latch opens once
        // that work is done.
        bridge.execute(latch::countDown);
        if (!latch.await(10, TimeUnit.SECONDS)) throw new AssertionError("plugin thread stuck");
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        ShadowWebView webView = shadowOf((WebView) bridge.getWebView());
        // Reference comparison counts each newly evaluated script string even if its text equals
        // the previous one.
        String last = webView.getLastEvaluatedJavascript();
        // Tasks run one at a time because only the last evaluated script is kept; running them
        // together would lose all but one message.
        while (!looper.isIdle()) {
            looper.runOneTask();
            String js = webView.getLastEvaluatedJavascript();
            if (js != last && js.startsWith("window.Capacitor.fromNative(")) {
                // "window.Capacitor.fromNative({...})" is cut down to "{...}" and parsed.
                sent.add(new JSONObject(js.substring("window.Capacitor.fromNative(".length(), js.length() - 1)));
            }
            last = js;
        }
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
