/*
 * Encrypts and decrypts UTF-8 strings with a JCE symmetric cipher, carrying the ciphertext as
 * lowercase hex. Both directions build their cipher through createCipher, so a round trip needs
 * the same algorithm and key string. Only the algorithm name is passed to Cipher.getInstance, so
 * mode and padding are the provider's defaults for it.
 */
package com.brirevio.toolkit.common.security;

import com.brirevio.toolkit.common.security.SymmetricEncrypt.SymmetricAlgorithm;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

public class SymmetricEncryptFactory {

	public static String encryptWithHex(SymmetricAlgorithm algorithm, String value, String key) throws Exception {
		Cipher cipher = createCipher(algorithm, Cipher.ENCRYPT_MODE, key);
		return Hex.encodeHexString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decryptWithHex(SymmetricAlgorithm algorithm, String value, String key) throws Exception {
		Cipher cipher = createCipher(algorithm, Cipher.DECRYPT_MODE, key);
		return new String(cipher.doFinal(Hex.decodeHex(value.toCharArray())), StandardCharsets.UTF_8);
	}

	/**
	 * The key string's bytes, cut or zero-padded to the algorithm's key length.
	 */
	private static Cipher createCipher(SymmetricAlgorithm algorithm, int mode, String key) throws Exception {
		// For example, the 8-byte key "test key" with DESede (24) gets 16 zero bytes appended, and
		// a 20-byte key for AES keeps only its first 16.
		byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), algorithm.getKeyLength());
		Cipher cipher = Cipher.getInstance(algorithm.name());
		cipher.init(mode, new SecretKeySpec(keyBytes, algorithm.name()));
		return cipher;
	}
}
