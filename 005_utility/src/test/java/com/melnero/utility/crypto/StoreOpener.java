package com.melnero.utility.crypto;

/** A program that waits for the key store password as a server does, through ServerKeyStoreSingleton. */
public final class StoreOpener {

  private StoreOpener() {
  }

  public static void main(String[] aArgs) {
    // getStore may return null, and then "OPENED null" is printed.
    ServerKeyStore store = ServerKeyStoreSingleton.getStore();
    System.out.println("OPENED " + (store == null ? null : store.getDecryptor().getName()));
  }
}
