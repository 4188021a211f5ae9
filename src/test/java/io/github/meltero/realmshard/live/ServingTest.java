/*
 * Asserts how requests from the web view are answered once a live build 2 has been staged and the
 * app restarted. That build carries index.html, app.js and an unchanged copy of the embedded
 * version.json. get() sends a path with an optional Range header through AppHarness.request, and
 * the tests read the status code, MIME type, headers and body of each WebResourceResponse.
 */
package io.github.meltero.realmshard.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The web view's requests, answered by the client MainActivity puts in place, over a promoted bundle. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class ServingTest {
    private static final String APP_JS = "console.log('live 2');";
    private AppHarness app;
    /**
     * The shipped public/version.json bytes, placed in the bundle unchanged so the served body can
     * be compared against them.
     */
    private byte[] embeddedVersion;

    @Before
    public void promoteALiveBundle() throws Exception {
        AppHarness.newProcess(null);
        app = new AppHarness().start();
        Map<String, byte[]> files = LiveFixtures.files("index.html", "<h1>live 2</h1>", "app.js", APP_JS);
        embeddedVersion = RuntimeEnvironment.getApplication().getAssets().open("public/version.json").readAllBytes();
        files.put("version.json", embeddedVersion);
        LiveFixtures.stage(AppHarness.liveRoot(), 2, files);
        // The restart picks up the staged build, so every request below is answered over build 2.
        app.restart();
    }

    private WebResourceResponse get(String path, String range) {
        Map<String, String> headers = new HashMap<>();
        if (range != null) headers.put("Range", range);
        return app.request(path, headers);
    }

    @Test
    public void changedFilesComeFromTheBundleTheRestFromCapacitor() throws Exception {
        WebResourceResponse script = get("/app.js", null);
        assertEquals(200, script.getStatusCode());
        assertEquals("application/javascript", script.getMimeType());
        assertEquals(APP_JS, AppHarness.body(script));
        // version.json comes back byte-equal to the embedded copy.
        assertEquals(new String(embeddedVersion, "UTF-8"), AppHarness.body(get("/version.json", null)));
        File onDisk = new File(AppHarness.liveRoot(), "2/app.js");
        // Capacitor's _capacitor_file_ prefix followed by the absolute path of the bundle file on
        // disk is answered with that file's contents.
        WebResourceResponse bridged = get("/_capacitor_file_" + onDisk.getAbsolutePath(), null);
        assertNotEquals(404, bridged.getStatusCode());
        assertEquals(APP_JS, AppHarness.body(bridged));
        // A missing file path answers 404, while an extensionless route such as /play/level gets
        // the live index.html.
        assertEquals(404, get("/missing.js", null).getStatusCode());
        assertTrue(AppHarness.body(get("/play/level", null)).contains("<h1>live 2</h1>"));
    }

    @Test
    public void rangesArePartialOrUnsatisfiable() throws Exception {
        // The range is inclusive: characters 8 to 10 of the 22-character script are "log", and
        // Content-Range states the total of 22.
        WebResourceResponse part = get("/app.js", "bytes=8-10");
        assertEquals(206, part.getStatusCode());
        assertEquals("bytes 8-10/" + APP_JS.length(), part.getResponseHeaders().get("Content-Range"));
        assertEquals("log", AppHarness.body(part));
        WebResourceResponse none = get("/app.js", "bytes=99-");
        assertEquals(416, none.getStatusCode());
        assertEquals("bytes */" + APP_JS.length(), none.getResponseHeaders().get("Content-Range"));
    }
}
