package io.github.meltero.realmshard.live;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Hashing and Ed25519 signature checks of the live layer. Pure Java (no android.jar).
 */
public final class LiveVerifier {
    private LiveVerifier() {}

    /** DER header of an Ed25519 SubjectPublicKeyInfo; the raw 32-byte key follows it. */
    private static final byte[] ED25519_SPKI = {
        0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00
    };

    public static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lowercase hex. */
    public static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    public static String sha256Hex(byte[] bytes) {
        return hex(sha256().digest(bytes));
    }

    public static byte[] base64(String text) {
        return Base64.getDecoder().decode(text);
    }

    /**
     * Ed25519 signature of the UTF-8 bytes of {@code manifestText}, checked with the raw 32-byte
     * public key given in base64. Throws when the platform has no Ed25519.
     */
    public static boolean verify(String manifestText, byte[] sig, String pubB64)
            throws GeneralSecurityException {
        byte[] raw = base64(pubB64);
        if (raw.length != 32) throw new GeneralSecurityException("Ed25519 key is not 32 bytes");
        byte[] spki = new byte[ED25519_SPKI.length + raw.length];
        System.arraycopy(ED25519_SPKI, 0, spki, 0, ED25519_SPKI.length);
        System.arraycopy(raw, 0, spki, ED25519_SPKI.length, raw.length);
        PublicKey key = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(spki));
        Signature signature = Signature.getInstance("Ed25519");
        signature.initVerify(key);
        signature.update(manifestText.getBytes(StandardCharsets.UTF_8));
        try {
            return signature.verify(sig);
        } catch (SignatureException malformed) {
            // Some providers (Conscrypt) throw on a malformed signature: it is a bad one all the same.
            return false;
        }
    }

    /** Whether the platform offers Ed25519 key decoding and signature checks. */
    public static boolean nativeAvailable() {
        try {
            KeyFactory.getInstance("Ed25519");
            Signature.getInstance("Ed25519");
            return true;
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }
}
