/*
 * Checked exception carrying a message and the underlying cause of a failure.
 */
package com.melnero.utility.crypto;

public class AESKeyDecryptionException extends Exception {
	private static final long serialVersionUID = 1L;

	public AESKeyDecryptionException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
