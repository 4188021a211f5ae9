/*
 * Keeps downloaded live bundles on disk under root, one numbered directory per build, with
 * state.json recording the active, previous, pending and remote builds, the trial in progress and
 * the blacklist of rolled-back builds. launch() runs once per instance: it loads state, wipes the
 * directory when the shell identity changed, rolls back a trial that reached a second launch
 * without ready(), promotes a complete pending bundle and chooses the overlay to serve. check()
 * hands work to one worker thread, which fetches the signed envelope and then either parks it in
 * "verify" until approve() or calls proceed(), whose prepare() stages files into a new pending
 * build. Most fields are guarded by the instance lock, while state, totalBytes, doneBytes and
 * overlay are also read without it.
 */
package io.github.meltero.realmshard.live;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LiveStore {

    private static final String TAG = "RealmshardLive";

    /**
     * Opens files bundled with the APK; get() maps each path under the "public/" assets folder.
     */
    public interface Embedded {

        InputStream open(String assetPath) throws IOException;
    }

    /**
     * Makes a hard link; linkOrCopy falls back to a hash-checked copy when no linker is set or
     * linking fails.
     */
    public interface Linker {

        void link(File existing, File link) throws IOException;
    }

    public interface Device {

        boolean online();

        boolean metered();

        /**
         * prepare compares this with DISK_MARGIN plus the bytes still to download.
         */
        long usableSpace(File dir);
    }

    public interface Net {

        Fetch envelope(String platform, String etag) throws IOException;

        /**
         * Downloads one object by sha through the part file into dest, reporting bytes to
         * progress; downloadWithRetries counts them so a failed attempt can be subtracted.
         */
        void object(String sha, long size, File part, File dest, Progress progress)
                throws IOException;
    }

    public static final class Fetch {

        /**
         * runCheck treats 304 as "unchanged since etag" and reads no body then.
         */
        public int code;
        public String body;
        public String etag;
    }

    public interface Progress {

        void add(long bytes);
    }

    /**
     * Process-wide store built lazily by get().
     */
    private static LiveStore instance;

    final File root;
    private final Embedded embedded;
    private final Device device;
    private final String shellId;
    private final String distChannel;
    private final Map<String, String> keys;
    private final boolean nativeEd25519;
    private Net net;
    Linker linker;
    ShellUpdater shellUpdater;
    /**
     * Added to by several download threads at once, hence atomic; reset to 0 at the start of each
     * prepare.
     */
    private final AtomicLong doneBytes = new AtomicLong();
    /**
     * -1 means no progress is reported; status() shows progress only while this is non-negative.
     */
    private volatile long totalBytes = -1;
    /**
     * Makes the body of launch() run once per instance; later calls only return the served path.
     */
    private boolean launched;
    /**
     * True while a check or approve task is queued or running on the worker, so a second one is
     * refused.
     */
    private boolean running;
    /**
     * Envelope held in "verify" until approve() supplies a matching digest; awaitingEtag is stored
     * with it.
     */
    private LiveManifest.Envelope awaiting;
    private String awaitingEtag;
    /**
     * Lazily parsed index of embedded files, cached for the life of the store.
     */
    private Map<String, String[]> embIndex;

    /**
     * Rolled-back builds, oldest first; rollback trims from index 0 once the list exceeds
     * BLACKLIST_MAX.
     */
    final List<Long> blacklist = new ArrayList<>();
    Info active;
    Info previous;
    Info pending;
    Info remote;
    ShellUpdater.ApkInfo remoteApk;
    Info rolledBack;
    /**
     * True from promotion until ready(); status() reports it as "fresh" on the served bundle.
     */
    boolean fresh;
    /**
     * 0 means no trial; otherwise the build that must call ready() before its second launch.
     */
    long trialBuild;
    int trialLaunches;
    long lastCheck;
    String etag;
    String lastResult;
    volatile String state = "idle";
    /**
     * Each entry is the wait before one retry, so a download gets one attempt more than this array
     * has entries.
     */
    long[] retryDelaysMs = LiveConfig.RETRY_DELAYS_MS;

    /**
     * Volatile so overlay() can return it without taking the lock.
     */
    private volatile LiveOverlay overlay;
    /**
     * Build whose overlay is actually served; null means the embedded bundle is served.
     */
    Info served;

    final long embeddedBuild;
    final String embeddedVersion;
    final int embeddedProtocol;
    private String loadedShell;
    /**
     * A single thread, so checks and approvals run one after another.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(
        task -> lowPriority(task, "live-check")
    );

    /**
     * Daemon threads at minimum priority, so background checks and downloads neither hold the
     * process open nor compete with the UI.
     */
    private static Thread lowPriority(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.setDaemon(true);
        return thread;
    }

    /**
     * A null or unparsable version JSON yields build 0, version "0.0.0" and protocol -1; a
     * negative liveBuild is clamped to 0.
     */
    public LiveStore(
        File root,
        Embedded embedded,
        String embeddedVersionJson,
        Device device,
        String shellId,
        String distChannel,
        Map<String, String> keys,
        boolean nativeEd25519,
        Net net
    ) {
        this.root = root;
        this.embedded = embedded;
        this.device = device;
        this.shellId = shellId;
        this.distChannel = distChannel;
        this.keys = keys;
        this.nativeEd25519 = nativeEd25519;
        this.net = net;
        JSONObject json;
        try {
            json = new JSONObject(embeddedVersionJson == null ? "{}" : embeddedVersionJson);
        } catch (JSONException e) {
            json = new JSONObject();
        }
        embeddedBuild = Math.max(0, json.optLong("liveBuild", 0));
        embeddedVersion = json.optString("version", "0.0.0");
        embeddedProtocol = json.optInt("protocol", -1);
    }

    /**
     * Build 42 maps to root/42; cleanBundles relies on these all-digit names.
     */
    File dir(long build) {
        return new File(root, String.valueOf(build));
    }

    private long activeBuild() {
        return active == null ? 0L : active.build;
    }

    /**
     * A missing or corrupt state.json parses as an empty object, so every field resets to null or
     * 0; blacklist entries of 0 or less are dropped.
     */
    synchronized void load() {
        JSONObject json;
        try {
            json = new JSONObject(readText(new File(root, "state.json")));
        } catch (Exception e) {
            json = new JSONObject();
        }
        loadedShell = json.optString("shell", null);
        active = Info.of(json.optJSONObject("active"));
        previous = Info.of(json.optJSONObject("previous"));
        pending = Info.of(json.optJSONObject("pending"));
        remote = Info.of(json.optJSONObject("remote"));
        JSONObject trial = json.optJSONObject("trial");
        trialBuild = trial == null ? 0L : trial.optLong("build");
        trialLaunches = trial == null ? 0 : trial.optInt("launches");
        blacklist.clear();
        JSONArray blacklistJSON = json.optJSONArray("blacklist");
        if (blacklistJSON != null) {
            for (int index = 0; index < blacklistJSON.length(); index++) {
                if (blacklistJSON.optLong(index) > 0) {
                    blacklist.add(blacklistJSON.optLong(index));
                }
            }
        }
        lastCheck = json.optLong("lastCheck");
        etag = json.optString("etag", null);
        lastResult = json.optString("lastResult", null);
        JSONObject apk = json.optJSONObject("apk");
        // The stored APK record is kept only when apkErrors reports no problem for the channel.
        remoteApk = apk == null || LiveManifest.apkErrors(apk, LiveConfig.CHANNEL).size() > 0
            ? null
            : new ShellUpdater.ApkInfo(
                apk.optLong("versionCode"),
                apk.optString("sha256"),
                apk.optLong("size")
            );
    }

    /**
     * Errors are logged, not thrown, so the previous state.json stays on disk; writeAtomic means a
     * crash leaves either the old file or the new one.
     */
    synchronized void save() {
        try {
            JSONObject json = new JSONObject();
            json
                .put("schema", 1)
                .put("shell", shellId)
                .put("embeddedBuild", embeddedBuild)
                .put("active", active == null ? JSONObject.NULL : active.json())
                .put("previous", previous == null ? JSONObject.NULL : previous.json())
                .put("pending", pending == null ? JSONObject.NULL : pending.json())
                .put("remote", remote == null ? JSONObject.NULL : remote.json())
                .put(
                    "trial",
                    trialBuild > 0
                        ? new JSONObject().put("build", trialBuild).put("launches", trialLaunches)
                        : JSONObject.NULL
                )
                .put("blacklist", new JSONArray(blacklist))
                .put("lastCheck", lastCheck);
            if (etag != null) json.put("etag", etag);
            if (lastResult != null) json.put("lastResult", lastResult);
            if (remoteApk != null) {
                json.put(
                    "apk",
                    new JSONObject()
                        .put("versionCode", remoteApk.versionCode)
                        .put("sha256", remoteApk.sha)
                        .put("size", remoteApk.size)
                );
            }
            writeAtomic(new File(root, "state.json"), json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.w(TAG, "state.json not written", e);
        }
    }

    /**
     * Returns the absolute path of the served build directory, or null when the embedded bundle is
     * served; the steps below run in order because each may clear builds the next one inspects.
     */
    public synchronized String launch() {
        if (!launched) {
            launched = true;
            root.mkdirs();
            load();
            // A new shell identity (version code, name or install time) deletes everything under
            // root and reloads empty state, but the blacklist is carried over so rolled-back
            // builds stay refused.
            if (!shellId.equals(loadedShell)) {
                ArrayList<Long> keep = new ArrayList<>(blacklist);
                deleteChildren(root);
                load();
                blacklist.addAll(keep);
            }
            // Promotion sets launches to 1; if ready() never cleared the trial, this launch makes
            // it 2 and rolls back, e.g. promoted on launch A, crash before ready, launch B rolls
            // back.
            if (trialBuild > 0 && ++trialLaunches >= 2) {
                rollback(trialBuild);
            }
            if (pending != null) {
                File dir = dir(pending.build);
                // A pending build is promoted only when complete, not blacklisted and newer than
                // both the active and the embedded build; otherwise its directory is discarded.
                if (
                    !isComplete(dir) ||
                    blacklist.contains(pending.build) ||
                    pending.build <= activeBuild() ||
                    pending.build <= embeddedBuild
                ) {
                    deleteTree(dir);
                    pending = null;
                } else {
                    promotePending();
                }
            }
            // When the APK's own build has caught up, e.g. embedded 50 against active 48, every
            // live bundle is dropped and the embedded one is served.
            if (active != null && embeddedBuild >= active.build) {
                for (Info info : new Info[] { active, previous, pending }) {
                    if (info != null) deleteTree(dir(info.build));
                }
                pending = null;
                previous = null;
                active = null;
                trialBuild = 0;
                fresh = false;
            }
            // An active bundle whose overlay fails to load is deleted, and its trial cleared, so
            // the embedded bundle is served instead.
            if (active != null && LiveOverlay.load(dir(active.build), embeddedIndex()) == null) {
                Log.w(TAG, "active bundle damaged: embedded bundle served");
                deleteTree(dir(active.build));
                if (trialBuild == active.build) trialBuild = 0;
                active = null;
                fresh = false;
            }
            // A previous build without its completion markers cannot be rolled back to, so it is
            // forgotten.
            if (previous != null && !isComplete(dir(previous.build))) previous = null;
            serve(active);
            save();
        }
        return served == null ? null : dir(served.build).getAbsolutePath();
    }

    /**
     * Sets served and overlay together; if the overlay fails to load both are cleared and the
     * embedded bundle is served.
     */
    private void serve(Info info) {
        LiveOverlay candidate = info == null ? null : LiveOverlay.load(dir(info.build), embeddedIndex());
        served = candidate == null ? null : info;
        overlay = candidate;
    }

    public LiveOverlay overlay() {
        return overlay;
    }

    /**
     * Read once from the APK; when the asset is missing the index is an empty map and the miss is
     * logged.
     */
    synchronized Map<String, String[]> embeddedIndex() {
        if (embIndex == null) {
            String text = null;
            try (InputStream in = embedded.open(LiveOverlay.EMBEDDED_INDEX)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                text = out.toString("UTF-8");
            } catch (IOException e) {
                Log.w(TAG, "no live-embedded.json in the APK: every file comes from the network");
            }
            embIndex = text == null ? new HashMap<String, String[]>() : LiveOverlay.parseIndex(text);
        }
        return embIndex;
    }

    /**
     * Without a running trial the current active becomes the fallback; during a trial the active
     * is itself unconfirmed, so it is deleted and previous stays the last confirmed build.
     */
    private void promotePending() {
        if (trialBuild == 0) previous = active;
        else if (active != null) deleteTree(dir(active.build));
        active = pending;
        pending = null;
        trialBuild = active.build;
        trialLaunches = 1;
        fresh = true;
    }

    /**
     * Blacklists the build once, deletes its directory and, if it was active, falls back to a
     * complete previous build or else to embedded; callers must serve and save afterwards.
     */
    private void rollback(long build) {
        if (!blacklist.contains(build)) blacklist.add(build);
        while (blacklist.size() > LiveConfig.BLACKLIST_MAX) blacklist.remove(0);
        // When the build is not active, a placeholder with version "0.0.0" stands for it in
        // status().
        Info offender = active != null && active.build == build
            ? active
            : new Info(build, "0.0.0", -1);
        deleteTree(dir(build));
        if (active != null && active.build == build) {
            active = previous != null && isComplete(dir(previous.build)) ? previous : null;
            previous = null;
        }
        trialBuild = 0;
        trialLaunches = 0;
        fresh = false;
        rolledBack = offender;
        Log.w(TAG, "live bundle " + build + " never confirmed ready: rolled back");
    }

    /**
     * Confirms the trial only when the served build is the trial build; the previous build is then
     * deleted since it is no longer a rollback target. fresh is cleared on every call.
     */
    public synchronized void ready() {
        if (trialBuild > 0 && served != null && served.build == trialBuild) {
            trialBuild = 0;
            trialLaunches = 0;
            if (previous != null) deleteTree(dir(previous.build));
            previous = null;
            save();
        }
        fresh = false;
    }

    public synchronized boolean onTrial() {
        return trialBuild > 0 && served != null && served.build == trialBuild;
    }

    /**
     * Returns null when not on trial, an empty string when the fallback is the embedded bundle,
     * otherwise the new served path.
     */
    public synchronized String rollbackNow() {
        if (!onTrial()) return null;
        rollback(trialBuild);
        serve(active);
        save();
        return served == null ? "" : dir(served.build).getAbsolutePath();
    }

    /**
     * Promotes without waiting for a relaunch; returns null when nothing is pending, it is
     * blacklisted or its overlay fails to load.
     */
    public synchronized String activatePending() {
        if (pending == null || blacklist.contains(pending.build)) return null;
        if (LiveOverlay.load(dir(pending.build), embeddedIndex()) == null) return null;
        promotePending();
        serve(active);
        save();
        return served == null ? null : dir(served.build).getAbsolutePath();
    }

    /**
     * "active" describes the served bundle, or the embedded build with source "embedded" when
     * nothing live is served.
     */
    public synchronized JSONObject status() {
        try {
            JSONObject json = new JSONObject();
            json
                .put("supported", true)
                .put("shellApi", LiveConfig.SHELL_API)
                .put("channel", distChannel)
                .put("state", state);
            JSONObject activeJSON = served == null
                ? new Info(embeddedBuild, embeddedVersion, embeddedProtocol).json().put("source", "embedded")
                : served.json().put("source", "live");
            if (fresh && served != null) activeJSON.put("fresh", true);
            json.put("active", activeJSON);
            json.put("pending", pending == null ? JSONObject.NULL : pending.json());
            json.put("remote", remote == null ? JSONObject.NULL : remote.json());
            // doneBytes is capped at totalBytes so the reported fraction never exceeds 1.
            if ("downloading".equals(state) && totalBytes >= 0) {
                json.put(
                    "progress",
                    new JSONObject()
                        .put("doneBytes", Math.min(doneBytes.get(), totalBytes))
                        .put("totalBytes", totalBytes)
                );
            }
            if (rolledBack != null) json.put("rolledBack", rolledBack.json());
            // The envelope is exposed only while in the "verify" state.
            if ("verify".equals(state) && awaiting != null) json.put("envelope", awaiting.text);
            return json;
        } catch (JSONException e) {
            // Only reachable if org.json rejects a value put above.
            throw new IllegalStateException(e);
        }
    }

    /**
     * resolved is delivered through Once, so at most once per check; staged follows only after a
     * bundle is staged.
     */
    public interface Listener {

        void resolved(JSONObject status);
        void staged(JSONObject status);
    }

    // Without native Ed25519 the check stops in "verify" with the envelope
    // held; approve() resumes it once the given digest matches.
    public void check(final Listener listener, final long now) {
        // A running check or a held envelope returns the current status at once without queueing
        // work.
        synchronized (this) {
            if (running || "verify".equals(state)) {
                listener.resolved(status());
                return;
            }
            // Within CHECK_MIN_GAP_MS of a check that produced a result, the state is rebuilt from
            // that result and no network request is made.
            if (lastResult != null && now - lastCheck < LiveConfig.CHECK_MIN_GAP_MS) {
                state = lastResultState();
                shellAfterCheck();
                listener.resolved(status());
                return;
            }
            running = true;
            state = "checking";
        }
        // Once ensures the listener's first answer wins, e.g. "downloading" from prepare, and
        // later end() calls do not call it again.
        worker.execute(() -> runCheck(new Once(listener), now));
    }

    /**
     * Notifies the shell updater even without APK details, unlike newerApk which requires them.
     */
    private void needShell() {
        if (shellUpdater != null)
            shellUpdater.needed(remote == null ? null : remote.version, remoteApk);
    }

    private void newerApk() {
        if (shellUpdater != null && remoteApk != null)
            shellUpdater.needed(remote == null ? null : remote.version, remoteApk);
    }

    // Tells the shell updater when the bundle needs a newer shell, or when
    // the manifest names an APK.
    private void shellAfterCheck() {
        if ("shell-too-old".equals(lastResultState())) needShell();
        else newerApk();
    }

    /**
     * A staged pending build takes precedence over any stored result.
     */
    private String lastResultState() {
        if (pending != null) return "staged";
        if ("shell-too-old".equals(lastResult)) return "shell-too-old";
        return "up-to-date";
    }

    private void runCheck(Once once, long now) {
        try {
            if (!device.online()) {
                end("offline", once);
                return;
            }
            String tag;
            synchronized (this) {
                // The ETag is sent only after a result was recorded, so the first check always
                // receives a full body.
                tag = lastResult != null ? etag : null;
            }
            Fetch fetch = net.envelope(LiveConfig.CHANNEL, tag);
            // An unchanged envelope keeps the stored result and only refreshes lastCheck.
            if (fetch.code == 304) {
                synchronized (this) {
                    lastCheck = now;
                    save();
                }
                shellAfterCheck();
                end(lastResultState(), once);
                return;
            }
            LiveManifest.Envelope envelope = LiveManifest.parseEnvelope(
                fetch.body,
                keys
            );
            // Without native signature verification the envelope is parked and the check ends in
            // "verify" for approve().
            if (!nativeEd25519) {
                synchronized (this) {
                    awaiting = envelope;
                    awaitingEtag = fetch.etag;
                }
                end("verify", once);
                return;
            }
            LiveManifest.verifyNative(envelope);
            proceed(envelope, fetch.etag, once, now);
        } catch (LiveException e) {
            Log.w(TAG, "envelope refused: " + e.code);
            end("error", once);
        } catch (IOException e) {
            Log.w(TAG, "live check failed: " + e.getMessage());
            end("error", once);
        } catch (RuntimeException e) {
            Log.w(TAG, "live check failed", e);
            end("error", once);
        }
    }

    /**
     * The digest must equal the held envelope's digest; otherwise the listener gets the unchanged
     * status.
     */
    public void approve(String digest, Listener listener, long now) {
        LiveManifest.Envelope envelope;
        String etag;
        synchronized (this) {
            envelope = awaiting;
            etag = awaitingEtag;
            if (
                envelope == null ||
                running ||
                digest == null ||
                !envelope.digest().equals(digest)
            ) {
                listener.resolved(status());
                return;
            }
            // Cleared under the lock before the task is queued, so a repeated approve() finds
            // nothing to reuse.
            awaiting = null;
            running = true;
            state = "checking";
        }
        worker.execute(() -> {
            Once once = new Once(listener);
            try {
                proceed(envelope, etag, once, now);
            } catch (LiveException e) {
                Log.w(TAG, "manifest refused: " + e.code);
                end("error", once);
            } catch (Exception e) {
                Log.w(TAG, "live preparation failed: " + e.getMessage());
                end("error", once);
            }
        });
    }

    /**
     * status() is taken after the lock is released; the held envelope survives only when the new
     * state is "verify".
     */
    private void end(String resolved, Once once) {
        synchronized (this) {
            state = resolved;
            running = false;
            if (!"verify".equals(resolved)) awaiting = null;
        }
        once.resolve(status());
    }

    /**
     * remote and remoteApk are updated whatever the verdict; a non-accept verdict is saved with
     * its etag so a later 304 maps back to the same result.
     */
    private void proceed(LiveManifest.Envelope envelope, String tag, Once once, long now)
        throws LiveException, IOException {
        LiveManifest manifest = LiveManifest.parseVerified(envelope.manifestText, LiveConfig.CHANNEL);
        String verdict;
        synchronized (this) {
            remote = Info.of(manifest);
            remoteApk = manifest.apk;
            verdict = LiveManifest.acceptance(
                manifest.build,
                manifest.shellMin,
                LiveConfig.SHELL_API,
                activeBuild(),
                pending == null ? 0L : pending.build,
                embeddedBuild,
                blacklist
            );
            if (!"accept".equals(verdict)) {
                lastResult = verdict;
                etag = tag;
                lastCheck = now;
                save();
            }
        }
        if ("shell-too-old".equals(verdict)) {
            needShell();
        } else if (!"accept".equals(verdict)) {
            newerApk();
        }
        if (!"accept".equals(verdict)) {
            // "up-to-date" while a build is already pending is reported as "staged".
            end(pending != null && "up-to-date".equals(verdict) ? "staged" : verdict, once);
            return;
        }
        try {
            if (!prepare(envelope, manifest, once)) {
                end("no-space", once);
                return;
            }
        } catch (IOException e) {
            // No progress is reported after a failed download.
            synchronized (this) {
                totalBytes = -1;
            }
            throw e;
        }
        synchronized (this) {
            // A different build staged earlier is replaced and its directory removed.
            if (pending != null && pending.build != manifest.build)
                deleteTree(dir(pending.build));
            pending = Info.of(manifest);
            lastResult = "staged";
            etag = tag;
            lastCheck = now;
            // Staged: no progress is reported any more.
            totalBytes = -1;
            // Runs after pending is set, so the new build directory survives.
            cleanBundles();
            save();
        }
        end("staged", once);
        // Called after end(), whose resolve is usually ignored because prepare already answered
        // with "downloading".
        once.listener.staged(status());
        newerApk();
    }

    /**
     * Returns false when disk space is short and throws IOException on any other failure; on
     * success the bundle sits in dir(build) with its markers written.
     */
    private boolean prepare(
        LiveManifest.Envelope envelope,
        LiveManifest manifest,
        Once once
    ) throws IOException {
        File staging = new File(root, "staging");
        File work = new File(staging, String.valueOf(manifest.build));
        Map<String, String[]> emb = embeddedIndex();
        Map<String, File> reusable = reusableFiles(emb);
        int n = manifest.files.size();
        int[] strategy = new int[n]; // 0 embedded 1 keep 2 link 3 download
        File[] targets = new File[n];
        // The trailing separator keeps a sibling like staging/421 from matching staging/42; a path
        // such as "../41/a.js" resolves outside and is refused.
        String workRoot = work.getCanonicalPath() + File.separator;
        long downloads = 0;
        for (int i = 0; i < n; i++) {
            LiveManifest.FileEntry file = manifest.files.get(i);
            File target = new File(work, file.path);
            String canonical = target.getCanonicalPath();
            if (!canonical.startsWith(workRoot)) {
                throw new IOException("path escapes the bundle");
            }
            targets[i] = target;
            File reuse = reusable.get(file.sha);
            // Order of preference: identical embedded file, same-size file left from an earlier
            // staging of this build, same-sha file from another bundle, then download, whose bytes
            // are summed.
            if (LiveOverlay.embeddedSame(emb, file.path, file.sha, file.size)) {
                strategy[i] = 0;
            } else if (target.isFile() && target.length() == file.size) {
                strategy[i] = 1;
            } else if (reuse != null && reuse.length() == file.size) {
                strategy[i] = 2;
            } else {
                strategy[i] = 3;
                downloads += file.size;
            }
        }
        // Only download bytes count, e.g. 30 MB to fetch needs 30 MB plus DISK_MARGIN free.
        if (
            device.usableSpace(root) <
            LiveConfig.DISK_MARGIN + downloads
        ) {
            return false;
        }
        // Staging of other builds is removed, while this build's directory is kept so earlier
        // files can be reused.
        File[] stale = staging.listFiles();
        if (stale != null) {
            for (File entry : stale) {
                if (!entry.getName().equals(work.getName())) deleteTree(entry);
            }
        }
        if (!work.isDirectory() && !work.mkdirs()) {
            throw new IOException("staging not created");
        }
        // Progress is reset before resolving, so the listener's first answer shows "downloading"
        // with the total.
        synchronized (this) {
            doneBytes.set(0);
            totalBytes = downloads;
            state = "downloading";
        }
        once.resolve(status());

        List<Integer> toDownload = new ArrayList<>();
        Set<String> keep = new HashSet<>();
        for (int i = 0; i < n; i++) {
            LiveManifest.FileEntry file = manifest.files.get(i);
            if (strategy[i] == 0) continue;
            keep.add(file.path);
            File target = targets[i];
            boolean ok;
            if (strategy[i] == 1) {
                // Kept files must match their sha; kept or linked files that fail are deleted,
                // moved to the download list and their size is added to the total.
                ok = file.sha.equals(hashFile(target));
            } else if (strategy[i] == 2) {
                ok = linkOrCopy(reusable.get(file.sha), target, file.sha);
            } else {
                ok = false;
            }
            if (!ok) {
                if (strategy[i] != 3) {
                    target.delete();
                    synchronized (this) {
                        totalBytes += file.size;
                    }
                }
                toDownload.add(i);
            }
        }
        // Downloads run on DOWNLOAD_THREADS threads; futures are awaited in order, the first
        // failure is rethrown as IOException, and shutdownNow interrupts the rest.
        ExecutorService pool = Executors.newFixedThreadPool(
            LiveConfig.DOWNLOAD_THREADS,
            task -> lowPriority(task, "live-dl")
        );
        try {
            List<Future<Void>> jobs = new ArrayList<>();
            for (int index : toDownload) {
                LiveManifest.FileEntry file = manifest.files.get(index);
                File target = targets[index];
                jobs.add(
                    pool.submit(() -> {
                        downloadWithRetries(file, target);
                        return null;
                    })
                );
            }
            for (Future<Void> job : jobs) {
                try {
                    job.get();
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof IOException
                        ? (IOException) cause
                        : new IOException(String.valueOf(cause));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("interrupted");
                }
            }
        } finally {
            pool.shutdownNow();
        }
        // Removes staged files not named by this manifest, including ones now covered by the
        // embedded bundle.
        prune(work, work, keep);
        writeAtomic(
            new File(work, ".manifest.json"),
            envelope.text.getBytes(StandardCharsets.UTF_8)
        );
        // Written last, so isComplete is true only after every file and the manifest are in place.
        writeAtomic(new File(work, ".complete"), new byte[0]);

        File destination = dir(manifest.build);
        // An existing directory with the same build number is removed so the rename can succeed.
        deleteTree(destination);
        if (!work.renameTo(destination)) {
            throw new IOException("bundle rename failed");
        }
        deleteTree(staging);
        // A bundle that still fails to load is deleted instead of being staged.
        if (LiveOverlay.load(destination, emb) == null) {
            deleteTree(destination);
            throw new IOException("overlay incomplete");
        }
        return true;
    }

    /**
     * Tries retryDelaysMs.length + 1 times, e.g. delays {1000, 5000} give three attempts with 1 s
     * and 5 s waits, then rethrows the last error.
     */
    private void downloadWithRetries(LiveManifest.FileEntry file, File target)
        throws IOException {
        File parent = target.getParentFile();
        // Parent creation is rechecked because another download thread may create the same
        // directory at the same time.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("mkdir failed");
        }
        File part = new File(target.getPath() + ".part");
        IOException last = null;
        for (int attempt = 0; attempt <= retryDelaysMs.length; attempt++) {
            AtomicLong counted = new AtomicLong();
            try {
                net.object(file.sha, file.size, part, target, n -> {
                    counted.addAndGet(n);
                    doneBytes.addAndGet(n);
                });
                return;
            } catch (IOException e) {
                last = e;
                // Bytes reported by the failed attempt are taken back so progress is not counted
                // twice.
                doneBytes.addAndGet(-counted.get());
                if (attempt == retryDelaysMs.length) break;
                try {
                    Thread.sleep(retryDelaysMs[attempt]);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw new IOException("interrupted");
                }
            }
        }
        throw last;
    }

    /**
     * Reads each complete bundle's stored envelope, whose "manifest" string holds a files array of
     * [path, sha, size]; the first bundle holding a sha wins and unreadable bundles are skipped.
     */
    private Map<String, File> reusableFiles(Map<String, String[]> emb) {
        Map<String, File> reusable = new HashMap<>();
        Set<Long> seen = new HashSet<>();
        // Files of the served, active, pending and previous bundles, keyed by
        // sha, that can be linked instead of downloaded.
        Info[] candidates;
        synchronized (this) {
            candidates = new Info[] { served, active, pending, previous };
        }
        for (Info info : candidates) {
            if (info == null || !seen.add(info.build)) continue;
            File dir = dir(info.build);
            if (!isComplete(dir)) continue;
            try {
                JSONObject envelope = new JSONObject(readText(new File(dir, ".manifest.json")));
                JSONArray files = new JSONObject(envelope.getString("manifest")).getJSONArray("files");
                for (int index = 0; index < files.length(); index++) {
                    JSONArray entry = files.getJSONArray(index);
                    String path = entry.getString(0);
                    String sha = entry.getString(1);
                    long size = entry.getLong(2);
                    // Invalid paths and files matching the embedded bundle are never offered for
                    // reuse.
                    if (reusable.containsKey(sha) || LiveManifest.pathError(path) != null) continue;
                    if (LiveOverlay.embeddedSame(emb, path, sha, size)) continue;
                    File file = new File(dir, path);
                    if (file.isFile() && file.length() == size) reusable.put(sha, file);
                }
            } catch (Exception e) {
                Log.w(TAG, "bundle " + info.build + " not reusable: " + e.getMessage());
            }
        }
        return reusable;
    }

    /**
     * A link is accepted when its length matches the source; a copy must match the sha, and any
     * failure returns false so the file is downloaded.
     */
    private boolean linkOrCopy(File source, File target, String sha) {
        File parent = target.getParentFile();
        if (parent != null) parent.mkdirs();
        target.delete();
        if (linker != null) {
            try {
                linker.link(source, target);
                if (target.isFile() && target.length() == source.length()) return true;
            } catch (IOException e) {
                Log.w(TAG, "link failed, copy: " + e.getMessage());
            }
            target.delete();
        }
        try {
            return copyChecked(new FileInputStream(source), target, sha);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Descends into real directories and deletes those left empty; files and links are compared by
     * canonical path relative to root with '/' separators, and any outside root or not in keep are
     * deleted.
     */
    private static void prune(File root, File dir, Set<String> keep) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) return;
        String prefix = root.getCanonicalPath() + File.separator;
        for (File child : children) {
            if (child.isDirectory() && !isLink(child)) {
                prune(root, child, keep);
                String[] rest = child.list();
                if (rest != null && rest.length == 0) child.delete();
                continue;
            }
            String canonical = child.getCanonicalPath();
            String rel = canonical.startsWith(prefix)
                ? canonical.substring(prefix.length()).replace(File.separatorChar, '/')
                : null;
            if (rel == null || !keep.contains(rel)) deleteTree(child);
        }
    }

    /**
     * Both markers are written at the end of prepare, so their presence means staging finished.
     */
    static boolean isComplete(File dir) {
        return new File(dir, ".complete").isFile() && new File(dir, ".manifest.json").isFile();
    }

    /**
     * Returns null on a read error, so a comparison with an expected sha fails.
     */
    static String hashFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = LiveVerifier.sha256();
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) digest.update(buf, 0, n);
            return LiveVerifier.hex(digest.digest());
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Closes the given stream and deletes the target when reading, writing or the sha check fails.
     */
    static boolean copyChecked(InputStream in, File target, String sha) {
        File parent = target.getParentFile();
        if (parent != null) parent.mkdirs();
        MessageDigest digest = LiveVerifier.sha256();
        try (InputStream input = in; OutputStream output = new FileOutputStream(target)) {
            byte[] buf = new byte[65536];
            for (int n; (n = input.read(buf)) > 0; ) {
                digest.update(buf, 0, n);
                output.write(buf, 0, n);
            }
        } catch (IOException e) {
            target.delete();
            return false;
        }
        if (!LiveVerifier.hex(digest.digest()).equals(sha)) {
            target.delete();
            return false;
        }
        return true;
    }

    /**
     * Deletes every all-digit directory other than active, pending and previous; staging and
     * state.json do not match the pattern.
     */
    private void cleanBundles() {
        File[] children = root.listFiles();
        if (children == null) return;
        Set<String> keep = new HashSet<>();
        for (Info info : new Info[] { active, pending, previous }) {
            if (info != null) keep.add(String.valueOf(info.build));
        }
        for (File child : children) {
            if (child.isDirectory() && child.getName().matches("\\d+") && !keep.contains(child.getName())) {
                deleteTree(child);
            }
        }
    }

    static String readText(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }

    /**
     * Syncs the temporary file before renaming; if the rename fails the target is deleted and
     * renaming retried, leaving a short window with no file.
     */
    static void writeAtomic(File file, byte[] bytes) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) parent.mkdirs();
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(bytes);
            out.getFD().sync();
        }
        if (!tmp.renameTo(file)) {
            file.delete();
            if (!tmp.renameTo(file)) throw new IOException("rename " + file.getName());
        }
    }

    static void deleteTree(File path) {
        if (path == null || !path.exists()) return;
        // Links are removed without descending, so the files they point to are kept.
        File[] children = isLink(path) ? null : path.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        path.delete();
    }

    /**
     * A path whose canonical form differs from its canonical parent plus its name ends in a
     * symbolic link; an IOException is treated as a link so deleteTree will not recurse.
     */
    private static boolean isLink(File path) {
        try {
            File absolute = path.getAbsoluteFile();
            File parent = absolute.getParentFile();
            return parent != null &&
                !path.getCanonicalFile().equals(
                    new File(parent.getCanonicalFile(), path.getName())
                );
        } catch (IOException e) {
            return true;
        }
    }

    private static void deleteChildren(File path) {
        File[] children = path.listFiles();
        if (children == null) return;
        for (File child : children) deleteTree(child);
    }

    /**
     * Wraps a listener so resolved fires for the first status only, whichever path reaches it.
     */
    private static final class Once {

        private final AtomicBoolean done = new AtomicBoolean();
        private final Listener listener;

        Once(Listener listener) {
            this.listener = listener;
        }

        void resolve(JSONObject status) {
            if (done.compareAndSet(false, true)) listener.resolved(status);
        }
    }

    static final class Info {

        final long build;
        final String version;
        final int protocol;

        Info(long build, String version, int protocol) {
            this.build = build;
            this.version = version;
            this.protocol = protocol;
        }

        /**
         * A negative protocol means unknown and is left out of the JSON.
         */
        JSONObject json() throws JSONException {
            JSONObject json = new JSONObject().put("build", build).put("version", version);
            return protocol < 0 ? json : json.put("protocol", protocol);
        }

        /**
         * A missing object or a build of 0 or less yields null, so absent slots read back as
         * empty.
         */
        static Info of(JSONObject json) {
            if (json == null || json.optLong("build") <= 0) return null;
            return new Info(
                json.optLong("build"),
                json.optString("version", "0.0.0"),
                json.optInt("protocol", -1)
            );
        }

        static Info of(LiveManifest manifest) {
            return new Info(manifest.build, manifest.version, manifest.protocol);
        }
    }

    public static synchronized LiveStore get(Context context) {
        if (instance == null) {
            // The application context is kept when available, since the singleton outlives any
            // caller.
            Context app = context.getApplicationContext() != null
                ? context.getApplicationContext()
                : context;
            String embeddedVersion = null;
            try (InputStream in = app.getAssets().open("public/version.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                embeddedVersion = out.toString("UTF-8");
            } catch (IOException e) {
                Log.w(TAG, "no embedded version.json");
            }
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(
                Context.CONNECTIVITY_SERVICE
            );
            Device device = new Device() {
                @Override
                public boolean online() {
                    NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
                    return info != null && info.isConnected();
                }

                @Override
                public boolean metered() {
                    // With no ConnectivityManager the network is reported as metered.
                    return cm == null || cm.isActiveNetworkMetered();
                }

                @Override
                public long usableSpace(File dir) {
                    return dir.getUsableSpace();
                }
            };
            // Bundles live under the no-backup files directory.
            instance = new LiveStore(
                new File(app.getNoBackupFilesDir(), "live"),
                path -> app.getAssets().open("public/" + path),
                embeddedVersion,
                device,
                shellIdOf(app),
                LiveConfig.distributionChannel(),
                LiveConfig.keys(),
                LiveVerifier.nativeAvailable(),
                new LiveDownloader(LiveConfig.baseUrls())
            );
            instance.linker = (existing, link) -> {
                try {
                    Os.link(existing.getAbsolutePath(), link.getAbsolutePath());
                } catch (ErrnoException e) {
                    throw new IOException(e.getMessage());
                }
            };
            try {
                instance.shellUpdater = ShellInstall.create(app);
            } catch (Throwable t) {
                // A failing shell updater must not take the live-update path down.
                Log.w(TAG, "shell update unavailable", t);
            }
        }
        return instance;
    }

    /**
     * Combines version code, version name and last update time, so even reinstalling the same
     * version changes it; "unknown" is returned when the package lookup fails.
     */
    private static String shellIdOf(Context context) {
        try {
            PackageInfo info = context
                .getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
            long code = Build.VERSION.SDK_INT >= 28
                ? info.getLongVersionCode()
                : info.versionCode;
            return code + "/" + info.versionName + "/" + info.lastUpdateTime;
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * A failing launch is logged and the embedded bundle stays in use; the stored server base path
     * is then always cleared.
     */
    public static void prepareLaunch(Context context) {
        try {
            get(context).launch();
        } catch (Throwable t) {
            Log.w(TAG, "live launch failed: embedded bundle", t);
        }
        persistServerPath(context, null);
    }

    // commit() rather than apply(): the value is written when this returns.
    static void persistServerPath(Context context, String path) {
        // A null path is stored as an empty string.
        context
            .getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
            .edit()
            .putString("serverBasePath", path == null ? "" : path)
            .commit();
    }
}
