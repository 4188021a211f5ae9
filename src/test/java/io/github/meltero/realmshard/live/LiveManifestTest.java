package io.github.meltero.realmshard.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyPair;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class LiveManifestTest {
    private static final KeyPair KEY = LiveFixtures.newKey();
    private static final Map<String, String> KEYS = Map.of(LiveConfig.KID, LiveFixtures.publicKey(KEY));

    private static String refusal(String envelope) {
        try {
            LiveManifest.verifyNative(LiveManifest.parseEnvelope(envelope, KEYS));
            return null;
        } catch (LiveException e) {
            return e.code;
        }
    }

    private static List<String> errors(JSONObject manifest) {
        return LiveManifest.validate(manifest, "android");
    }

    @Test
    public void verifyNativeAcceptsOnlyTheSignedManifestAndSignature() throws Exception {
        String manifest = LiveFixtures.manifest(2, LiveFixtures.files("index.html", "x")).toString();
        JSONObject envelope = new JSONObject(LiveFixtures.envelope(manifest, KEY));
        assertEquals(null, refusal(envelope.toString()));
        assertEquals("sig", refusal(new JSONObject(envelope.toString()).put("manifest", manifest + " ").toString()));
        byte[] sig = Base64.getDecoder().decode(envelope.getString("sig"));
        sig[0] ^= 1;
        assertEquals("sig", refusal(envelope.put("sig", Base64.getEncoder().encodeToString(sig)).toString()));
        assertEquals("sig", refusal(new JSONObject(LiveFixtures.envelope(manifest, LiveFixtures.newKey())).toString()));
    }

    @Test
    public void theEnvelopeIsRefusedBeforeAnyCryptography() throws Exception {
        JSONObject envelope = new JSONObject(LiveFixtures.envelope("{}", KEY));
        assertEquals("kid", refusal(new JSONObject(envelope.toString()).put("kid", "other").toString()));
        assertEquals("alg", refusal(new JSONObject(envelope.toString()).put("alg", "RSA").toString()));
        assertEquals("schema", refusal(new JSONObject(envelope.toString()).put("schema", "1").toString()));
        assertEquals("sig", refusal(new JSONObject(envelope.toString()).put("sig", "AAAA").toString()));
        assertEquals("json", refusal("[]"));
        assertEquals("size", refusal(" ".repeat(4 * 1024 * 1024 + 1)));
    }

    @Test
    public void aManifestBreakingAnyRuleIsRefused() throws Exception {
        JSONObject good = LiveFixtures.manifest(2, LiveFixtures.files("a.js", "a", "index.html", "i"));
        assertEquals(List.of(), errors(good));
        JSONArray files = good.getJSONArray("files");
        JSONObject unsorted = new JSONObject(good.toString())
            .put("files", new JSONArray().put(files.get(1)).put(files.get(0)));
        assertTrue(errors(unsorted).get(0).startsWith("files not sorted"));
        for (String path : new String[] {"../x.js", "con.js", "a.exe", ".hidden.js"}) {
            JSONObject bad = new JSONObject(good.toString());
            bad.getJSONArray("files").getJSONArray(0).put(0, path);
            assertTrue(path, errors(bad).get(0).startsWith("path " + path));
        }
        assertEquals(List.of("totalBytes does not match files"), errors(new JSONObject(good.toString()).put("totalBytes", 3)));
        assertEquals(List.of("index.html is not in files", "fileCount does not match files", "totalBytes does not match files"),
            errors(new JSONObject(good.toString()).put("files", new JSONArray().put(files.get(0)))));
        assertEquals(List.of("apk.sha256 is not 64 lowercase hex"), errors(new JSONObject(good.toString())
            .put("apk", new JSONObject().put("versionCode", 2).put("sha256", "x").put("size", 1))));
        JSONObject desktop = new JSONObject(good.toString()).put("channel", "desktop").put("apk", new JSONObject());
        assertEquals(List.of("channel desktop, expected android", "apk is only for the android channel"), errors(desktop));
        try {
            LiveManifest.parseVerified(unsorted.toString(), "android");
            fail();
        } catch (LiveException e) {
            assertEquals("manifest", e.code);
        }
    }

    @Test
    public void acceptanceWantsACompatibleShellAndANewerBuildNotRefusedBefore() {
        assertEquals("shell-too-old", LiveManifest.acceptance(99, 3, 2, 1, 0, 0, List.of()));
        assertEquals("up-to-date", LiveManifest.acceptance(12, 1, 2, 10, 12, 11, List.of()));
        assertEquals("up-to-date", LiveManifest.acceptance(13, 1, 2, 10, 12, 11, List.of(13L)));
        assertEquals("accept", LiveManifest.acceptance(13, 1, 2, 10, 12, 11, null));
    }
}
