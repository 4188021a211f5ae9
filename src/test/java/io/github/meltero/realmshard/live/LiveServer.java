package io.github.meltero.realmshard.live;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The live, shell and release hosts, served over https on port 443 of this machine: src/test/hosts
 * resolves their names to 127.0.0.1, and the test JVM trusts the build's test certificate.
 */
final class LiveServer implements AutoCloseable {
    /** Bodies by path, whatever the host. */
    final Map<String, byte[]> paths = new ConcurrentHashMap<>();
    /** Redirects (Location) by path. */
    final Map<String, String> redirects = new ConcurrentHashMap<>();
    /** Every request, as "host path code". */
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpsServer server;

    LiveServer() throws Exception {
        char[] password = "realmshard".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = paths.get(path);
            String etag = body == null ? null : "\"" + LiveVerifier.sha256Hex(body) + "\"";
            int code = redirects.containsKey(path) ? 302
                : body == null ? 404
                : etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match")) ? 304 : 200;
            requests.add(exchange.getRequestHeaders().getFirst("Host") + " " + path + " " + code);
            if (code == 302) exchange.getResponseHeaders().set("Location", redirects.get(path));
            if (code == 200) exchange.getResponseHeaders().set("ETag", etag);
            exchange.sendResponseHeaders(code, code == 200 ? body.length : -1);
            if (code == 200) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** Publishes a signed envelope of this manifest and its files' objects under a live base path. */
    void publish(String base, String manifestText, Map<String, byte[]> files, KeyPair key) throws Exception {
        paths.put(base + "android.json", LiveFixtures.envelope(manifestText, key).getBytes("UTF-8"));
        for (byte[] body : files.values()) {
            String sha = LiveVerifier.sha256Hex(body);
            paths.put(base + "f/" + sha.substring(0, 2) + "/" + sha, body);
        }
    }

    long count(String prefix) {
        synchronized (requests) {
            return requests.stream().filter(r -> r.startsWith(prefix)).count();
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
