package io.github.meltero.realmshard.live;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import io.github.meltero.realmshard.MainActivity;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as Android does (MainActivity) and talks to it as the web code does. */
final class AppHarness {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;
    /** Every answer that reached the web side: Capacitor's fromNative(...) payloads. */
    final List<JSONObject> answers = new ArrayList<>();
    private int callbackIds;

    /** A fresh process: no LiveStore yet, or the given one, as LiveStore.get would return it. */
    static void newProcess(LiveStore store) throws Exception {
        Field instance = LiveStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, store);
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    static final LiveStore.Device DEVICE = device(true, Long.MAX_VALUE);

    static LiveStore.Device device(boolean online, long space) {
        return new LiveStore.Device() {
            public boolean online() { return online; }
            public boolean metered() { return false; }
            public long usableSpace(File dir) { return space; }
        };
    }

    /** A LiveStore as LiveStore.get builds it, with its own keys and Ed25519 switch. */
    static LiveStore store(Map<String, String> keys, boolean nativeEd25519) throws Exception {
        return store("test-shell", DEVICE, keys, nativeEd25519);
    }

    static LiveStore store(String shell, LiveStore.Device device, Map<String, String> keys, boolean nativeEd25519)
            throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String version;
        try (InputStream in = app.getAssets().open("public/version.json")) {
            version = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        LiveStore store = new LiveStore(liveRoot(), path -> app.getAssets().open("public/" + path), version,
            device, shell, LiveConfig.distributionChannel(), keys, nativeEd25519,
            new LiveDownloader(LiveConfig.baseUrls()));
        store.shellUpdater = ShellInstall.create(app);
        return store;
    }

    static File liveRoot() {
        return new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "live");
    }

    AppHarness start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        return this;
    }

    /** The app is closed and started again in a new process. */
    AppHarness restart() throws Exception {
        controller.pause().stop().destroy();
        newProcess(null);
        answers.clear();
        return start();
    }

    /** Posts a plugin call as the web code does and returns the answer's data (or the error). */
    JSONObject call(String method, JSONObject options) throws Exception {
        String id = String.valueOf(++callbackIds);
        post(id, method, options);
        return await(id, 1).get(0);
    }

    /** Registers a web-side listener; its events arrive as answers under the returned id. */
    String listen(String event) throws Exception {
        String id = "listener-" + event;
        post(id, "addListener", new JSONObject().put("eventName", event));
        return id;
    }

    private void post(String id, String method, JSONObject options) throws Exception {
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", id)
            .put("pluginId", "LiveUpdate").put("methodName", method)
            .put("options", options == null ? new JSONObject() : options);
        Object bridge = shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, message.toString());
    }

    /** Runs the main looper until {@code count} answers with this callback id have arrived. */
    List<JSONObject> await(String id, int count) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        ShadowWebView shadow = shadowOf(webView);
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject answer : answers) {
                if (id.equals(answer.getString("callbackId"))) {
                    found.add(answer.has("error") ? answer.getJSONObject("error") : answer.optJSONObject("data"));
                }
            }
            if (found.size() >= count) return found;
            if (looper.isIdle()) {
                Thread.sleep(5);
                continue;
            }
            String before = shadow.getLastEvaluatedJavascript();
            looper.runOneTask();
            String js = shadow.getLastEvaluatedJavascript();
            if (js != null && js != before && js.startsWith("window.Capacitor.fromNative(")) {
                answers.add(new JSONObject(js.substring(28, js.length() - 1)));
            }
        }
        fail("no answer " + id + " after " + answers);
        return null;
    }

    /** A request of the web view, answered by the client that MainActivity put in place. */
    WebResourceResponse request(String path, Map<String, String> headers) {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://localhost" + path); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
    }

    static String body(WebResourceResponse response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        response.getData().transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
