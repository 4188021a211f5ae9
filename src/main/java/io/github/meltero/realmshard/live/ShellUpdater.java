package io.github.meltero.realmshard.live;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * APK-level update for the shell. A newer REALMSHARD APK is downloaded in the
 * background, verified and then offered for installation over this one.
 *
 * <p>A downloaded file must match the feed's size, SHA-256 and versionCode when
 * those are known, and must be a newer build of the same package signed with
 * the same certificates as the installed app. Failures are reported through
 * the status.
 */
public final class ShellUpdater {

    public interface Listener { void changed(JSONObject status); }

    public interface Fetch {
        /**
         * Downloads url to file, failing once more than maxBytes arrive and
         * reporting written bytes to progress. An {@link IOException} signals a
         * network failure.
         */
        void get(String url, File file, long maxBytes, LiveStore.Progress progress)
                throws IOException;
    }

    /** Package name, versionCode and signing certificates read from an APK. */
    public static final class Archive {
        public final String packageName; public final long versionCode; public final Set<String> certs;
        public Archive(String packageName, long versionCode, Set<String> certs) {
            this.packageName = packageName; this.versionCode = versionCode; this.certs = certs;
        }
    }

    /**
     * Returning null means the file is not an APK, and verify reports it as "not-an-apk".
     */
    public interface Inspector { Archive inspect(File apk); }

    public static final String RELEASE_URL =
        "https://downloads.example/download/REALMSHARD-Android.apk";
    public static final String FALLBACK_URL =
        "https://github.com/example-dev/example-app/releases/latest/download/REALMSHARD-Android.apk";
    static final String SITE_HOST = "downloads.example";
    static final String SITE_DOWNLOAD_PREFIX = "/download/";
    static final String RELEASE_PATH_PREFIX =
        "/example-dev/example-app/releases/";
    /** Highest number of redirects followed by {@link #http(String)}. */
    static final int MAX_REDIRECTS = 5;

    /** Release storage hosts that redirects may lead to. */
    static final Set<String> STORAGE_HOSTS = Collections.unmodifiableSet(new HashSet<>(
        Arrays.asList("objects.githubusercontent.com", "release-assets.githubusercontent.com")));

    /** Download size limit when the feed gives no size; anything larger is refused. */
    public static final long MAX_APK_BYTES = 300L * 1024 * 1024;

    /** Expected versionCode, SHA-256 and size of the APK, as given by the feed. */
    public static final class ApkInfo {
        public final long versionCode; public final String sha; public final long size;
        public ApkInfo(long code, String sha, long size) {
            this.versionCode = code; this.sha = sha; this.size = size;
        }
    }

    private static final String TAG = "RealmshardShell";
    /**
     * A single worker runs one download at a time. Together with running, this means needed()
     * never starts a second one.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "shell-update");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.setDaemon(true);
        return thread;
    });
    private final boolean direct;
    /** Download sources, tried in order. */
    private final String[] urls;
    private final File dir;
    private final String packageName;
    private final long installedVersionCode;
    /** Signing certificates of the installed shell. */
    private final Set<String> installedCerts;
    private final Fetch fetch;
    private final Inspector inspector;

    private final AtomicLong done = new AtomicLong();
    private volatile long total = -1L;
    private volatile Listener listener;
    private volatile String version, error;
    /**
     * Read and written only while holding this object's lock.
     */
    private boolean running;
    /** Current state; written under this lock. */
    volatile String state;

    public ShellUpdater(boolean direct, String url, File cacheDir, String packageName,
                        long installedVersionCode, Set<String> installedCerts,
                        Fetch fetch, Inspector inspector) {
        this(direct, new String[]{url}, cacheDir, packageName, installedVersionCode,
            installedCerts, fetch, inspector);
    }

    public ShellUpdater(boolean direct, String[] urls, File cacheDir, String packageName,
                        long installedVersionCode, Set<String> installedCerts,
                        Fetch fetch, Inspector inspector) {
        if (urls == null || urls.length == 0) throw new IllegalArgumentException("no APK URL");
        this.direct = direct;
        // The copy keeps later changes to the caller's array from altering the source order.
        this.urls = urls.clone();
        this.dir = cacheDir;
        this.packageName = packageName;
        this.installedVersionCode = installedVersionCode;
        this.installedCerts = installedCerts;
        this.fetch = fetch;
        this.inspector = inspector;
        /* Without direct install support nothing is ever downloaded. */
        this.state = direct ? "idle" : "unsupported";
    }

    public void setListener(Listener listener) { this.listener = listener; }
    File apkFile() { return new File(dir, "REALMSHARD-Android.apk"); }

