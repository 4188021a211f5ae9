package io.github.meltero.realmshard.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.HashMap;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class LaunchTest {

    @Before
    public void newProcess() throws Exception {
        AppHarness.newProcess(null);
    }

    @Test
    public void promotesAStagedBundleAndRollsItBackWhenItNeverSaidReady() throws Exception {
        AppHarness app = new AppHarness().start();
        assertEquals("https://localhost", shadowOf(app.webView).getLastLoadedUrl().replaceAll("/$", ""));
        File root = AppHarness.liveRoot();
        assertTrue(new File(root, "state.json").isFile());
        System.out.println("MainActivity loaded " + shadowOf(app.webView).getLastLoadedUrl()
            + "; launch state: " + new File(root, "state.json"));

        LiveFixtures.stage(root, 2, LiveFixtures.files("index.html", "<h1>live 2</h1>"));
        app.restart();
        JSONObject active = LiveStore.get(app.activity).status().getJSONObject("active");
        assertEquals(2, active.getLong("build"));
        assertEquals("live", active.getString("source"));
        assertTrue(AppHarness.body(app.request("/", new HashMap<>())).contains("<h1>live 2</h1>"));

        app.restart();
        JSONObject status = LiveStore.get(app.activity).status();
        assertEquals("embedded", status.getJSONObject("active").getString("source"));
        assertEquals(2, status.getJSONObject("rolledBack").getLong("build"));
        assertTrue(LiveStore.get(app.activity).blacklist.contains(2L));
        assertNull(LiveStore.get(app.activity).overlay());
        assertTrue(AppHarness.body(app.request("/", new HashMap<>())).contains("<h1>Realmshard</h1>"));
    }
}
