package io.github.meltero.realmshard.live;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/** Test stand-in for the WebView provider that Robolectric lacks; Capacitor's Bridge calls ServiceWorkerController.getInstance() on SDK >= 24. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    public static class Fake extends ServiceWorkerController {
        public ServiceWorkerClient client;
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) { this.client = client; }
    }

    private static Fake instance;

    @Implementation
    protected static ServiceWorkerController getInstance() {
        if (instance == null) instance = new Fake();
        return instance;
    }

    public static Fake fake() { return instance; }

    @Resetter
    public static void reset() { instance = null; }
}
