/*
 * Encrypts and decrypts with DES, and turns ciphertext into lowercase hex so it can be kept as
 * text and read back. Each encrypt or decrypt call builds a new Cipher and rebuilds the key
 * through createKey. createKey prefers a hex key from the environment variable named by KEY_ENV
 * and otherwise uses the bytes of KEY, so text only decrypts under the same environment it was
 * encrypted in. The String methods use the platform default charset in both directions.
 */
package com.melnero.utility.security;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * PURPOSE         : DES Util function
 *
 */

public class DESUtility {
    /** the built-in key, used unless the environment variable KEY_ENV holds a key (in hex, as keygen prints it) */
    public static final String KEY = "Mln3r0DK";
    /**
     * Name of the environment variable createKey reads; its value must be an even-length hex
     * string, in the form keygen prints.
     */
    public static final String KEY_ENV = "MELNERO_DES_KEY";
    public static final String ALGO = "DES";
    public static final String USE_ENCRYPTION_PROP = "melnero.useEncryption";

    public DESUtility() {
    }

    /**
     * The Cipher uses the provider's default mode and padding for "DES" and is local to the call,
     * so concurrent calls share no cipher state.
     */
    public static byte[] encrypt(byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, createKey());
        return cipher.doFinal(input);
    }

    public static String encrypt(String string) throws Exception {
        byte[] bytes = encrypt(string.getBytes());
        return byteArrayToHexString(bytes);
    }

    public static String decrypt(String string) throws Exception {
        byte[] bytes = hexStringToByteArray(string);
        return new String(decrypt(bytes));
    }

    public static String byteArrayToHexString(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            // Masking with 0xf0 and 0x0f avoids sign extension, and each nibble gives exactly one
            // digit. Every byte therefore yields two characters: 0xA5 (-91) becomes "a5" and 0x0F
            // becomes "0f".
            sb.append(Integer.toHexString((b & 0xf0) >> 4));
            sb.append(Integer.toHexString(b & 0x0f));
        }
        return sb.toString();
    }

    public static byte[] hexStringToByteArray(String string) {
        char[] ca = string.toCharArray();
        // Two characters make one byte. An odd-length string fails on the last ca[i + 1], and a
        // non-hex pair makes parseInt throw NumberFormatException.
        byte[] bytes = new byte[ca.length / 2];
        for (int i = 0, j = 0; i < ca.length; i += 2) {
            String ss = "" + ca[i] + ca[i + 1];
            // parseInt gives 0..255 and the cast keeps the low eight bits, so "a5" is 165 and is
            // stored as -91.
            bytes[j++] = (byte) Integer.parseInt(ss, 16);
        }
        return bytes;
    }

    public static byte[] decrypt(byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.DECRYPT_MODE, createKey());
        return cipher.doFinal(input);
    }

    /**
     * The encoded DES key is eight bytes, which byteArrayToHexString turns into the 16 hex digits
     * expected in KEY_ENV.
     */
    public static byte[] generateKey() throws NoSuchAlgorithmException {
        KeyGenerator gen = KeyGenerator.getInstance("DES");
        SecretKey key = gen.generateKey();
        return key.getEncoded();
    }

    public static boolean useEncryption() {
        String prop = System.getProperty(USE_ENCRYPTION_PROP);
        // Only "true", in any letter case, enables encryption; an absent or other value gives
        // false.
        if (prop != null && "true".equalsIgnoreCase(prop))
            return true;
        else
            return false;
    }

    private static SecretKey createKey() throws java.lang.Exception {
        String hexKey = System.getenv(KEY_ENV);
        // DESKeySpec uses the first eight bytes and throws InvalidKeyException if fewer are given.
        byte[] keyBytes = hexKey != null ? hexStringToByteArray(hexKey) : KEY.getBytes();
        DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        return keyFactory.generateSecret(desKeySpec);
    }
}
