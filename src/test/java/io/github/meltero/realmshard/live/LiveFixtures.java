package io.github.meltero.realmshard.live;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONObject;

/** Live bundles as the publishing side makes them: manifests, signed envelopes, staged folders. */
final class LiveFixtures {
    private LiveFixtures() {}

    static final KeyPair KEY = newKey();

    static KeyPair newKey() {
        try {
            return KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The raw 32-byte public key in base64, as LiveConfig.keys() gives it. */
    static String publicKey(KeyPair key) {
        byte[] spki = key.getPublic().getEncoded();
        return Base64.getEncoder().encodeToString(Arrays.copyOfRange(spki, spki.length - 32, spki.length));
    }

    static Map<String, byte[]> files(String... pathsAndTexts) {
        Map<String, byte[]> files = new TreeMap<>();
        for (int i = 0; i < pathsAndTexts.length; i += 2) {
            files.put(pathsAndTexts[i], pathsAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        return files;
    }

    /** A valid android manifest of this build for these files (sorted by path). */
    static JSONObject manifest(long build, Map<String, byte[]> files) throws Exception {
        JSONArray list = new JSONArray();
        long total = 0;
        for (Map.Entry<String, byte[]> file : new TreeMap<>(files).entrySet()) {
            list.put(new JSONArray().put(file.getKey()).put(LiveVerifier.sha256Hex(file.getValue()))
                .put(file.getValue().length));
            total += file.getValue().length;
        }
        return new JSONObject().put("schema", 1).put("app", "realmshard").put("channel", "android")
            .put("version", "0." + build + ".0").put("build", build).put("protocol", 1).put("shellMin", 1)
            .put("date", "2026-12-16T00:00:00Z").put("commit", JSONObject.NULL).put("entry", "index.html")
            .put("files", list).put("fileCount", list.length()).put("totalBytes", total);
    }

    static String envelope(String manifestText, KeyPair key) throws Exception {
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(key.getPrivate());
        signer.update(manifestText.getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("schema", 1).put("alg", "Ed25519").put("kid", LiveConfig.KID)
            .put("manifest", manifestText)
            .put("sig", Base64.getEncoder().encodeToString(signer.sign())).toString();
    }

    /** A complete bundle folder under the live root, recorded as pending in state.json. */
    static void stage(File root, long build, Map<String, byte[]> files) throws Exception {
        File dir = new File(root, String.valueOf(build));
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            LiveStore.writeAtomic(new File(dir, file.getKey()), file.getValue());
        }
        String manifest = manifest(build, files).toString();
        LiveStore.writeAtomic(new File(dir, ".manifest.json"), envelope(manifest, KEY).getBytes(StandardCharsets.UTF_8));
        LiveStore.writeAtomic(new File(dir, ".complete"), new byte[0]);
        File stateFile = new File(root, "state.json");
        JSONObject state = new JSONObject(LiveStore.readText(stateFile));
        state.put("pending", new JSONObject().put("build", build).put("version", "0." + build + ".0"));
        LiveStore.writeAtomic(stateFile, state.toString().getBytes(StandardCharsets.UTF_8));
    }
}
