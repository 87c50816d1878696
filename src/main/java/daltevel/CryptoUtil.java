/*
 * Helpers for string encryption. encrypt derives an AES key from a passphrase, encrypts the text's
 * bytes and returns uppercase hex; decrypt reverses the hex and then the cipher. The key
 * derivation and the cipher transformation both branch on ApiLevel.isModern(), so data can only be
 * decrypted under the same branch that encrypted it. The file also holds hex conversion and an MD5
 * hex helper.
 */
package daltevel;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
    /**
     * getBytes() and new String(byte[]) use the platform default charset, so both sides of encrypt
     * and decrypt must run with the same one.
     */
    public static String encrypt(String keyStr, String data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return bytesToHex(aesEncrypt(deriveKey(keyStr.getBytes()), data.getBytes()));
    }

    public static String decrypt(String keyStr, String data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return new String(aesDecrypt(deriveKey(keyStr.getBytes()), hexToBytes(data)));
    }

    /**
     * On the modern branch the key is the 16-byte MD5 digest of the seed, which is the size of an
     * AES-128 key. Otherwise a SHA1PRNG SecureRandom seeded with the passphrase drives a 128-bit
     * KeyGenerator. decrypt only works if the same seed yields the same key again.
     */
    private static byte[] deriveKey(byte[] seed) throws NoSuchAlgorithmException {
        byte[] keyBytes;
        if (ApiLevel.isModern()) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            keyBytes = md.digest(seed);
        } else {
            KeyGenerator kgen = KeyGenerator.getInstance("AES");
            SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
            sr.setSeed(seed);
            kgen.init(128, sr);
            SecretKey skey = kgen.generateKey();
            keyBytes = skey.getEncoded();
        }
        return keyBytes;
    }

    private static byte[] aesEncrypt(byte[] keyBytes, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
        // The plain "AES" transformation leaves the mode and padding to the provider's defaults.
        Cipher cipher = Cipher.getInstance(ApiLevel.isModern() ? "AES/ECB/PKCS5Padding" : "AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        return cipher.doFinal(data);
    }

    private static byte[] aesDecrypt(byte[] keyBytes, byte[] encryptedData) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance(ApiLevel.isModern() ? "AES/ECB/PKCS5Padding" : "AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        return cipher.doFinal(encryptedData);
    }

    /**
     * Each output byte is read from two characters. An odd-length string drops its last character,
     * so "ABC" gives the single byte 0xAB. Non-hex characters throw NumberFormatException, and
     * values above 127 wrap through the cast, so "FF" becomes -1.
     */
    public static byte[] hexToBytes(String source) {
        int sourceLength = source.length();
        byte[] destination = new byte[sourceLength / 2];
        for (int i = 0; i < destination.length; i++) {
            int value = Integer.valueOf(source.substring(i * 2, (i * 2) + 2), 16);
            destination[i] = (byte) value;
        }
        return destination;
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(2 * bytes.length);
        for (int index = 0; index < bytes.length; index++) {
            // Masking with 0xff maps a signed byte into the range 0–255, so -1 becomes 255 and is
            // written as "FF" instead of a sign-extended value.
            int bi = bytes[index] & 0xff;
            appendHex(sb, bi);
        }
        return sb.toString();
    }

    private static void appendHex(StringBuffer sb, int i) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        // The high nibble is written first, then the low one, so 0x3C produces '3' then 'C'.
        sb.append(hexArray[(i >> 4) & 0x0f]).append(hexArray[i & 0x0f]);

    }

    /**
     * The message is hashed as UTF-8 bytes. On any exception the input string is returned
     * unchanged instead of a digest.
     */
    public static String md5Hex(String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return bytesToHex(md.digest(message.getBytes("utf-8")));
        } catch (Exception e) {
            return message;
        }
    }
}
