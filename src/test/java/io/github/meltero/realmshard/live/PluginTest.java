/*
 * Starts MainActivity through AppHarness and posts the plugin calls the web side uses, asserting
 * each call's JSON answer, the events it emits and what the web view then serves.
 * AppHarness.newProcess(null) and a new LiveServer run before each test, and the server is closed
 * after it. Tests that need the fixture key call newProcess again with a store built from
 * TEST_KEYS. Events registered with listen() before a call are awaited for work that finishes
 * after the call returns, such as staging a bundle or downloading an APK.
 */
package io.github.meltero.realmshard.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The web side's calls, posted to MainActivity's bridge as the web code posts them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class PluginTest {
    /**
     * Stores given these keys accept manifests signed with LiveFixtures.KEY. The first test omits
     * them and expects the manifest to be refused.
     */
    private static final Map<String, String> TEST_KEYS = Map.of(LiveConfig.KID, LiveFixtures.publicKey(LiveFixtures.KEY));
    private LiveServer server;

    @Before
    public void newProcess() throws Exception {
        AppHarness.newProcess(null);
        server = new LiveServer();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Reads a file shipped under the app's public/ assets, so a bundle can carry a file identical
     * to the embedded one.
     */
    private static byte[] embedded(String path) throws Exception {
        return RuntimeEnvironment.getApplication().getAssets().open("public/" + path).readAllBytes();
    }

    @Test
    public void checkReachesTheLiveHostAndTheProductionKeyRefusesAnotherKey() throws Exception {
        Map<String, byte[]> files = LiveFixtures.files("index.html", "<h1>live 2</h1>");
        server.publish(LiveConfig.PROD_PATH, LiveFixtures.manifest(2, files).toString(), files, LiveFixtures.KEY);
        AppHarness app = new AppHarness().start();
        // Without TEST_KEYS the manifest is fetched once from the live host and refused, and the
        // call answers error.
        assertEquals("error", app.call("check", null).getString("state"));
        assertEquals(1, server.count("game-host.example /jouer/live/android.json"));
    }

    @Test
    public void checkStagesABundleThenReplaysWithin15MinutesAndActivatePendingServesIt() throws Exception {
        // With true the check goes straight to downloading; the approve test passes false and its
        // check stops at verify.
        AppHarness.newProcess(AppHarness.store(TEST_KEYS, true));
        Map<String, byte[]> files = LiveFixtures.files("index.html", "<h1>live 2</h1>");
        // version.json is byte-equal to the embedded copy, so the count below expects one file
        // download, not two.
        files.put("version.json", embedded("version.json"));
        server.publish(LiveConfig.PROD_PATH, LiveFixtures.manifest(2, files).toString(), files, LiveFixtures.KEY);
        AppHarness app = new AppHarness().start();
        // Registers for staged events before the check; the returned handle is what await() takes.
        String staged = app.listen("staged");

        // check answers while the download is still running, and the staged event arrives later.
        assertEquals("downloading", app.call("check", null).getString("state"));
        JSONObject event = app.await(staged, 1).get(0);
        assertEquals("staged", event.getString("state"));
        assertEquals(2, event.getJSONObject("pending").getLong("build"));
        // version.json is the embedded one: only index.html is downloaded.
        assertEquals(1, server.count("game-host.example /jouer/live/f/"));

        // An immediate second check replays staged without fetching the manifest again, so its
        // count stays at 1.
        assertEquals("staged", app.call("check", null).getString("state"));
        assertEquals(1, server.count("game-host.example /jouer/live/android.json"));

        JSONObject active = app.call("activatePending", null).getJSONObject("active");
        assertEquals("live", active.getString("source"));
        assertEquals(2, active.getLong("build"));
        // After activation, the root path serves the live index.html.
        assertTrue(AppHarness.body(app.request("/", new HashMap<>())).contains("<h1>live 2</h1>"));
        assertEquals(2, app.call("status", null).getJSONObject("active").getLong("build"));
    }

    @Test
    public void approveResumesACheckHeldForVerificationOnlyWithItsDigest() throws Exception {
        AppHarness.newProcess(AppHarness.store(TEST_KEYS, false));
        Map<String, byte[]> files = LiveFixtures.files("index.html", "<h1>live 2</h1>");
        String manifest = LiveFixtures.manifest(2, files).toString();
        server.publish(LiveConfig.PROD_PATH, manifest, files, LiveFixtures.KEY);
        AppHarness app = new AppHarness().start();
        String staged = app.listen("staged");

        // The held answer carries the signed envelope, whose manifest string is exactly the
        // published one.
        JSONObject held = app.call("check", null);
        assertEquals("verify", held.getString("state"));
        assertEquals(manifest, new JSONObject(held.getString("envelope")).getString("manifest"));
        // The SHA-256 of empty input matches no manifest here, so approve with it leaves the check
        // at verify.
        String wrong = LiveVerifier.sha256Hex(new byte[0]);
        assertEquals("verify", app.call("approve", new JSONObject().put("digest", wrong)).getString("state"));

        // Approval takes the SHA-256 hex of the manifest's UTF-8 bytes; with it, the check moves
        // on and stages build 2.
        String digest = LiveVerifier.sha256Hex(manifest.getBytes(StandardCharsets.UTF_8));
        assertEquals("downloading", app.call("approve", new JSONObject().put("digest", digest)).getString("state"));
        assertEquals(2, app.await(staged, 1).get(0).getJSONObject("pending").getLong("build"));
    }

    @Test
    public void readyKeepsTheTrialBundleAndRollbackNowFallsBackToThePreviousOne() throws Exception {
        AppHarness app = new AppHarness().start();
        // Staging on disk and restarting makes build 2 the trial bundle. ready() keeps it, so
        // after the next restart status still reports build 2.
        LiveFixtures.stage(AppHarness.liveRoot(), 2, LiveFixtures.files("index.html", "<h1>live 2</h1>"));
        app.restart();
        assertTrue(app.call("ready", null).getJSONObject("active").has("build"));
        app.restart();
        assertEquals(2, app.call("status", null).getJSONObject("active").getLong("build"));

        // Build 3 is staged and served after a restart without ready(). rollbackNow returns to
        // build 2, reports 3 as rolledBack and serves build 2 again.
        LiveFixtures.stage(AppHarness.liveRoot(), 3, LiveFixtures.files("index.html", "<h1>live 3</h1>"));
        app.restart();
        assertTrue(AppHarness.body(app.request("/", new HashMap<>())).contains("<h1>live 3</h1>"));
        JSONObject status = app.call("rollbackNow", null);
        assertEquals(2, status.getJSONObject("active").getLong("build"));
        assertEquals(3, status.getJSONObject("rolledBack").getLong("build"));
        assertTrue(AppHarness.body(app.request("/", new HashMap<>())).contains("<h1>live 2</h1>"));
    }

    @Test
    public void aNewerApkIsDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        // Gives the installed package one fake signature, and the archive at the partial-download
        // path the same package, signature and version code 26110802.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        String name = RuntimeEnvironment.getApplication().getPackageName();
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[] {new Signature(new byte[] {1, 2, 3})});
        shadowOf(pm).getInternalMutablePackageInfo(name).signingInfo = signing;
        // Random seeded with 7 yields the same 300,000 bytes on every run, matching the size and
        // sha256 written into the manifest.
        byte[] apk = new byte[300_000];
        new Random(7).nextBytes(apk);
        PackageInfo archive = new PackageInfo();
        archive.packageName = name;
        archive.setLongVersionCode(26110802);
        archive.signingInfo = signing;
        // The PackageManager shadow answers for this path. After installation the test expects the
        // file gone, while the installer's URI names the same file without .part.
        File part = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shell/REALMSHARD-Android.apk.part");
        shadowOf(pm).setPackageArchiveInfo(part.getPath(), archive);
        server.paths.put("/download/REALMSHARD-Android.apk", apk);
        // A manifest of the embedded build, whose apk block names a newer shell.
        Map<String, byte[]> files = Map.of("index.html", embedded("index.html"));
        // The manifest is for build 1, the embedded build, so the check reports up-to-date. Its
        // apk block, holding the served bytes' size and digest, still starts a shell download.
        JSONObject manifest = LiveFixtures.manifest(1, files).put("apk", new JSONObject()
            .put("versionCode", 26110802).put("sha256", LiveVerifier.sha256Hex(apk)).put("size", apk.length));
        server.publish(LiveConfig.PROD_PATH, manifest.toString(), files, LiveFixtures.KEY);
        AppHarness.newProcess(AppHarness.store(TEST_KEYS, true));
        AppHarness app = new AppHarness().start();
        String shell = app.listen("shell");
        // Before any download, shellInstall answers with a message instead of starting the
        // installer.
        assertEquals("no APK downloaded", app.call("shellInstall", null).getString("message"));

        assertEquals("up-to-date", app.call("check", null).getString("state"));
        List<JSONObject> events;
        // Each pass awaits one more shell event and stops once the latest one is downloaded;
        // progress events arrive before it.
        for (int n = 1; ; n++) {
            events = app.await(shell, n);
            if ("downloaded".equals(events.get(n - 1).getString("state"))) break;
        }
        assertTrue(events.stream().anyMatch(e -> e.has("progress")));
        assertEquals("downloaded", app.call("shellStatus", null).getString("state"));

        app.call("shellInstall", null);
        // The installer intent carries the APK MIME type and a content URI through the app's
        // fileprovider.
        Intent installer = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content://" + name + ".fileprovider/shell/REALMSHARD-Android.apk", installer.getData().toString());
        assertFalse(part.exists());
    }
}
