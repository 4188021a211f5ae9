package io.github.meltero.realmshard.live;

import io.github.meltero.realmshard.BuildConfig;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Constants for the live update shell. Pure Java (no android.jar).
 */
public final class LiveConfig {
    private LiveConfig() {}

    // Shell version of the client.
    public static final int SHELL_API = 2;

    // Serving base, always with a trailing slash, https only. The legacy URL
    // remains accepted as the fallback.
    public static final String PROD_BASE_URL = "https://game-host.example/jouer/live/";
    public static final String LEGACY_BASE_URL = "https://legacy-host.example/pages/live/";
    public static final String PROD_HOST = "game-host.example";
    public static final String LEGACY_HOST = "legacy-host.example";
    public static final String PROD_PATH = "/jouer/live/";
    public static final String LEGACY_PATH = "/pages/live/";

    /** Ordre d'essai des bases : prioritaire d'abord, secours ensuite. */
    public static String[] baseUrls() {
        // The legacy base is added only when the primary is the production base; with test
        // overrides off this always yields production, then legacy.
        String primary = baseUrl();
        // Le secours n'est ajouté qu'à la base de production : une base de
        // test n'a pas de repli.
        if (PROD_BASE_URL.equals(primary)) {
            return new String[] {PROD_BASE_URL, LEGACY_BASE_URL};
        }
        return new String[] {primary};
    }

    // Verify public key, selected by envelope `kid`.
    public static final String PUBLIC_KEY = "sg5MJyWs1Vx9SDmksT3PHwshOXAuvZt/9r7uQbvnxhU=";
    public static final String KID = "rs-live-1";

    // Security limits.
    public static final long MAX_FILE_BYTES = 32 * 1024 * 1024; // 33554432
    /**
     * These products are computed in int before widening to long; 400 MiB is 419430400, under the
     * int limit, but factors past 2047 MiB would overflow.
     */
    public static final long MAX_TOTAL_BYTES = 400 * 1024 * 1024; // 419430400
    public static final int MAX_FILES = 20000;
    public static final int MAX_PATH_LENGTH = 200;
    public static final long ENVELOPE_MAX = 4 * 1024 * 1024; // 4194304
    public static final long MiB = 1024 * 1024;
    /** Espace libre exigé en plus de la taille du jeu avant tout téléchargement. */
    public static final long DISK_MARGIN = 64 * MiB;

    // Network behavior.
    public static final int CONNECT_TIMEOUT_MS = 20000;
    public static final int READ_TIMEOUT_MS = 60000;
    public static final long[] RETRY_DELAYS_MS = {1000, 5000, 20000};
    public static final int DOWNLOAD_THREADS = 3;
    /**
     * 15 minutes is 900000 ms; the watchdog is 45000 ms.
     */
    public static final long CHECK_MIN_GAP_MS = 15 * 60 * 1000;
    public static final long WATCHDOG_MS = 45 * 1000;

    // Anti-replay blacklist size.
    public static final int BLACKLIST_MAX = 32;

    // Payload identity.
    public static final String CHANNEL = "android";

    // Canal de distribution propre au build. Seule valeur autre que `direct`
    // est `play`.
    public static String distributionChannel() {
        // Any value other than exactly "play", including null, maps to "direct".
        return "play".equals(BuildConfig.RS_CHANNEL) ? "play" : "direct";
    }

    /** Toujours faux dans ce build. */
    static boolean testOverrides() {
        return false;
    }

    /**
     * Base des objets, la production par défaut. Une voie de test
     * (`BuildConfig.LIVE_TEST_URL`) peut la rediriger vers une fixture locale.
     */
    public static String baseUrl() {
        if (testOverrides()) {
            String test = BuildConfig.LIVE_TEST_URL;
            if (test != null && !test.isEmpty()) {
                return test.endsWith("/") ? test : test + "/";
            }
        }
        return PROD_BASE_URL;
    }

    /**
     * Map kid -> base64 public key, unmodifiable. In production this is the
     * single PUBLIC_KEY above; the test variant may replace it with the
     * fixture key.
     */
    public static Map<String, String> keys() {
        Map<String, String> m = new HashMap<>();
        if (testOverrides()
                && BuildConfig.LIVE_TEST_PUBKEY != null
                && !BuildConfig.LIVE_TEST_PUBKEY.isEmpty()) {
            m.put(KID, BuildConfig.LIVE_TEST_PUBKEY);
        } else {
            m.put(KID, PUBLIC_KEY);
        }
        // Always exactly one entry under KID, and callers cannot add keys.
        return Collections.unmodifiableMap(m);
    }
}
