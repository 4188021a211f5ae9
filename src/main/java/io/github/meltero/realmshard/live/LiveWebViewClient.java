package io.github.meltero.realmshard.live;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves the web view's requests to the app's own origin through the overlay of the served live
 * bundle; everything else goes to Capacitor's local server.
 */
public class LiveWebViewClient extends BridgeWebViewClient {

    private final Bridge bridge;
    private final LiveStore store;
    /** The app's own origin, as Capacitor serves it. */
    private final Uri local;

    public LiveWebViewClient(Bridge bridge, LiveStore store) {
        super(bridge);
        this.bridge = bridge;
        this.store = store;
        this.local = Uri.parse(bridge.getLocalUrl());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        LiveOverlay overlay = store.overlay();
        Uri url = request.getUrl();
        if (overlay != null
                && local.getScheme().equals(url.getScheme())
                && local.getAuthority().equals(url.getAuthority())) {
            LiveOverlay.Route route = overlay.resolve(url.getPath(), true);
            if (route.kind == LiveOverlay.NOT_FOUND) return response(route.path, 404, "Not Found", null, null);
            if (route.kind == LiveOverlay.LOCAL) {
                try {
                    return local(route, request.getRequestHeaders());
                } catch (IOException e) {
                    return response(route.path, 404, "Not Found", null, null);
                }
            }
        }
        return super.shouldInterceptRequest(view, request);
    }

    private WebResourceResponse local(LiveOverlay.Route route, Map<String, String> headers) throws IOException {
        long size = route.file.length();
        String header = headers.get("Range") != null ? headers.get("Range") : headers.get("range");
        long[] range = LiveOverlay.range(header, size);
        InputStream data = new FileInputStream(route.file);
        if (range == null) {
            // Capacitor's bridge script goes into HTML pages, as its own server does.
            if ("text/html".equals(LiveOverlay.mime(route.path))) {
                data = bridge.getLocalServer().getJavaScriptInjectedStream(data);
            }
            return response(route.path, 200, "OK", null, data);
        }
        if (range[0] < 0) {
            data.close();
            return response(route.path, 416, "Range Not Satisfiable", "bytes */" + size, null);
        }
        long length = range[1] - range[0] + 1;
        return response(route.path, 206, "Partial Content",
            "bytes " + range[0] + "-" + range[1] + "/" + size, LiveOverlay.slice(data, range[0], length));
    }

    private static WebResourceResponse response(String path, int code, String reason, String contentRange,
            InputStream data) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-cache");
        headers.put("Accept-Ranges", "bytes");
        if (contentRange != null) headers.put("Content-Range", contentRange);
        return new WebResourceResponse(LiveOverlay.mime(path), null, code, reason, headers, data);
    }
}
