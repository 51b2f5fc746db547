// Part of the stand-in for the Matrix Android SDK (not served here): the cryptography of the
// room-key files and the key backup. Exports use the Matrix key export format (the spec's "Key
// exports": version 1, PBKDF2-HMAC-SHA-512 of the passphrase, AES-256-CTR, HMAC-SHA-256, armored
// as "MEGOLM SESSION DATA"). A backup's key comes from its passphrase the same way; its check
// value (stored as the backup's "public_key") tells a wrong passphrase, and each backed-up key is
// sealed with it (AES-256-CTR + HMAC-SHA-256). No end-to-end encryption of messages is involved.
package org.matrix.androidsdk.crypto;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class MXKeyCipher {
    private static final String HEADER = "-----BEGIN MEGOLM SESSION DATA-----";
    private static final String FOOTER = "-----END MEGOLM SESSION DATA-----";
    public static final int EXPORT_ROUNDS = 100000;
    public static final int BACKUP_ROUNDS = 100000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private MXKeyCipher() {
    }

    public static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    public static byte[] pbkdf2(String password, byte[] salt, int rounds, int bits) throws GeneralSecurityException {
        SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512");
        return f.generateSecret(new PBEKeySpec(password.toCharArray(), salt, rounds, bits)).getEncoded();
    }

    private static byte[] aesCtr(byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return c.doFinal(data);
    }

    private static byte[] hmac(byte[] key, byte[] data, int len) throws GeneralSecurityException {
        Mac m = Mac.getInstance("HmacSHA256");
        m.init(new SecretKeySpec(key, "HmacSHA256"));
        m.update(data, 0, len);
        return m.doFinal();
    }

    // ---- key export files ----

    public static byte[] encryptExport(String json, String password) throws GeneralSecurityException {
        byte[] salt = random(16), iv = random(16);
        iv[8] &= 0x7f;
        byte[] keys = pbkdf2(password, salt, EXPORT_ROUNDS, 512);
        byte[] aesKey = Arrays.copyOfRange(keys, 0, 32), macKey = Arrays.copyOfRange(keys, 32, 64);
        byte[] cipher = aesCtr(aesKey, iv, json.getBytes(StandardCharsets.UTF_8));
        ByteBuffer b = ByteBuffer.allocate(1 + 16 + 16 + 4 + cipher.length + 32);
        b.put((byte) 1).put(salt).put(iv).putInt(EXPORT_ROUNDS).put(cipher);
        byte[] all = b.array();
        System.arraycopy(hmac(macKey, all, all.length - 32), 0, all, all.length - 32, 32);
        String body = Base64.getMimeEncoder(96, new byte[]{'\n'}).encodeToString(all);
        return (HEADER + "\n" + body + "\n" + FOOTER + "\n").getBytes(StandardCharsets.UTF_8);
    }

    /** The export's JSON; a wrong passphrase (or a damaged file) throws with "Invalid password". */
    public static String decryptExport(byte[] file, String password) throws GeneralSecurityException {
        String text = new String(file, StandardCharsets.UTF_8).trim();
        int start = text.indexOf(HEADER), end = text.indexOf(FOOTER);
        if (start < 0 || end < 0) throw new GeneralSecurityException("Not a key export file");
        byte[] all = Base64.getMimeDecoder().decode(text.substring(start + HEADER.length(), end));
        if (all.length < 1 + 16 + 16 + 4 + 32 || all[0] != 1) throw new GeneralSecurityException("Unsupported key export format");
        ByteBuffer b = ByteBuffer.wrap(all);
        b.get();
        byte[] salt = new byte[16], iv = new byte[16];
        b.get(salt).get(iv);
        int rounds = b.getInt();
        byte[] keys = pbkdf2(password, salt, rounds, 512);
        byte[] aesKey = Arrays.copyOfRange(keys, 0, 32), macKey = Arrays.copyOfRange(keys, 32, 64);
        byte[] mac = hmac(macKey, all, all.length - 32);
        if (!MessageDigest.isEqual(mac, Arrays.copyOfRange(all, all.length - 32, all.length)))
            throw new GeneralSecurityException("Invalid password");
        byte[] cipher = Arrays.copyOfRange(all, 1 + 16 + 16 + 4, all.length - 32);
        return new String(aesCtr(aesKey, iv, cipher), StandardCharsets.UTF_8);
    }

    // ---- key backup ----

    /** The value the backup keeps to recognise its key ("public_key" of its auth data). */
    public static String checkValue(byte[] key) throws GeneralSecurityException {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        d.update("m.megolm_backup.check".getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().withoutPadding().encodeToString(d.digest(key));
    }

    public static JsonObject seal(byte[] key, String json) throws GeneralSecurityException {
        byte[] iv = random(16);
        iv[8] &= 0x7f;
        byte[] cipher = aesCtr(key, iv, json.getBytes(StandardCharsets.UTF_8));
        byte[] macInput = ByteBuffer.allocate(16 + cipher.length + 32).put(iv).put(cipher).array();
        byte[] mac = hmac(macKey(key), macInput, 16 + cipher.length);
        JsonObject o = new JsonObject();
        o.addProperty("ciphertext", Base64.getEncoder().encodeToString(cipher));
        o.addProperty("iv", Base64.getEncoder().encodeToString(iv));
        o.addProperty("mac", Base64.getEncoder().encodeToString(mac));
        return o;
    }

    public static String open(byte[] key, JsonObject sealed) throws GeneralSecurityException {
        byte[] cipher = Base64.getDecoder().decode(sealed.get("ciphertext").getAsString());
        byte[] iv = Base64.getDecoder().decode(sealed.get("iv").getAsString());
        byte[] macInput = ByteBuffer.allocate(16 + cipher.length + 32).put(iv).put(cipher).array();
        byte[] mac = hmac(macKey(key), macInput, 16 + cipher.length);
        if (!MessageDigest.isEqual(mac, Base64.getDecoder().decode(sealed.get("mac").getAsString())))
            throw new GeneralSecurityException("Invalid recovery key or password");
        return new String(aesCtr(key, iv, cipher), StandardCharsets.UTF_8);
    }

    private static byte[] macKey(byte[] key) throws GeneralSecurityException {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        d.update(key);
        d.update("mac".getBytes(StandardCharsets.UTF_8));
        return d.digest();
    }

    /** What a device "signs" a backup with: a digest binding the device to the backup's check value. */
    public static String signature(String userId, String deviceId, String checkValue) throws GeneralSecurityException {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        d.update((userId + "|" + deviceId + "|" + checkValue).getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().withoutPadding().encodeToString(d.digest());
    }
}
