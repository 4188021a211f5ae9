package io.github.meltero.realmshard.live;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Resolution of request paths against the {@code live/} overlay. Resolution only looks up
 * in-memory sets and does no I/O.
 *
 * <p>The root path, or a path without an extension when SPA fallback is asked for, resolves to
 * index.html; the Capacitor bridge files and {@code /favicon.ico} go to the delegate; other
 * paths are served from disk, by the delegate, or reported as not found.</p>
 */
public final class LiveOverlay {

    public static final int DELEGATE = 0;
    public static final int LOCAL = 1;
    public static final int NOT_FOUND = 2;

    /** Result of a resolution: {@code kind}, normalized {@code path}, real {@code file} if LOCAL. */
    public static final class Route {
        public final int kind;
        public final String path;
        public final File file;

        Route(int kind, String path, File file) {
            this.kind = kind;
            this.path = path;
            this.file = file;
        }
    }

    /** Name of the embedded index: path → [sha256, size]. */
    public static final String EMBEDDED_INDEX = "live-embedded.json";

    /**
     * A single shared route for bridge files. Its path is null because no overlay lookup takes
     * place.
     */
    private static final Route CAPACITOR = new Route(DELEGATE, null, null);

    public final File dir;
    public final long build;

    /** Paths present in {@code live/} whose content differs from the embedded copy. */
    final Set<String> local;

    /** All the paths of the manifest (embedded-identical ones included, served as DELEGATE). */
    final Set<String> paths;

    private LiveOverlay(File dir, long build, Set<String> local, Set<String> paths) {
        this.dir = dir;
        this.build = build;
        this.local = Collections.unmodifiableSet(local);
        this.paths = Collections.unmodifiableSet(paths);
    }

    /** Embedded index: path → [sha256, size]. A malformed index gives an empty map. */
    public static Map<String, String[]> parseIndex(String json) {
        Map<String, String[]> map = new HashMap<>();
        try {
            JSONObject files = new JSONObject(json).getJSONObject("files");
            for (Iterator<String> it = files.keys(); it.hasNext(); ) {
                String k = it.next();
                JSONArray v = files.getJSONArray(k);
                String sha = v.getString(0);
                long size = v.getLong(1);
                // Entries with a bad SHA or a negative size are dropped. Their paths then have to
                // be present on disk.
                if (LiveManifest.SHA256_RE.matcher(sha).matches() && size >= 0) {
                    // The size is stored as its decimal string, so embeddedSame compares
                    // String.valueOf(size), e.g. "1024".
                    map.put(k, new String[] { sha, String.valueOf(size) });
                }
            }
        } catch (Exception broken) {
            // Any structural error yields an empty index, so every manifest path must then be on
            // disk.
            return new HashMap<>();
        }
        return map;
    }

    /**
     * A manifest path is "already embedded" only if its CONTENT matches what is inside the APK:
     * same SHA *and* same size. A path absent from the index or with a different SHA must be
     * present on disk.
     */
    static boolean embeddedSame(Map<String, String[]> idx, String p, String sha, long size) {
        String[] e = idx.get(p);
        return e != null && e[0].equals(sha) && e[1].equals(String.valueOf(size));
    }

    /**
     * Loads the overlay from a complete {@code live/} directory, or returns null if it is
     * incomplete or inconsistent. Index: see {@link #parseIndex}.
     */
    public static LiveOverlay load(File dir, Map<String, String[]> embedded) {
        if (!LiveStore.isComplete(dir)) return null;
        try {
            JSONObject wrapper = new JSONObject(LiveStore.readText(new File(dir, ".manifest.json")));
            JSONObject manifest = new JSONObject(wrapper.getString("manifest"));
            JSONArray files = manifest.getJSONArray("files");
            // An empty file list cannot contain index.html and is refused early.
            if (files.length() == 0) return null;
            Set<String> local = new HashSet<>();
            Set<String> paths = new HashSet<>();
            for (int i = 0; i < files.length(); i++) {
                JSONArray f = files.getJSONArray(i);
                String p = f.getString(0);
                String sha = f.getString(1);
                long size = f.getLong(2);
                if (LiveManifest.pathError(p) != null || !LiveManifest.SHA256_RE.matcher(sha).matches()) {
                    return null;
                }
                paths.add(p);
                // Embedded-identical paths stay in paths but not in local, so they are served by
                // the delegate.
                if (embeddedSame(embedded, p, sha, size)) continue;
                File real = new File(dir, p);
                // Only existence and length are checked here. The content hash is not recomputed.
                if (!real.isFile() || real.length() != size) return null;
                local.add(p);
            }
            // A manifest without index.html is unusable.
            if (!paths.contains("index.html")) return null;
            return new LiveOverlay(dir, manifest.optLong("build"), local, paths);
        } catch (Exception broken) {
            return null;
        }
    }

