// Encrypts the target the app posts to the backend's api action (months, points), with the
// user's token as seed. The backend decrypts the same scheme: key = first 16 bytes of
// SHA-256 of the seed (UTF-8), AES/ECB/PKCS5Padding, result as uppercase hex.
package com.alvero.emoji.util;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESEncryptor {

	public static String encrypt(String seed, String cleartext) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
		SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] data = cipher.doFinal(cleartext.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			hex.append(String.format("%02X", data[i] & 0xff));
		}
		return hex.toString();
	}
}
