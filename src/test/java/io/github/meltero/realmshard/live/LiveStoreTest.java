/*
 * Drives LiveStore through launch and check against a local LiveServer and the shared live root
 * directory, and asserts which staged or promoted bundles survive a launch and which state a check
 * ends in. Within a test, stores are built one after another with launched(), so each sees what
 * the previous one left on disk. editState() rewrites state.json between launches to plant a
 * blacklist, active or pending entry. A fresh server is created before each test and closed after
 * it, and checked() polls status() until the background check stops running.
 */
package io.github.meltero.realmshard.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the launch and the check, on LiveStores of one install started one after the other. */
@RunWith(RobolectricTestRunner.class)
public class LiveStoreTest {
    /**
     * Maps LiveConfig.KID to the public half of the fixture key, so manifests signed with
     * LiveFixtures.KEY verify under these stores.
     */
    private static final Map<String, String> KEYS = Map.of(LiveConfig.KID, LiveFixtures.publicKey(LiveFixtures.KEY));
    /**
     * Callbacks do nothing: checked() reads the outcome from status() rather than from events.
     */
    private static final LiveStore.Listener IGNORED = new LiveStore.Listener() {
        public void resolved(JSONObject status) {}
        public void staged(JSONObject status) {}
    };
    /**
     * Every store in a test uses this directory, so what one launch leaves here is what the next
     * launch reads.
     */
    private final File root = AppHarness.liveRoot();
    private LiveServer server;

