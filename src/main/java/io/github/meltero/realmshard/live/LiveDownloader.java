package io.github.meltero.realmshard.live;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;

/**
 * HTTPS source for envelopes and content-addressed objects. Redirects are not
 * followed, and a base on another host or a non-https scheme is rejected.
 */
public final class LiveDownloader implements LiveStore.Net {
    /** Bases d'essai dans l'ordre, chacune déjà validée. */
    private final String[] bases;
    /** Index de la base qui a servi la dernière requête réussie. */
    private volatile int preferred = 0;

    public LiveDownloader(String baseUrl) {
        this(new String[] {baseUrl});
    }

    /**
     * Une seule instance pour toutes les bases : les threads de téléchargement
     * partagent le choix de la base préférée.
     */
    public LiveDownloader(String[] baseUrls) {
        if (baseUrls == null || baseUrls.length == 0) {
            throw new IllegalArgumentException("no live base URL");
        }
        for (String base : baseUrls) {
            checkBase(base, LiveConfig.testOverrides());
        }
        // Every base is checked before any is kept, and the clone stops later edits to the
        // caller's array from bypassing those checks.
        this.bases = baseUrls.clone();
    }

    // https on the default port, under the expected path, without a query.
    private static boolean prodUrl(URL u, String host, String path) {
        // getPort() is -1 only when no port is written, so even an explicit ":443" is refused; any
        // query is refused too.
        return "https".equals(u.getProtocol())
                && host.equals(u.getHost())
                && u.getPort() == -1
                && u.getPath().startsWith(path)
                && u.getQuery() == null;
    }

    /**
     * A base is refused before any connection if it is not on the production
     * host or the legacy origin. The loopback fixture is accepted only when the
     * test override is active.
     */
    static void checkBase(String baseUrl, boolean allowFixture) {
        try {
            URL u = new URL(baseUrl);
            boolean prod = prodUrl(u, LiveConfig.PROD_HOST, LiveConfig.PROD_PATH)
                    || prodUrl(u, LiveConfig.LEGACY_HOST, LiveConfig.LEGACY_PATH);
            // testOverrides() is false in this build, so only the two https origins pass.
            boolean fixture = allowFixture
                    && ("http".equals(u.getProtocol()) || "https".equals(u.getProtocol()))
                    && ("127.0.0.1".equals(u.getHost()) || "localhost".equals(u.getHost()));
            if (!prod && !fixture) {
                throw new IllegalArgumentException("live base URL not allowed");
            }
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("live base URL malformed");
        }
    }

    private HttpURLConnection open(String relative) throws IOException {
        return open(bases[preferred], relative);
    }

    private static HttpURLConnection open(String baseUrl, String relative) throws IOException {
        URL url = new URL(baseUrl + relative);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // With redirects off, a 3xx never reaches another host and is treated as an HTTP error.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(LiveConfig.CONNECT_TIMEOUT_MS);
        c.setReadTimeout(LiveConfig.READ_TIMEOUT_MS);
        c.setUseCaches(false);
        return c;
    }

    @Override
    public LiveStore.Fetch envelope(String channel, String ifNoneMatch) throws IOException {
        // On essaie chaque base, en commençant par la préférée, avant de
        // conclure à l'échec.
        IOException last = null;
        // preferred is read once, so a concurrent change cannot skip or repeat a base; with two
        // bases and preferred 1 the order is 1, then 0.
        int order = preferred;
        for (int i = 0; i < bases.length; i++) {
            int idx = (order + i) % bases.length;
            try {
                LiveStore.Fetch f = envelopeFrom(bases[idx], channel, ifNoneMatch);
                // The answering base becomes preferred for later object requests. Only IOException
                // moves on to the next base.
                preferred = idx;
                return f;
            } catch (IOException e) {
                last = e;
            }
        }
        throw last != null ? last : new IOException("live unreachable");
    }