    /**
     * @param spaFallback when true, a path whose last segment has no extension is an SPA
     *     route, answered by index.html. The Capacitor bridge files ({@code /cordova.js},
     *     {@code /_capacitor_*}) and {@code /favicon.ico} always go to the delegate.
     */
    public Route resolve(String path, boolean spaFallback) {
        if (path == null || path.isEmpty()) path = "/";
        // Bridge paths are matched on the raw request before normalization. The _capacitor_ and
        // cordova.js matches are case-sensitive; favicon.ico is not.
        if (path.startsWith("/_capacitor_")
                || path.equals("/cordova.js")
                || path.equalsIgnoreCase("/favicon.ico")) return CAPACITOR;
        String p = path;
        int slash = p.lastIndexOf('/');
        String base = p.substring(slash + 1);
        // With spaFallback, "/play/level" becomes index.html, while "/assets/app.js" keeps its
        // extension and is looked up as "assets/app.js".
        if (p.equals("/") || (spaFallback && !base.contains("."))) p = "index.html";
        else if (p.startsWith("/")) p = p.substring(1);
        // local is a subset of paths, so it is checked first: a changed file is served from disk.
        if (local.contains(p)) return new Route(LOCAL, p, new File(dir, p));
        if (paths.contains(p)) return new Route(DELEGATE, p, null);
        return new Route(NOT_FOUND, p, null);
    }

    /** MIME type by extension; unknown extensions give application/octet-stream. */
    public static String mime(String path) {
        String n = path.toLowerCase(Locale.ROOT);
        // A name without a dot gives lastIndexOf -1, so the whole name is taken as the extension
        // and usually falls to octet-stream.
        String ext = n.substring(n.lastIndexOf('.') + 1);
        switch (ext) {
            case "json": return "application/json";
            case "js": case "mjs": return "application/javascript";
            case "css": return "text/css";
            case "html": return "text/html";
            case "png": return "image/png";
            case "webp": return "image/webp";
            case "svg": return "image/svg+xml";
            case "ogg": return "audio/ogg";
            case "mp3": return "audio/mpeg";
            case "woff": return "font/woff";
            case "woff2": return "font/woff2";
            case "webmanifest": return "application/manifest+json";
            case "txt": return "text/plain";
            default: return "application/octet-stream";
        }
    }

    /**
     * Single HTTP range {@code bytes=a-b} (suffix {@code bytes=-n} included). Returns
     * [start, end], or null if absent/invalid → full body; {@code {-1,-1}} if unsatisfiable
     * (416).
     */
    public static long[] range(String header, long size) {
        if (header == null) return null;
        String h = header.trim();
        if (!h.regionMatches(true, 0, "bytes=", 0, 6)) return null;
        String spec = h.substring(6).trim();
        // Multi-range requests are not supported and fall back to the full body, not 416.
        if (spec.contains(",")) return null;
        int dash = spec.indexOf('-');
        if (dash < 0) return null;
        try {
            String a = spec.substring(0, dash).trim();
            String b = spec.substring(dash + 1).trim();
            long start;
            long end;
            if (a.isEmpty()) {
                if (b.isEmpty()) return null;
                long suffix = Long.parseLong(b);
                // "bytes=-0" asks for no bytes and is reported unsatisfiable rather than ignored.
                if (suffix <= 0) return new long[]{-1, -1};
                // With size 1000: "bytes=-200" gives [800, 999], and "bytes=-5000" is clamped to
                // [0, 999].
                start = Math.max(0, size - suffix);
                end = size - 1;
            } else {
                start = Long.parseLong(a);
                // With size 1000: "bytes=500-" gives [500, 999], and "bytes=900-5000" is clamped
                // to [900, 999].
                end = b.isEmpty() ? size - 1 : Math.min(Long.parseLong(b), size - 1);
            }
            // An empty file (size 0) makes every parsed range unsatisfiable, since start >= 0 =
            // size.
            if (start < 0 || start >= size || end < start) return new long[]{-1, -1};
            return new long[]{start, end};
        } catch (NumberFormatException bad) {
            return null;
        }
    }

    /**
     * Stream limited to [skip, skip + length[; the first {@code skip} bytes are skipped
     * before the stream is returned.
     */
    public static InputStream slice(InputStream data, long skip, long length) throws IOException {
        for (long left = skip; left > 0; ) {
            // skip may return 0 before end of stream. Reading one byte then either makes progress
            // or detects the end, so this loop cannot spin forever.
            long got = data.skip(left);
            if (got <= 0) {
                // A source shorter than skip ends the loop, and the returned stream is then simply
                // empty or short.
                if (data.read() < 0) break;
                got = 1;
            }
            left -= got;
        }
        return new FilterInputStream(data) {
            long remaining = length;

            @Override
            public int read() throws IOException {
                if (remaining <= 0) return -1;
                int c = super.read();
                if (c >= 0) remaining--;
                return c;
            }

            @Override
            public int read(byte[] buf, int off, int len) throws IOException {
                if (remaining <= 0) return -1;
                // The requested length is capped at remaining. The int cast is exact because the
                // min is never above len.
                int n = super.read(buf, off, (int) Math.min(len, remaining));
                if (n > 0) remaining -= n;
                return n;
            }

            @Override
            public long skip(long n) throws IOException {
                long got = super.skip(Math.min(n, remaining));
                remaining -= got;
                return got;
            }

            @Override
            public int available() throws IOException {
                // Closing the returned stream closes the source too, as FilterInputStream passes
                // close through.
                return (int) Math.min(super.available(), remaining);
            }
        };
    }
}