    public synchronized JSONObject status() {
        try {
            JSONObject json = new JSONObject()
                .put("supported", direct)
                .put("state", state)
                .put("version", version == null ? JSONObject.NULL : version);
            if ("downloading".equals(state) && total > 0) {
                /* Clamped so the reported progress never exceeds the expected size. */
                json.put("progress", new JSONObject()
                    .put("doneBytes", Math.min(done.get(), total))
                    .put("totalBytes", total));
            }
            if (error != null) json.put("error", error);
            return json;
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** Ends a run: running is cleared with the new state, so needed() sees both or neither. */
    private void set(String newState) {
        // The listener is called after the lock is released, and status() takes the lock again.
        synchronized (this) { running = false; state = newState; }
        Listener l = listener;
        if (l != null) l.changed(status());
    }

    /**
     * Starts a background download of the given version unless direct install
     * is unsupported, a download is running or an APK is already downloaded.
     *
     * <p>When an {@link ApkInfo} is given, a build that is not newer than the
     * installed one is not fetched, and the file is checked against its size,
     * SHA-256 and versionCode.
     */
    public void needed(String version, ApkInfo info) {
        synchronized (this) {
            if (!direct || running || "downloaded".equals(state)) return;
            /* The feed's build is not newer than the installed one. */
            if (info != null && info.versionCode <= installedVersionCode) {
                // This state is set without notifying the listener.
                state = "up-to-date";
                return;
            }
            running = true;
            this.version = version;
            error = null;
            done.set(0L);
            // Without feed info, total stays -1 and status() reports no progress.
            total = info != null ? info.size : -1L;
            state = "downloading";
        }
        Listener l = listener;
        if (l != null) l.changed(status());
        worker.execute(() -> run(info));
    }

    private void run(ApkInfo info) {
        File apk = apkFile();
        // The partial file sits beside the APK, so the rename at the end stays inside one
        // directory.
        File part = new File(apk.getPath() + ".part");
        try {
            dir.mkdirs();

            /* A previously downloaded APK is reused only if it still verifies. */
            if (apk.isFile()
                && verify(apk, info, inspector, packageName, installedVersionCode,
                    installedCerts) == null) {
                // running is cleared before the new state reaches the listener, so a listener may
                // call needed() again.
                set("downloaded");
                return;
            }
            // Stale files are removed so that neither a rejected APK nor an old partial file
            // survives into the new download.
            apk.delete();
            part.delete();

            // A file bigger than the feed's size is aborted mid-download instead of being fetched
            // and then rejected.
            long cap = info != null ? info.size : MAX_APK_BYTES;
            // The lambda below can only capture final variables, so this one-element array holds
            // the mutable value.
            final long[] lastPct = {-1};
            IOException lastError = null;
            /* Sources are tried in order, each with a fresh partial file; the
             * first successful download is verified. */
            for (String requested : urls) {
                part.delete();
                // Progress restarts for each source, because a failed attempt's bytes are not part
                // of the file.
                done.set(0L);
                lastPct[0] = -1;
                try {
                    fetch.get(requested, part, cap, written -> {
                        long received = done.addAndGet(written);
                        Listener l = listener;
                        if (l != null && total > 0) {
                            // Example: with total 50,000,000, after 12,500,000 bytes pct is 25.
                            // The listener is told only when the whole percent changes, so at most
                            // about 101 updates go out per source.
                            long pct = received * 100 / total;
                            if (pct != lastPct[0]) {
                                lastPct[0] = pct;
                                l.changed(status());
                            }
                        }
                    });
                    // Clearing lastError after a success means the exception thrown after the loop
                    // is always from the last source, and only when every source failed.
                    lastError = null;
                    break;
                } catch (IOException candidateError) {
                    lastError = candidateError;
                    // Only the host is logged, not the whole URL.
                    Log.w(TAG, "shell download failed from " + new URL(requested).getHost()
                        + ": " + candidateError.getMessage());
                }
            }
            if (lastError != null) throw lastError;

            /* A rejected file is deleted. */
            String rejected = verify(part, info, inspector, packageName, installedVersionCode,
                installedCerts);
            if (rejected != null) { part.delete(); fail(rejected); return; }
            // If renameTo returns false, the partial file is removed and the run fails with
            // "rename".
            if (!part.renameTo(apk)) { part.delete(); fail("rename"); return; }
            set("downloaded");
        } catch (IOException e) {
            part.delete();
            Log.w(TAG, "shell download failed: " + e.getMessage());
            fail("network");
        } catch (RuntimeException programmerError) {
            part.delete();
            Log.w(TAG, "shell download failed", programmerError);
            fail("error");
        }
    }

    private void fail(String reason) {
        synchronized (this) { error = reason; }
        set("error");
    }

    public synchronized File installable() {
        File apk = apkFile();
        // Both conditions are needed: an APK file with no completed run behind it, or a state
        // whose file was since removed, gives null.
        return "downloaded".equals(state) && apk.isFile() ? apk : null;
    }

    public static String verify(File apk, ApkInfo info, Inspector inspector, String packageName,
                                long installedVersionCode, Set<String> installedCerts) {
        if (!apk.isFile() || apk.length() == 0) return "missing";
        if (info != null) {
            // The size is compared first, so a file of the wrong length is never hashed.
            if (apk.length() != info.size) return "size";
            // sha256 returns null on a read failure, which never equals the feed's hash and so
            // gives "sha256".
            if (!info.sha.equals(sha256(apk))) return "sha256";
        }
        Archive archive = inspector.inspect(apk);
        /* Only a newer build of the same package passes, and it must carry the
         * feed's versionCode when the feed gives one. */
        if (archive == null) return "not-an-apk";
        if (!packageName.equals(archive.packageName)) return "package";
        if (archive.versionCode <= installedVersionCode) return "not-newer";
        if (info != null && archive.versionCode != info.versionCode) return "versionCode";
        /* Both sides need a non-empty, identical certificate set. */
        if (installedCerts == null || installedCerts.isEmpty()) return "certificate";
        if (archive.certs == null || archive.certs.isEmpty()) return "certificate";
        // Set equality ignores order, but an extra or missing certificate on either side fails.
        if (!installedCerts.equals(archive.certs)) return "certificate";
        return null;
    }

    static String sha256(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = LiveVerifier.sha256();
            byte[] buffer = new byte[64 * 1024];
            for (int read; (read = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, read);
            }
            return LiveVerifier.hex(digest.digest());
        } catch (IOException failure) {
            return null;
        }
    }

    /**
     * A hop is allowed to the origin's exact scheme, host and port, or over
     * HTTPS with the default port and no user info to the site's download
     * path, the GitHub release path or one of the release storage hosts.
     * Package-private for tests.
     */
    static boolean allowedHop(URL target, String originValue) {
        if (originValue != null && !originValue.isEmpty()) {
            try {
                URL origin = new URL(originValue);
                // Exact equality means an explicit default port (:443) does not match an origin
                // that omits it, because getPort returns -1 when no port is written.
                if (target.getProtocol().equals(origin.getProtocol())
                        && target.getHost().equals(origin.getHost())
                        && target.getPort() == origin.getPort()) return true;
            } catch (IOException expected) {
                return false;
            }
        }
        // Any explicit port is refused, even 443, and so is any user info.
        if (!"https".equals(target.getProtocol()) || target.getPort() != -1
                || target.getUserInfo() != null) {
            return false;
        }
        String host = target.getHost().toLowerCase(Locale.ROOT);
        if (SITE_HOST.equals(host)) {
            // On the site host only the download path counts, and a path containing "/../" is
            // refused.
            return target.getPath().startsWith(SITE_DOWNLOAD_PREFIX)
                && !target.getPath().contains("/../");
        }
        if ("github.com".equals(host)) {
            return target.getPath().startsWith(RELEASE_PATH_PREFIX);
        }
        return STORAGE_HOSTS.contains(host);
    }

    /**
     * Downloads over HttpURLConnection, following redirects by hand so that
     * every hop is checked by {@link #allowedHop(URL, String)}.
     */
    public static Fetch http(String originValue) {
        return (targetUrl, file, maxBytes, progress) -> {
            URL url = new URL(targetUrl);
            int redirects = 0;
            while (true) {
                if (!allowedHop(url, originValue)) {
                    throw new IOException("host not allowed: " + url.getHost());
                }
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                try {
                    // Automatic redirects would skip allowedHop for the later hops, so each one is
                    // followed by hand.
                    conn.setInstanceFollowRedirects(false);
                    conn.setConnectTimeout(LiveConfig.CONNECT_TIMEOUT_MS);
                    conn.setReadTimeout(LiveConfig.READ_TIMEOUT_MS);
                    conn.setUseCaches(false);
                    // Asking for the plain encoding keeps the counted bytes, the file length and
                    // the hash in step with the raw APK that verify compares against the feed.
                    conn.setRequestProperty("Accept-Encoding", "identity");
                    int code = conn.getResponseCode();
                    if (code == HttpURLConnection.HTTP_MOVED_PERM
                        || code == HttpURLConnection.HTTP_MOVED_TEMP
                        || code == HttpURLConnection.HTTP_SEE_OTHER
                        || code == 307 || code == 308) {
                        String location = conn.getHeaderField("Location");
                        if (location == null) throw new IOException("redirect without Location");
                        // A relative Location is resolved against the current hop, and the new URL
                        // is checked by allowedHop at the top of the loop before it is opened.
                        url = new URL(url, location);
                        // Five redirects are followed and the sixth is refused: the counter is
                        // tested before it increments, so it reaches 5 on the fifth hop and the
                        // next one throws.
                        if (redirects++ >= MAX_REDIRECTS) {
                            throw new IOException("too many redirects");
                        }
                        continue;
                    }
                    if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
                    // An unknown length is reported as -1 and passes this check, so the limit
                    // while streaming below is what bounds the download.
                    if (conn.getContentLengthLong() > maxBytes) {
                        throw new IOException("APK larger than expected");
                    }
                    try (InputStream in = conn.getInputStream();
                         FileOutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[64 * 1024];
                        long read = 0;
                        for (int count; (count = in.read(buffer)) > 0; ) {
                            read += count;
                            // The limit is tested before the write, so the file never holds more
                            // than maxBytes.
                            if (read > maxBytes) {
                                throw new IOException("APK larger than expected");
                            }
                            out.write(buffer, 0, count);
                            progress.add(count);
                        }
                    }
                    // The finally block also runs on the continue above, so every hop's connection
                    // is disconnected.
                    return;
                } finally { conn.disconnect(); }
            }
        };
    }
}
