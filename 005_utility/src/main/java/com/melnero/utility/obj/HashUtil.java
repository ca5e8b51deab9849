/*
 * Produces a 20-character lowercase hex digest by XOR-folding the input bytes into a 10-byte
 * buffer.
 */
package com.melnero.utility.obj;

public class HashUtil {

	/**
	 * XOR-folds the bytes into a 10 byte buffer and renders it as hex.
	 */
	public static String hash(byte[] aBytes) {
		byte[] buffer = new byte[10];

		// For 23 bytes cutoff is 20: two full passes, then bytes 20 to 22 fold into buffer slots 0
		// to 2.
		int cutoff = aBytes.length - (aBytes.length % buffer.length);
		for(int i = 0; i < cutoff; i += buffer.length) {
			for(int j = 0; j < buffer.length; ++j) {
				buffer[j] ^= aBytes[i + j];
			}
		}

		int i = cutoff;
		for(int j = 0; i + j < aBytes.length; ++j) {
			buffer[j] ^= aBytes[i + j];
		}

		StringBuilder str = new StringBuilder();
		for(int k = 0; k < buffer.length; ++k) {
			str.append(String.format("%02x", buffer[k]));
		}

		return str.toString();
	}
}
