package com.dalvinex.companion;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as Android does (MainActivity) and calls its plugins as the web layer does: a
 *  JSON message posted to Capacitor's MessageHandler, the answers read back from the WebView. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;
    private final List<JSONObject> answers = new ArrayList<>();
    private String lastScript;
    private int ids;
    String plugin = "KokoroDevice";

    void start() { start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)); }

    void start(Intent intent) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
    }

    @After
    public void destroy() {
        if (controller != null) controller.pause().stop().destroy();
    }

    interface Answer { Object to(Object[] args) throws Exception; }

    /** A system service that this host leaves silent, answering the named method as Android does. */
    static <T> T system(Class<T> type, String method, Answer answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, m, args) ->
                m.getName().equals(method) ? answer.to(args) : m.getReturnType() == boolean.class ? false : null));
    }

    /** Posts a call to the test's plugin and returns its callback id. */
    String post(String method, String options) throws Exception {
        String id = "cb" + ++ids;
        JSONObject message = new JSONObject().put("callbackId", id).put("pluginId", plugin)
                .put("methodName", method).put("options", new JSONObject(options));
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return id;
    }

    /** Calls a method and waits for its answer: {success, data} or {success:false, error}. */
    JSONObject call(String method, String options) throws Exception {
        return answer(post(method, options));
    }

    /** The data a call resolves with. */
    JSONObject data(String method, String options) throws Exception {
        JSONObject a = call(method, options);
        assertTrue(a.toString(), a.getBoolean("success"));
        return a.optJSONObject("data");
    }

    /** The message a call rejects with. */
    String error(String method, String options) throws Exception {
        JSONObject a = call(method, options);
        assertFalse(a.toString(), a.getBoolean("success"));
        return a.getJSONObject("error").getString("message");
    }

    /** Adds a listener as the web layer's addListener does; events come back under its id. */
    String listen(String event) throws Exception {
        String id = post("addListener", "{\"eventName\":\"" + event + "\"}");
        settle();
        return id;
    }

    /** The next answer sent back under this callback id, waiting up to 20 s for it. */
    JSONObject answer(String id) throws Exception {
        long until = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < until) {
            settle();
            for (JSONObject a : answers) {
                if (a.getString("callbackId").equals(id)) {
                    answers.remove(a);
                    return a;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer for " + id);
    }

    /** The data of the next event under this listener id whose field has the value. */
    JSONObject event(String id, String field, String value) throws Exception {
        while (true) {
            JSONObject data = answer(id).getJSONObject("data");
            if (value.equals(data.optString(field))) return data;
        }
    }

    /** Lets the plugin thread finish what it was handed, then runs the main thread's tasks one at a
     *  time, keeping every script the WebView was given (and one a controller ran meanwhile). */
    void settle() throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        activity.getBridge().execute(latch::countDown);
        latch.await(10, TimeUnit.SECONDS);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        keepScript();
        while (!looper.isIdle()) {
            looper.runOneTask();
            keepScript();
        }
    }

    private void keepScript() throws Exception {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        if (script != null && script != lastScript) {
            lastScript = script;
            answers.add(new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'))));
        }
    }
}