    private LiveStore.Fetch envelopeFrom(String baseUrl, String channel, String ifNoneMatch)
            throws IOException {
        // The timestamp makes every envelope URL distinct, so a cached copy is not served.
        HttpURLConnection c = open(baseUrl, channel + ".json?t=" + System.currentTimeMillis());
        try {
            if (ifNoneMatch != null && !ifNoneMatch.isEmpty()) {
                c.setRequestProperty("If-None-Match", ifNoneMatch);
            }
            int code = c.getResponseCode();
            LiveStore.Fetch out = new LiveStore.Fetch();
            out.code = code;
            // A 304 carries only the code; etag and body stay null.
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return out;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            out.etag = c.getHeaderField("ETag");
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[65536];
                int n;
                long read = 0;
                while ((n = in.read(buf)) > 0) {
                    read += n;
                    // The limit counts all bytes read: exactly 4194304 passes, and one more fails
                    // before being buffered.
                    if (read > LiveConfig.ENVELOPE_MAX) {
                        throw new IOException("envelope too big");
                    }
                    bo.write(buf, 0, n);
                }
                out.body = new String(bo.toByteArray(), "UTF-8");
            }
            return out;
        } finally {
            c.disconnect();
        }
    }

    @Override
    public void object(
            String sha256, long size, File partFile, File finalFile, LiveStore.Progress progress)
            throws IOException {
        // Un objet est immuable et adressé par son sha : le chercher chez le
        // secours est sans risque, le contenu est vérifié avant renommage.
        // Après un échec, la base suivante devient la préférée.
        int failing = preferred;
        try {
            objectFrom(sha256, size, partFile, finalFile, progress);
        } catch (IOException e) {
            if (bases.length > 1) {
                // The next base is tried first next time, e.g. preferred 0 of 2 becomes 1, unless
                // another download already moved on from it; the exception still propagates.
                synchronized (this) {
                    if (preferred == failing) preferred = (failing + 1) % bases.length;
                }
            }
            throw e;
        }
    }

    private void objectFrom(
            String sha256, long size, File partFile, File finalFile, LiveStore.Progress progress)
            throws IOException {
        MessageDigest md = LiveVerifier.sha256();
        // An existing .part is resumed: its bytes are rehashed and credited to progress before the
        // rest is requested.
        long done = partFile.isFile() ? partFile.length() : 0;
        // Un .part plus grand que l'objet attendu est inutilisable : il
        // fausserait le suivi de progression et la requête Range.
        if (done > size) {
            partFile.delete();
            done = 0;
        }
        if (done > 0) {
            try (InputStream in = new FileInputStream(partFile)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    md.update(buf, 0, n);
                }
            }
            progress.add(done);
        }
        // Un objet de taille nulle est toujours demandé au serveur.
        if (done < size || size == 0) {
            HttpURLConnection c =
                    open("f/" + sha256.substring(0, 2) + "/" + sha256);
            try {
                c.setRequestProperty("Accept-Encoding", "identity");
                if (done > 0) {
                    c.setRequestProperty("Range", "bytes=" + done + "-");
                }
                int code = c.getResponseCode();
                boolean appending = false;
                // 206 is accepted only for a resume whose Content-Range starts at done, e.g.
                // "bytes 1000-" for done 1000; a 206 for a fresh download is an HTTP error.
                if (code == HttpURLConnection.HTTP_PARTIAL && done > 0) {
                    String cr = c.getHeaderField("Content-Range");
                    if (cr == null || !cr.startsWith("bytes " + done + "-")) {
                        throw new IOException("bad Content-Range");
                    }
                    appending = true;
                } else if (code == HttpURLConnection.HTTP_OK) {
                    // Le serveur ignore le Range : on repart du début.
                    if (done > 0) {
                        // A full body replaces the partial one: progress and hash are rewound and
                        // appending stays false, so the file is truncated.
                        progress.add(-done);
                        md.reset();
                        done = 0;
                    }
                } else {
                    throw new IOException("HTTP " + code);
                }
                try (InputStream in = c.getInputStream();
                        FileOutputStream fos = new FileOutputStream(partFile, appending)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        done += n;
                        if (done > size) {
                            // A download may not exceed the manifest size.
                            throw new IOException("object larger than its manifest size");
                        }
                        md.update(buf, 0, n);
                        fos.write(buf, 0, n);
                        progress.add(n);
                    }
                }
            } finally {
                c.disconnect();
            }
        }
        // A short body keeps the .part for a later resume.
        if (done != size) {
            throw new IOException("object truncated");
        }
        // The digest must equal sha256 exactly as LiveVerifier.hex formats it; on mismatch the
        // .part is discarded and its size is taken back from progress.
        if (!LiveVerifier.hex(md.digest()).equals(sha256)) {
            partFile.delete();
            progress.add(-size);
            throw new IOException("object sha256 mismatch");
        }
        // File.renameTo can fail when the target exists, so the old file is removed first.
        if (finalFile.exists() && !finalFile.delete()) {
            throw new IOException("cannot replace " + finalFile.getName());
        }
        if (!partFile.renameTo(finalFile)) {
            throw new IOException("rename failed");
        }
    }
}
