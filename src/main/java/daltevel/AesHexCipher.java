/*
 * Encrypts and decrypts with AES under a raw key supplied by the caller, and turns the cipher
 * bytes into hex text through CryptoUtil and back. The string helpers convert text with the
 * platform default charset and then call the byte helpers, which all go through run. md5Digest
 * turns text into 16 bytes, the length of an AES-128 key.
 */
package daltevel;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/** AES with a raw 16-byte key; the cipher text travels as hex (CryptoUtil's form). */
public class AesHexCipher {
	public static String encryptToHex(byte[] key, String text) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// getBytes uses the platform default charset, so decryptToString must run under the same
		// charset to get the same text back.
		return encryptBytesToHex(key, text.getBytes());
	}

	public static String encryptBytesToHex(byte[] key, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		return CryptoUtil.bytesToHex(run(Cipher.ENCRYPT_MODE, key, data));
	}

	public static String decryptToString(byte[] key, String hex) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		return new String(decryptToBytes(key, hex));
	}

	public static byte[] decryptToBytes(byte[] key, String hex) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		return run(Cipher.DECRYPT_MODE, key, CryptoUtil.hexToBytes(hex));
	}

	public static byte[] md5Digest(String text) throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("MD5").digest(text.getBytes());
	}

	private static byte[] run(int mode, byte[] key, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// PKCS5 padding fills the data out to whole 16-byte blocks: 5 bytes of input become 16
		// bytes of cipher text, which is 32 hex characters. init throws InvalidKeyException unless
		// the key is 16, 24 or 32 bytes long.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher.doFinal(data);
	}
}