    @Before
    public void startServer() throws Exception {
        server = new LiveServer();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Builds the store through AppHarness with the test keys and true, then calls launch(), so its
     * pending and active cleanup has already run before the test inspects it.
     */
    private static LiveStore launched(String shell, LiveStore.Device device) throws Exception {
        LiveStore store = AppHarness.store(shell, device, KEYS, true);
        store.launch();
        return store;
    }

    /**
     * Reads state.json, sets one key and writes it back with writeAtomic. It needs a state.json
     * from an earlier launch, and the change only takes effect at the next launch.
     */
    private void editState(String key, Object value) throws Exception {
        File file = new File(root, "state.json");
        JSONObject state = new JSONObject(LiveStore.readText(file));
        LiveStore.writeAtomic(file, state.put(key, value).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The state a check ends in, once it no longer runs. */
    private static String checked(LiveStore store, long now) throws Exception {
        store.check(IGNORED, now);
        // Polls every 5 ms up to 2000 times, about 10 seconds. If the check is still checking or
        // downloading by then, that state is returned and the assertion fails.
        for (int i = 0; i < 2000 && store.status().getString("state").matches("checking|downloading"); i++) {
            Thread.sleep(5);
        }
        return store.status().getString("state");
    }

    @Test
    public void launchDropsPendingBundlesItMayNotPromote() throws Exception {
        launched("s1", AppHarness.DEVICE);
        LiveFixtures.stage(root, 2, LiveFixtures.files("index.html", "2"));
        // Build 2 is staged and then blacklisted, so the next launch clears pending and deletes
        // directory 2.
        editState("blacklist", new JSONArray().put(2));
        LiveStore store = launched("s1", AppHarness.DEVICE);
        assertNull(store.pending);
        assertFalse(new File(root, "2").exists());

        LiveFixtures.stage(root, 3, LiveFixtures.files("index.html", "3"));
        // Without its .complete marker, build 3 counts as unfinished: the launch drops it and
        // leaves no overlay.
        assertTrue(new File(root, "3/.complete").delete());
        store = launched("s1", AppHarness.DEVICE);
        assertNull(store.pending);
        assertNull(store.overlay());
        assertFalse(new File(root, "3").exists());
    }

    @Test
    public void launchDropsLiveBundlesThatAreDamagedOrOlderThanTheApkAndWipesOnANewApk() throws Exception {
        launched("s1", AppHarness.DEVICE);
        LiveFixtures.stage(root, 2, LiveFixtures.files("index.html", "2", "app.js", "2"));
        // ready() on the launch that tried build 2 keeps it. Deleting app.js afterwards makes the
        // following launch see it as damaged and drop it.
        launched("s1", AppHarness.DEVICE).ready();
        assertTrue(new File(root, "2/app.js").delete());
        LiveStore store = launched("s1", AppHarness.DEVICE);
        assertNull(store.active);
        assertFalse(new File(root, "2").exists());

        LiveFixtures.stage(root, 3, LiveFixtures.files("index.html", "3"));
        // The launch right after staging makes build 3 active.
        assertEquals(3, launched("s1", AppHarness.DEVICE).active.build);
        editState("blacklist", new JSONArray().put(9));
        // Launching with shell s2 instead of s1 removes live build 3. The planted blacklist entry
        // 9 survives, read back as a long.
        store = launched("s2", AppHarness.DEVICE);
        assertNull(store.active);
        assertFalse(new File(root, "3").exists());
        assertEquals(9L, (long) store.blacklist.get(0));

        // The APK now embeds build 1: a live build 1 is discarded.
        LiveFixtures.stage(root, 1, LiveFixtures.files("index.html", "1"));
        // Build 1 is put straight into active and pending is cleared, so only the active entry is
        // judged.
        editState("active", new JSONObject().put("build", 1));
        editState("pending", JSONObject.NULL);
        store = launched("s2", AppHarness.DEVICE);
        assertNull(store.active);
        assertFalse(new File(root, "1").exists());
    }

    @Test
    public void checkFallsBackToTheLegacyBaseAndA304ReplaysTheResult() throws Exception {
        Map<String, byte[]> files = LiveFixtures.files("index.html", "2");
        server.publish(LiveConfig.LEGACY_PATH, LiveFixtures.manifest(2, files).toString(), files, LiveFixtures.KEY);
        LiveStore store = launched("s1", AppHarness.DEVICE);
        assertEquals("staged", checked(store, 0));
        // Nothing is published at the production path, so its manifest answers 404 once and the
        // single file comes from the legacy host.
        assertEquals(1, server.count("game-host.example /jouer/live/android.json 404"));
        assertEquals(1, server.count("legacy-host.example /pages/live/f/"));
        // The second check runs at now = CHECK_MIN_GAP_MS after the first at 0. It asks the legacy
        // host again, gets 304, and the earlier staged result stands.
        assertEquals("staged", checked(store, LiveConfig.CHECK_MIN_GAP_MS));
        assertEquals(1, server.count("legacy-host.example /pages/live/android.json 304"));
    }

    @Test
    public void checkStopsOfflineWithoutSpaceAndAfterItsRetries() throws Exception {
        Map<String, byte[]> files = LiveFixtures.files("index.html", "2");
        server.publish(LiveConfig.PROD_PATH, LiveFixtures.manifest(2, files).toString(), files, LiveFixtures.KEY);
        // A device built with false ends the check at offline, and one built with 0 as its second
        // value ends it at no-space.
        assertEquals("offline", checked(launched("s1", AppHarness.device(false, Long.MAX_VALUE)), 0));
        assertEquals("no-space", checked(launched("s1", AppHarness.device(true, 0)), 0));
        // Every /f/ file path is removed, so the manifest still loads but each file download
        // fails.
        server.paths.keySet().removeIf(path -> path.contains("/f/"));
        LiveStore store = launched("s1", AppHarness.DEVICE);
        // Zero delays for both retries, so the three attempts run without waiting.
        store.retryDelaysMs = new long[] {0, 0};
        assertEquals("error", checked(store, 0));
        // Three attempts, the production and the legacy base taking turns.
        assertEquals(2, server.count("game-host.example /jouer/live/f/"));
        assertEquals(1, server.count("legacy-host.example /pages/live/f/"));
        // A failed check leaves nothing pending.
        assertNull(store.pending);
    }
}
