package com.brirevio.toolkit.common.security;

public class SymmetricEncrypt {

	/**
	 * JCE cipher names with the length in bytes of the key each one takes.
	 */
	public enum SymmetricAlgorithm {
		/**
		 * Key sizes in bytes as JCE expects them; AES with 16 bytes is AES-128.
		 */
		DES(8), DESede(24), AES(16);

		private final int keyLength;

		SymmetricAlgorithm(int keyLength) {
			this.keyLength = keyLength;
		}

		public int getKeyLength() {
			return keyLength;
		}
	}
}
