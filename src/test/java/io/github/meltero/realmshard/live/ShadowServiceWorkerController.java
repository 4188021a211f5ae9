/*
 * Makes ServiceWorkerController.getInstance return a fresh controller whose settings getter
 * returns null and whose client setter ignores its argument, so the Capacitor bridge can start in
 * tests that list this shadow.
 */
package io.github.meltero.realmshard.live;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for the WebView provider that Robolectric lacks: Capacitor's Bridge calls
 * ServiceWorkerController.getInstance() on SDK >= 24.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
