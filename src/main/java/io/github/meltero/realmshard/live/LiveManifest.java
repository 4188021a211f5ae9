/*
 * Checks a signed manifest in stages and turns it into an immutable LiveManifest. parseEnvelope
 * does the structural checks on the envelope and looks up the public key by kid. verifyNative then
 * checks the Ed25519 signature over the exact manifest string. parseVerified does not check the
 * signature itself, so it must run only after verifyNative; it parses that string, runs validate
 * and builds the file list. acceptance finally compares the manifest's build and shellMin with the
 * caller's state.
 */
package io.github.meltero.realmshard.live;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsing and validation of the live manifest and its signed envelope.
 *
 * <p>The signature covers the exact bytes of the {@code manifest} string and is checked
 * before that string is parsed; a manifest breaking any rule is refused in its entirety,
 * and {@code files} must be sorted by path.</p>
 */
public final class LiveManifest {

    /**
     * Channel path: segments of [A-Za-z0-9._-] that do not start with a dot, depth at most 8,
     * segments at most 100 characters. Overall length and Windows reserved names are checked
     * separately in {@link #pathError}.
     */
    public static final Pattern PATH_RE = Pattern.compile(
            "^[A-Za-z0-9_-][A-Za-z0-9._-]{0,99}(/[A-Za-z0-9_-][A-Za-z0-9._-]{0,99}){0,7}$");

    /**
     * Matched against each path segment, case-insensitively and with any suffix after a dot, so
     * "CON.txt", "aux.html" and "com1.js" are all refused.
     */
    private static final Pattern WINDOWS_RESERVED = Pattern.compile(
            "^(con|prn|aux|nul|com[1-9]|lpt[1-9])(\\..*)?$", Pattern.CASE_INSENSITIVE);

    /**
     * Only lowercase hex is accepted, so an uppercase digest fails even when its value is right.
     */
    public static final Pattern SHA256_RE = Pattern.compile("^[0-9a-f]{64}$");

    /**
     * Each component has at most 9 digits and no leading zero, so "01.2.3" is refused and every
     * component fits in an int.
     */
    private static final Pattern SEMVER_RE = Pattern.compile(
            "^(0|[1-9]\\d{0,8})\\.(0|[1-9]\\d{0,8})\\.(0|[1-9]\\d{0,8})$");

    /**
     * 86 base64 characters plus "==" decode to exactly 64 bytes, the length of an Ed25519
     * signature.
     */
    private static final Pattern SIG_RE = Pattern.compile("^[A-Za-z0-9+/]{86}==$");

    private static final Pattern COMMIT_RE = Pattern.compile("^[0-9a-f]{40}$");

    /**
     * Only the shape is checked: fixed digit positions, optional 1 to 3 fraction digits and a
     * trailing Z, so an offset such as +01:00 is refused.
     */
    private static final Pattern ISO_RE = Pattern.compile(
            "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d{1,3})?Z$");

