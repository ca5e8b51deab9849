package com.melnero.utility.crypto;

/** A program that prints whether MelneroCertificateValidator accepts the certificate file it is given. */
public final class CertificateCheck {

  private CertificateCheck() {
  }

  public static void main(String[] aArgs) {
    // aArgs[0] is a certificate file path. The caller looks for the "isValid=" line in this
    // output.
    System.out.println("isValid=" + MelneroCertificateValidator.INSTANCE.isValid(MelneroEncryptor.loadCertificate(aArgs[0])));
  }
}
