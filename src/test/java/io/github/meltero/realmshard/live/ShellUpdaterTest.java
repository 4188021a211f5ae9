/*
 * Tests ShellUpdater without Android. verify() is run on a three-byte temp file, with an Inspector
 * lambda giving the archive's package, version code and certificates; it returns null on success
 * or the name of the failed check. The HTTP fetch's redirect rules are exercised against a
 * LiveServer, and the Play channel is shown never to fetch.
 */
package io.github.meltero.realmshard.live;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import org.junit.Test;

public class ShellUpdaterTest {
    /**
     * Certificate set of the installed app, passed as the expected signers.
     */
    private static final Set<String> CERTS = Set.of("c1");

    /**
     * Writes the bytes 1, 2, 3, so a size of 3 and their SHA-256 match, and always checks against
     * package "pkg".
     */
    private static String verify(ShellUpdater.ApkInfo info, ShellUpdater.Inspector inspector, long installed,
            Set<String> certs) throws Exception {
        File apk = File.createTempFile("shell", ".apk");
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        return ShellUpdater.verify(apk, info, inspector, "pkg", installed, certs);
    }

    @Test
    public void onlyTheFeedsNewerBuildOfThisPackageWithTheSameCertificatesPasses() throws Exception {
        String sha = LiveVerifier.sha256Hex(new byte[] {1, 2, 3});
        // ApkInfo takes version code, digest and size. Version code 5, the matching digest and 3
        // bytes against installed 4 all pass.
        ShellUpdater.ApkInfo info = new ShellUpdater.ApkInfo(5, sha, 3);
        ShellUpdater.Inspector build5 = apk -> new ShellUpdater.Archive("pkg", 5, CERTS);
        assertNull(verify(info, build5, 4, CERTS));
        assertEquals("size", verify(new ShellUpdater.ApkInfo(5, sha, 4), build5, 4, CERTS));
        assertEquals("sha256", verify(new ShellUpdater.ApkInfo(5, "0".repeat(64), 3), build5, 4, CERTS));
        assertEquals("not-an-apk", verify(info, apk -> null, 4, CERTS));
        assertEquals("package", verify(info, apk -> new ShellUpdater.Archive("other", 5, CERTS), 4, CERTS));
        // Installed 5 is not below the feed's 5, giving not-newer; an archive of 6 when the feed
        // says 5 gives versionCode.
        assertEquals("not-newer", verify(info, build5, 5, CERTS));
        assertEquals("versionCode", verify(info, apk -> new ShellUpdater.Archive("pkg", 6, CERTS), 4, CERTS));
        assertEquals("certificate", verify(info, apk -> new ShellUpdater.Archive("pkg", 5, Set.of("c2")), 4, CERTS));
        // An empty installed set fails as well, even though the archive carries c1.
        assertEquals("certificate", verify(info, build5, 4, Set.of()));
    }

    @Test
    public void redirectsAreCheckedHopByHop() throws Exception {
        try (LiveServer server = new LiveServer()) {
            byte[] apk = {4, 5, 6};
            server.paths.put("/download/b.apk", apk);
            server.redirects.put("/download/a.apk", "/download/b.apk");
            // An explicit :443 port and a path outside /download/ are both refused as host not
            // allowed.
            server.redirects.put("/download/port.apk", "https://downloads.example:443/download/b.apk");
            server.redirects.put("/download/other.apk", "/elsewhere/b.apk");
            server.redirects.put("/download/loop.apk", "/download/loop.apk");
            File file = File.createTempFile("shell", ".apk");
            ShellUpdater.Fetch fetch = ShellUpdater.http(null);
            // A limit of 3 fits the 3-byte APK; the refusal loop passes 2, so b.apk fails as too
            // large.
            fetch.get("https://downloads.example/download/a.apk", file, 3, n -> {});
            assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
            for (String[] refused : new String[][] {{"port", "host not allowed"}, {"other", "host not allowed"},
                    {"loop", "too many redirects"}, {"b", "APK larger than expected"}}) {
                try {
                    fetch.get("https://downloads.example/download/" + refused[0] + ".apk", file, 2, n -> {});
                    fail(refused[0]);
                } catch (java.io.IOException e) {
                    // Only the text before the first ": " in the message is compared.
                    assertEquals(refused[0], refused[1], e.getMessage().replaceAll(": .*", ""));
                }
            }
            // loop.apk is requested six times before the fetch gives up.
            assertEquals(6, server.count("downloads.example /download/loop.apk"));
        }
    }

    @Test
    public void thePlayChannelNeverDownloads() {
        // The fetcher fails the test if called. needed() with a newer build then leaves the state
        // unsupported and nothing installable.
        ShellUpdater play = new ShellUpdater(false, ShellUpdater.RELEASE_URL, new File("unused"), "pkg", 1, CERTS,
            (url, file, max, progress) -> fail("fetched"), apk -> null);
        play.needed("2.0.0", new ShellUpdater.ApkInfo(2, "0".repeat(64), 1));
        assertEquals("unsupported", play.state);
        assertNull(play.installable());
    }
}