    /** Allowed extensions. */
    public static final Set<String> EXTENSIONS = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList(".html", ".js", ".mjs", ".css", ".json", ".webp", ".png", ".svg",
                    ".ogg", ".mp3", ".woff", ".woff2", ".webmanifest", ".txt")));

    /** Structurally checked envelope; its signature is verified by {@link #verifyNative}. */
    public static final class Envelope {
        /**
         * Whole envelope text as received.
         */
        public final String text;
        public final String kid;
        /**
         * Exact string the signature covers; parseVerified later parses this same string.
         */
        public final String manifestText;
        public final byte[] sig;
        /**
         * Key string taken from the caller's key map for kid, passed as-is to LiveVerifier.verify.
         */
        public final String pubB64;

        Envelope(String text, String kid, String manifestText, byte[] sig, String pubB64) {
            this.text = text;
            this.kid = kid;
            this.manifestText = manifestText;
            this.sig = sig;
            this.pubB64 = pubB64;
        }

        /** Identity of a manifest: SHA-256 (hex) of the exact bytes of the manifest string. */
        public String digest() {
            // Hashes the same UTF-8 bytes the signature covers, so two envelopes carrying an
            // identical manifest string share a digest.
            return LiveVerifier.sha256Hex(manifestText.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One file of the manifest: {@code files} is an array of [path, sha256, size]. */
    public static final class FileEntry {
        public final String path;
        public final String sha;
        public final long size;

        FileEntry(String path, String sha, long size) {
            this.path = path;
            this.sha = sha;
            this.size = size;
        }
    }

    /** APK reference of the {@code apk} block. */
    public final ShellUpdater.ApkInfo apk;

    /** Exact signed string of the manifest. */
    public final String text;

    public final String channel;
    public final String version;
    public final long build;
    public final int protocol;
    public final int shellMin;
    public final long totalBytes;
    public final List<FileEntry> files;

    /**
     * Fields are read with opt* because validate has already checked their types; calling this on
     * an unvalidated object would silently yield defaults.
     */
    private LiveManifest(String text, JSONObject j, List<FileEntry> files) {
        JSONObject ap = j.optJSONObject("apk");
        // Left null when the apk block is absent; validate allows the block only on the android
        // channel.
        this.apk = ap == null ? null : new ShellUpdater.ApkInfo(
                ap.optLong("versionCode"), ap.optString("sha256"), ap.optLong("size"));
        this.text = text;
        this.channel = j.optString("channel");
        this.version = j.optString("version");
        this.build = j.optLong("build");
        this.protocol = j.optInt("protocol");
        this.shellMin = j.optInt("shellMin");
        this.totalBytes = j.optLong("totalBytes");
        this.files = Collections.unmodifiableList(files);
    }

    /** Reason a path breaks the manifest rules, or null if it is allowed. */
    public static String pathError(Object p) {
        if (!(p instanceof String)) return "not a string";
        String s = (String) p;
        // The overall length is checked before the regex, because PATH_RE alone would allow 8
        // segments of 100 characters.
        if (s.length() > LiveConfig.MAX_PATH_LENGTH) return "too long";
        if (!PATH_RE.matcher(s).matches()) return "characters, depth or segment not allowed";
        // The -1 limit keeps trailing empty segments, though PATH_RE already rejects empty
        // segments.
        for (String c : s.split("/", -1)) {
            if (WINDOWS_RESERVED.matcher(c).matches()) return "reserved Windows name";
        }
        int dot = s.lastIndexOf('.');
        // The extension counts only when the last dot follows the last slash: "img/logo.PNG" gives
        // ".png", which is accepted, while "v1.2/readme" gives "" and is refused.
        String ext = dot > s.lastIndexOf('/') ? s.substring(dot).toLowerCase(Locale.ROOT) : "";
        if (!EXTENSIONS.contains(ext)) return "extension not served";
        return null;
    }

    /**
     * Structural checks of the envelope: size, schema 1, algorithm, KNOWN key id, shape of
     * the signature. Runs before the cryptography.
     */
    public static Envelope parseEnvelope(String text, Map<String, String> keys) throws LiveException {
        // The size is measured in UTF-8 bytes before any JSON parsing, so an oversized body is
        // refused without being parsed.
        if (text.getBytes(StandardCharsets.UTF_8).length > LiveConfig.ENVELOPE_MAX) {
            throw new LiveException("size", "envelope too big");
        }
        JSONObject e;
        try {
            e = new JSONObject(text);
        } catch (JSONException ex) {
            throw new LiveException("json", "envelope is not a JSON object");
        }
        // isInt refuses 1.0 and "1" because they are not Integer or Long; the second test then
        // pins the value to exactly 1.
        if (!isInt(e.opt("schema"), 1) || e.optLong("schema") != 1) {
            throw new LiveException("schema", "envelope schema unknown");
        }
        if (!"Ed25519".equals(e.opt("alg"))) {
            throw new LiveException("alg", "algorithm is not Ed25519");
        }
        Object kid = e.opt("kid");
        // An unknown kid is refused here, before any cryptography, and the key is taken from the
        // same map.
        if (!(kid instanceof String) || !keys.containsKey(kid)) {
            throw new LiveException("kid", "unknown key id");
        }
        Object ms = e.opt("manifest");
        if (!(ms instanceof String)) {
            throw new LiveException("manifest", "manifest is not a string");
        }
        Object sig = e.opt("sig");
        if (!(sig instanceof String) || !SIG_RE.matcher((String) sig).matches()) {
            throw new LiveException("sig", "signature is not 64 bytes");
        }
        // The signature is decoded to bytes only after SIG_RE has fixed its length.
        return new Envelope(text, (String) kid, (String) ms,
                LiveVerifier.base64((String) sig), keys.get(kid));
    }

    /** Cryptographic signature validation of an envelope by the real Ed25519. */
    public static void verifyNative(Envelope env) throws LiveException {
        boolean ok;
        try {
            // Any exception from the verifier becomes a "crypto" error, kept apart from "sig" for
            // a signature that simply does not match.
            ok = LiveVerifier.verify(env.manifestText, env.sig, env.pubB64);
        } catch (Exception crypto) {
            throw new LiveException("crypto", "Ed25519 unavailable");
        }
        if (!ok) throw new LiveException("sig", "bad signature");
    }

    /** Complete parsing of a verified manifest, throwing on the first violation. */
    public static LiveManifest parseVerified(String text, String expectChannel) throws LiveException {
        JSONObject j;
        try {
            j = new JSONObject(text);
        } catch (JSONException ex) {
            throw new LiveException("manifest", "manifest is not JSON");
        }
        List<String> errors = validate(j, expectChannel);
        // validate collects every violation, but only the first one is reported to the caller.
        if (!errors.isEmpty()) throw new LiveException("manifest", errors.get(0));
        // After an empty error list, files is known to be an array whose entries are all 3-element
        // arrays, so the opt* reads below cannot return null.
        JSONArray raw = j.optJSONArray("files");
        List<FileEntry> files = new ArrayList<>(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            JSONArray f = raw.optJSONArray(i);
            files.add(new FileEntry(f.optString(0), f.optString(1), f.optLong(2)));
        }
        return new LiveManifest(text, j, files);
    }

    /** JSON integer (Integer/Long, not a number turned into a string), lower bound included. */
    static boolean isInt(Object v, long min) {
        // 9007199254740991 is 2^53−1, the largest integer a JavaScript number represents exactly;
        // larger values and non-integral JSON numbers are refused.
        if (!(v instanceof Integer) && !(v instanceof Long)) return false;
        long n = ((Number) v).longValue();
        return n >= min && n <= 9007199254740991L;
    }

    /** Structural validation of the manifest; returns every violation found. */
    public static List<String> validate(JSONObject j, String expectChannel) {
        // Checks continue after a failure, so one call reports all problems; the only exception is
        // a files value that is not an array.
        List<String> errors = new ArrayList<>();
        if (!isInt(j.opt("schema"), 1) || j.optLong("schema") != 1) errors.add("schema unknown");
        if (!"realmshard".equals(j.opt("app"))) errors.add("app is not realmshard");
        Object channel = j.opt("channel");
        if (!"desktop".equals(channel) && !"android".equals(channel)) {
            errors.add("channel unknown");
        } else if (expectChannel != null && !expectChannel.equals(channel)) {
            errors.add("channel " + channel + ", expected " + expectChannel);
        }
        Object version = j.opt("version");
        if (!(version instanceof String) || !SEMVER_RE.matcher((String) version).matches()) {
            errors.add("version is not MAJOR.MINOR.PATCH");
        }
        if (!isInt(j.opt("build"), 1)) errors.add("build is not a positive integer");
        if (!isInt(j.opt("protocol"), 0)) errors.add("protocol is not an integer");
        if (!isInt(j.opt("shellMin"), 1)) errors.add("shellMin is not an integer >= 1");
        Object date = j.opt("date");
        if (!(date instanceof String) || !ISO_RE.matcher((String) date).matches()) {
            errors.add("date is not ISO UTC");
        }
        Object commit = j.opt("commit");
        // An explicit JSON null is accepted, but a missing key makes opt return Java null, which
        // differs from JSONObject.NULL, so an absent commit is an error.
        if (commit != JSONObject.NULL
                && !(commit instanceof String && COMMIT_RE.matcher((String) commit).matches())) {
            errors.add("commit is not 40 hex or null");
        }
        if (!"index.html".equals(j.opt("entry"))) errors.add("entry is not index.html");

        Object filesVal = j.opt("files");
        if (!(filesVal instanceof JSONArray)) {
            errors.add("files is not an array");
            // The early return also skips the fileCount, totalBytes and apk checks.
            return errors;
        }
        JSONArray files = (JSONArray) filesVal;
        // The loop still runs over an oversized array, so the per-entry errors are reported as
        // well.
        if (files.length() > LiveConfig.MAX_FILES) errors.add("too many files");

        Set<String> seen = new HashSet<>();
        String prev = null;
        boolean hasIndex = false;
        long total = 0;
        for (int i = 0; i < files.length(); i++) {
            Object entryVal = files.opt(i);
            if (!(entryVal instanceof JSONArray) || ((JSONArray) entryVal).length() != 3) {
                errors.add("file entry is not [path, sha256, size]");
                // A malformed entry does not update prev, seen or total.
                continue;
            }
            JSONArray entry = (JSONArray) entryVal;
            Object p = entry.opt(0);
            Object sha = entry.opt(1);
            Object size = entry.opt(2);

            String perr = pathError(p);
            if (perr != null) errors.add("path " + p + ": " + perr);

            if (!(sha instanceof String) || !SHA256_RE.matcher((String) sha).matches()) {
                errors.add("sha256 of " + p + " is not 64 lowercase hex");
            }

            // total sums only the sizes that pass isInt, so one bad size also produces a
            // totalBytes mismatch further down.
            if (!isInt(size, 0)) {
                errors.add("size of " + p + " is not an integer");
            } else {
                long sz = ((Number) size).longValue();
                if (sz > LiveConfig.MAX_FILE_BYTES) errors.add(p + ": file too big");
                total += sz;
            }

            if (p instanceof String) {
                String ps = (String) p;
                // Paths are compared lowercased, so "Logo.png" and "logo.png" collide, as they
                // would on a case-insensitive file system.
                if (!seen.add(ps.toLowerCase(Locale.ROOT))) {
                    errors.add("duplicate path (case ignored): " + ps);
                }
                // Order is String.compareTo (UTF-16 code units) and must strictly increase:
                // ["a.js", "B.js"] fails because uppercase letters sort before lowercase ones. An
                // equal pair fails both this check and the duplicate check.
                if (prev != null && prev.compareTo(ps) >= 0) {
                    errors.add("files not sorted by path at " + ps);
                }
                prev = ps;
                // Only a root-level "index.html" counts; "sub/index.html" does not.
                if ("index.html".equals(ps)) hasIndex = true;
            }
        }
        if (!hasIndex) errors.add("index.html is not in files");
        if (total > LiveConfig.MAX_TOTAL_BYTES) errors.add("total too big");

        Object fc = j.opt("fileCount");
        // fileCount is compared with the raw array length, malformed entries included.
        if (!isInt(fc, 0) || ((Number) fc).longValue() != files.length()) {
            errors.add("fileCount does not match files");
        }
        Object tb = j.opt("totalBytes");
        if (!isInt(tb, 0) || ((Number) tb).longValue() != total) {
            errors.add("totalBytes does not match files");
        }
        // has() is true even for "apk": null, which then fails as not an object on android.
        if (j.has("apk")) errors.addAll(apkErrors(j.opt("apk"), channel));
        return errors;
    }

    /**
     * The channel is checked first, so a desktop manifest gets only the channel error whatever the
     * block holds.
     */
    static List<String> apkErrors(Object apk, Object channel) {
        List<String> errors = new ArrayList<>();
        if (!"android".equals(channel)) {
            errors.add("apk is only for the android channel");
            return errors;
        }
        if (!(apk instanceof JSONObject)) {
            errors.add("apk is not an object");
            return errors;
        }
        JSONObject a = (JSONObject) apk;
        if (!isInt(a.opt("versionCode"), 1)
                || a.optLong("versionCode") > 2_100_000_000L) {
            errors.add("apk.versionCode is not a positive integer <= 2100000000");
        }
        Object sha = a.opt("sha256");
        if (!(sha instanceof String) || !SHA256_RE.matcher((String) sha).matches()) {
            errors.add("apk.sha256 is not 64 lowercase hex");
        }
        // The upper bound is ShellUpdater.MAX_APK_BYTES; the message repeats that value as a
        // literal.
        if (!isInt(a.opt("size"), 1) || a.optLong("size") > ShellUpdater.MAX_APK_BYTES) {
            errors.add("apk.size is not 1..314572800");
        }
        return errors;
    }

    /**
     * Acceptance decision of a manifest whose signature has been validated.
     * {@code rejectedBuilds} holds the builds already refused by the caller: a refused build
     * is reported as up to date so it is not retried until a newer build appears.
     */
    public static String acceptance(long build, int shellMin, int shellProtocol, long current,
                                    long pending, long failed, Collection<Long> rejectedBuilds) {
        // The shell check comes first, so an outdated shell is reported even for a build that
        // would otherwise count as up to date.
        if (shellMin > shellProtocol) return "shell-too-old";
        // A build must exceed current, pending and failed. With current 40, pending 0 and failed
        // 41, build 42 passes this check, while build 41 is reported as up to date.
        if (build <= Math.max(current, Math.max(pending, failed))) return "up-to-date";
        // A null collection counts as no rejected builds.
        if (rejectedBuilds != null && rejectedBuilds.contains(build)) return "up-to-date";
        return "accept";
    }
}
