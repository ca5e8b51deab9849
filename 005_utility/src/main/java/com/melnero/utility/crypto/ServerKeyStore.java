/*
 * Manages a server-side Java key store in which aliases matching the primary pattern hold the
 * server's own key pairs and every other alias holds a client certificate. Construction indexes
 * the valid client certificates by distinguished name. Decryptors are built from all primary keys,
 * while encryption and the published certificate use only the highest primary alias. Payloads can
 * be transcrypted by decrypting them with the primary keys and re-encrypting them for a named
 * client. Static helpers and an interactive main create stores or add a new numbered primary key
 * pair and export a signing request for it.
 */
package com.melnero.utility.crypto;

import java.io.File;
import java.io.PrintWriter;
import java.security.PrivateKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ServerKeyStore extends BaseKeyStore {

   private static final Logger log = LogManager.getLogger(ServerKeyStore.class.getSimpleName());

   /**
    * Matches the bare word primary, or primary followed by exactly four digits captured as group
    * 1. For example, primary0003 matches with group 1 equal to 0003, while primary12 and
    * primary00001 do not. The fixed width makes string order in a TreeSet equal to numeric order.
    */
   protected static final Pattern primaryAliasPattern = Pattern.compile("^primary([0-9]{4}){0,1}$");

   public static final String CERTIFICATE_NAME = "Server";
   public static final String EXPORT_FILE_NAME = "melnero.server.csr";
   public static final String DEFAULT_KEYSTORE_PATH = "melnero.server.jks";

   /**
    * Maps a certificate's distinguished name to its alias, but only for non-primary aliases whose
    * certificate passed validation when this instance was built. It is fixed after construction,
    * so certificates added later are seen only by a new instance.
    */
   private final Map<String, String> nameToAlias;

   public ServerKeyStore(String aPassword) {
      this(DEFAULT_KEYSTORE_PATH, aPassword);
   }

   public ServerKeyStore(String aStorePath, String aPassword) {
      super(new File(aStorePath), aPassword);

      log.info("Getting DNames of non-primary aliases");
      // Primary aliases are skipped and invalid certificates are left out. If two valid
      // certificates share a distinguished name, the one iterated later replaces the earlier one.
      Map<String, String> map = new HashMap<>();
      for (String alias : getKnownAliases()) {
         if (primaryAliasPattern.matcher(alias).matches()) {
            log.debug(alias + " is primary alias");
         } else {
            log.info("Processing non-primary alias: " + alias);
            X509Certificate cert = getCertificate(alias);
            if (MelneroCertificateValidator.INSTANCE.isValid(cert)) {
               String dname = getDName(cert);
               log.info("Valid certificate " + alias + " has dname " + dname);
               map.put(dname, alias);
            } else {
               log.warn("Will not use certificate because not valid: " + cert);
            }
         }
      }
      this.nameToAlias = Collections.unmodifiableMap(map);

      log.info("Started ServerKeyStore \n" + toString());
   }

   @Override
   protected void initDecryptors(char[] aPassword) {
      log.info("BEGIN\tinitDecryptors()");
      // Clearing first means each call rebuilds the decryptors from the current primary aliases
      // instead of adding to old entries.
      decryptors.clear();

      try {
         // Decryptors are inserted in sorted alias order. Any failure to read a key or certificate
         // aborts the whole initialization with an unchecked exception.
         TreeSet<String> primaryAliases = new TreeSet<>(getAliasesMatching(primaryAliasPattern));
         // create a decryptor for every primary alias
         for (String alias : primaryAliases) {
            log.info("\tinitializing decryptor: " + alias);
            // Each private key is read with the same password that was given for the store.
            PrivateKey pk = (PrivateKey) store.getKey(alias, aPassword);
            String name = getDName(getCertificate(alias));
            MelneroDecryptor decryptor = new MelneroDecryptorSingle(pk, name);
            decryptors.put(alias, decryptor);
         }

      } catch (Exception e) {
         throw new RuntimeException("Problem getting primary decryptor(s)", e);
      }
      log.info("END\tinitDecryptors()");
   }

   /**
    * Encryption for the server uses only the certificate of the highest numbered primary alias.
    */
   public MelneroEncryptor getServerEncryptor() {
      String highestAlias = getHighestPrimaryAlias();
      return getEncryptorForAlias(highestAlias);
   }

   @Override
   public MelneroDecryptor getDecryptor() {
      // Returns null when there are no primary keys. With one key, its decryptor is used directly;
      // with several, one combined decryptor is built from the whole map.
      MelneroDecryptor decryptor = null;
      if (decryptors.isEmpty()) {
         log.error("No decryptors available");
      } else {
         if (decryptors.size() == 1) {
            decryptor = decryptors.firstEntry().getValue();
         } else {
            decryptor = new MelneroDecryptorMulti(decryptors);
         }
      }
      return decryptor;
   }

   @Override
   public X509Certificate getCertificate() {
      String highestAlias = getHighestPrimaryAlias();
      return getCertificate(highestAlias);
   }

   /**
    * Takes the last element of the sorted primary aliases, which is the highest number because the
    * suffix has a fixed four digits. For example, primary, primary0001 and primary0007 give
    * primary0007. Falls back to DEFAULT_ALIAS when no alias matches.
    */
   protected String getHighestPrimaryAlias() {
      String highestAlias = DEFAULT_ALIAS;
      TreeSet<String> primaryAliases = new TreeSet<>(getAliasesMatching(primaryAliasPattern));
      if (log.isDebugEnabled()) {
         log.debug("Matching primary aliases: " + primaryAliases);
      }
      if (!primaryAliases.isEmpty()) {
         highestAlias = primaryAliases.descendingIterator().next();
      }
      if (log.isDebugEnabled()) {
         log.debug("Highest primary alias: " + highestAlias);
      }
      return highestAlias;
   }

   /**
    * Decrypts an RSA payload with the server's primary keys and re-encrypts its data and
    * description for the client with the given distinguished name. Returns null when the name is
    * unknown. Throws when decryption fails, because the decryption exception is only logged and
    * leaves the payload null.
    */
   public byte[] transcryptFor(byte[] aEncrypted, String aName) {
      byte[] out = null;

      MelneroEncryptor encryptor = getEncryptorForName(aName);
      if (encryptor != null) {
         RsaPayload payload = null;
         MelneroDecryptor decryptor = getDecryptor();
         try {
            payload = decryptor.rsaDecryptPayload(aEncrypted);
         } catch (AESKeyDecryptionException e) {
            log.warn("could not decrypt using decryptor: " + e.getMessage());
         }
         if (payload != null) {
            log.warn("transcrypt " + aName + " " + payload.getHashHex() + " " + payload.getDesc());
            out = encryptor.rsaEncryptBytes(payload.getData(), payload.getDesc());
         } else {
            throw new RuntimeException("None of the decryptors was able to decrypt the payload");
         }
      }
      return out;
   }

   /**
    * Builds a new encryptor from the alias's certificate on each call, and returns null when the
    * alias has no certificate.
    */
   public MelneroEncryptor getEncryptorForAlias(String aAlias) {
      MelneroEncryptor encryptor;

      X509Certificate cert = getCertificate(aAlias);
      if (cert != null) {
         encryptor = new MelneroEncryptor(cert);
         log.debug("Got encryptor for alias: " + aAlias);
      } else {
         log.warn("No certificate found for alias: " + aAlias);
         encryptor = null;
      }
      return encryptor;
   }

   /**
    * Resolves only names indexed at construction, so a client whose certificate was invalid at
    * that time yields null here.
    */
   public MelneroEncryptor getEncryptorForName(String aDName) {
      MelneroEncryptor encryptor;

      String alias = nameToAlias.get(aDName);
      if (alias != null) {
         log.debug("Found alias: " + aDName + " -> " + alias);
         encryptor = getEncryptorForAlias(alias);
      } else {
         log.warn("No alias found for name: " + aDName);
         encryptor = null;
      }

      return encryptor;
   }

   public boolean isKnownName(String aName) {
      return nameToAlias.containsKey(aName);
   }

   /**
    * Unknown names return false without further checks; for known names, the result comes from
    * isValidCertificate for their alias.
    */
   public boolean hasValidCertificate(String aDName) {
      if (!isKnownName(aDName)) {
         log.warn("Unknown DName: " + aDName);
         return false;
      }
      String alias = nameToAlias.get(aDName);
      return isValidCertificate(alias);
   }

   /**
    * Checks the server certificate and every known client certificate at a date daysIntoFuture
    * days ahead, appending one message per certificate to info, separated by semicolons. It does
    * not stop at the first failure, so info reports on every certificate. The result is true only
    * if all of them pass.
    */
   public boolean areAllCertsValidAt(int daysIntoFuture, StringBuilder info) {
      boolean invalid = false;
      String name;
      String alias;
      String certId;
      X509Certificate cert;

      // check our certificate
      cert = getCertificate();
      if (!isCertValidAt(cert, "Server public primary certificate", daysIntoFuture, info)) {
         invalid = true;
      }

      // check client certificates
      for (String aName : nameToAlias.keySet()) {
         name = aName;
         alias = nameToAlias.get(name);
         certId = "Certificate: " + alias + " -> " + name;
         info.append("; ");
         cert = getCertificate(alias);
         if (!isCertValidAt(cert, certId, daysIntoFuture, info)) {
            invalid = true;
         }
      }
      return !invalid;
   }

   /**
    * The checks run in this order: missing certificate, verification, revocation, then validity on
    * the future date. The first failure appends its reason and returns false. For example, with
    * daysIntoFuture 30, a certificate whose end date is 10 days away passes the first three checks
    * but fails with the expired message.
    */
   public static boolean isCertValidAt(X509Certificate cert, String certId, int daysIntoFuture, StringBuilder info) {

      if (cert == null) {
         info.append(certId + " not found");
         return false;
      }

      try {
         MelneroCertificateValidator.INSTANCE.verify(cert);
      } catch (Exception e) {
         info.append(certId + " has not been verified (" + e.getMessage() + ")");
         return false;
      }

      if (MelneroCertificateValidator.INSTANCE.isRevoked(cert)) {
         info.append(certId + " has been revoked");
         return false;
      }

      // Adding days to DAY_OF_MONTH rolls over month and year boundaries, and a negative count
      // checks a past date instead.
      Calendar checkDate = GregorianCalendar.getInstance();
      checkDate.add(Calendar.DAY_OF_MONTH, daysIntoFuture);
      try {
         cert.checkValidity(checkDate.getTime());
         info.append(certId + " is valid on " + checkDate.getTime() + " ");
      } catch (CertificateExpiredException e) {
         info.append(certId + " will be expired in " + daysIntoFuture + " days (" + e.getMessage() + ") ");
         return false;
      } catch (CertificateNotYetValidException e) {
         info.append(certId + " will not yet be valid in " + daysIntoFuture + " days (" + e.getMessage() + ") ");
         return false;
      }

      return true;
   }

   /**
    * Prints the server certificate, then for each known client whether its certificate is valid at
    * this moment, together with its end date or its start date.
    */
   public void dumpInfo(PrintWriter out) {
      String name;
      String alias;
      X509Certificate cert;

      cert = getCertificate();
      if (cert == null) {
         out.println("Server public primary certificate not found");
      } else {
         out.println("Server public primary certificate:\n " + cert.toString());
      }

      out.println("\nKnown clients:");
      for (String aName : nameToAlias.keySet()) {
         name = aName;
         alias = nameToAlias.get(name);
         out.println(alias + " -> " + name);
         cert = getCertificate(alias);
         out.print("\tAt this moment (" + new Date() + ") this certificate is ");
         try {
            cert.checkValidity();
            out.println("valid.");
            out.println("\tThis certificate is valid till: " + cert.getNotAfter());
         } catch (CertificateExpiredException e) {
            out.println("expired (" + e.getMessage() + ")");
            out.println("\tThis certificate expired on: " + cert.getNotAfter());
         } catch (CertificateNotYetValidException e) {
            out.println("not yet valid (" + e.getMessage() + ")");
            out.println("\tThis certificate will be valid from: " + cert.getNotBefore());
         }
      }
   }

   /**
    * Lists only the names of known clients, not their aliases or certificates.
    */
   @Override
   public String toString() {
      StringBuilder str = new StringBuilder();
      str.append(super.toString());
      str.append("\nKnown clients:");
      for (String name : nameToAlias.keySet()) {
         str.append("\n").append(name);
      }
      return str.toString();
   }

   /**
    * Creates a new store at the given path and exports the CSR to the same folder.
    */
   public static File createNewStore(String aStorePath, String aPassword) {
      // For a bare file name the parent is null, and new File with a null parent resolves the
      // export name against the working directory, which is where the store is then placed too.
      File storeFile = new File(aStorePath);
      String storePath = storeFile.getAbsolutePath();
      File exportFile = new File(storeFile.getParentFile(), EXPORT_FILE_NAME);
      String exportPath = exportFile.getAbsolutePath();
      return createNewStore(storePath, exportPath, CERTIFICATE_NAME, aPassword);
   }

   /**
    * Adds a key pair to an existing store, using the store password for the key as well, a
    * validity of 365 days and the fixed Server common name. The CSR is written next to the store.
    */
   public static File createNewKeyPair(String aStorePath, String aStorePassword) {
      File storeFile = new File(aStorePath);
      String storePath = storeFile.getAbsolutePath();
      File exportFile = new File(storeFile.getParentFile(), EXPORT_FILE_NAME);
      String exportPath = exportFile.getAbsolutePath();
      return createNewKeyPair(aStorePath, exportPath, CERTIFICATE_NAME, aStorePassword, aStorePassword, 365);
   }

   /**
    * Backs up any existing export file, picks the next free primary alias, generates the key pair
    * under it and writes its CSR to aExportPath, then returns that file. Failures in either step
    * are rethrown unchecked. The two steps run in this order because the request is generated from
    * the newly stored alias.
    */
   public static File createNewKeyPair(String aStorePath, String aExportPath, String aCommonName, String aStorePassword, String aKeyPassword, int validDays) {

      log.info("BEGIN\tcreateNewKeyPair(" + aStorePath + ", " + aExportPath + ", " + aCommonName + ", xxx, xxx, " + validDays + ")");
      File exportFile = new File(aExportPath);

      // An export file that cannot be moved aside aborts the call before the store is touched.
      if (exportFile.exists()) {
         boolean renamed = renameFileToBackup(exportFile);
         if (!renamed) {
            throw new RuntimeException("Could not move the old existing file " + aExportPath);
         }
         // re-create File object to recheck existence
         exportFile = new File(aExportPath);
      }

      // get new alias (in case we're creating a new key)
      String alias = DEFAULT_ALIAS;

      File storeFile = new File(aStorePath);
      // Alias numbering applies only to an existing store; a new store gets DEFAULT_ALIAS.
      if (storeFile.exists()) {
         log.info("Store " + aStorePath + " already exists");
         ServerKeyStore sks = new ServerKeyStore(aStorePath, aStorePassword);
         TreeSet<String> primaryAliases = new TreeSet<>(sks.getAliasesMatching(primaryAliasPattern));
         log.info("Matching primary aliases: " + primaryAliases);
         if (!primaryAliases.isEmpty()) {
            String highestAlias = primaryAliases.descendingIterator().next();
            // When the highest primary alias is the unnumbered one, numbering starts at 0001.
            // Otherwise the four-digit suffix is incremented, so primary0007 yields primary0008.
            if (DEFAULT_ALIAS.equals(highestAlias)) {
               alias = "primary0001";
            } else {
               Matcher m = primaryAliasPattern.matcher(highestAlias);
               // matches() must run before group(1) can be read.
               m.matches();
               int number = Integer.parseInt(m.group(1));
               number++;
               alias = String.format("%s%04d", DEFAULT_ALIAS, number);
            }
         }
      }
      log.info("Using alias: " + alias);

      // create the key pair
      try {
         createKeyPairInKeyStore(alias, aCommonName, storeFile, aStorePassword, aKeyPassword, validDays);
      } catch (Exception e) {
         throw new RuntimeException("Problem creating key pair", e);
      }

      try {
         generateCertificateSigningRequest(alias, storeFile, aStorePassword, exportFile);
      } catch (Exception e) {
         throw new RuntimeException("Problem generating CSR", e);
      }

      log.info("END\tcreateNewKeyPair(" + aStorePath + ", " + aExportPath + ", " + aCommonName + ", xxx, xxx, " + validDays + ") -> " + exportFile.getAbsolutePath());

      return exportFile;
   }

   /**
    * Only y or yes, in any case, count as consent. Any other answer, including an empty line, is a
    * refusal.
    */
   private static boolean confirm(Scanner aScan, String aPrompt) {
      System.out.println(aPrompt);
      String next = aScan.nextLine();
      if (!next.equalsIgnoreCase("y") && !next.equalsIgnoreCase("yes")) {
         return false;
      }
      return true;
   }

   /**
    * The interactive flow asks for confirmation, then the store path. It then either creates a new
    * store with a new password, or for an existing store checks its password, adds a key pair and
    * optionally changes the password.
    */
   public static void main(String[] unused) throws Exception {
      System.out.println("ServerKeyStore can create or modyfy a key store, with a new key pair.");
      System.out.println();
      System.out.println("This process creates or modifies an encrypted store file and exports a certificate.");
      System.out.println("If the keystore exists you will be given an option to modify its password.");
      Scanner sc = new Scanner(System.in);
      if (!confirm(sc, "Do you wish to continue? (y/n)")) {
         System.out.println("Goodbye.");
         System.exit(0);
      }
      File defPath = new File(DEFAULT_KEYSTORE_PATH);
      String path = defPath.getAbsolutePath();
      System.out.println("The X509 cert will export to the same folder as the store.");
      System.out.println("By default the store file will be created as:");
      System.out.println("\t" + path);
      System.out.println();
      System.out.println("Note: files can be copied elsewhere later.");
      if (!confirm(sc, "Do you wish to use this path? (y/n)")) {
         do {
            System.out.println("What's the path, including file name? (relative ok)");
            path = sc.nextLine();
         } while (!confirm(sc, path + ", right? (y/n)"));
      }
      File keystoreFile = new File(path);

      String oldPass = null;
      String newPass = null;
      if (keyStoreExists(keystoreFile)) {
         System.out.println("What's the password used to lock the store?");
         oldPass = sc.nextLine();
         // opening the store verifies the password
         new ServerKeyStore(path, oldPass);
         System.out.println("Great! Looks like we can open the keystore");
         if (confirm(sc, "Would you like to change the keystore password? (y/n)")) {
            newPass = getNewPassword(sc);
         }
      } else {
         newPass = getNewPassword(sc);
      }

      System.out.println();
      // oldPass is null only when no store existed, so a new store is created. Otherwise a key
      // pair is added using the existing password.
      if (oldPass == null) {
         createNewStore(path, newPass);
      } else {
         createNewKeyPair(path, oldPass);
         // optionally change password
         if (newPass != null) {
            // A fresh instance is opened after the key pair is added. The old password is still
            // needed because the change has not happened yet.
            ServerKeyStore ks = new ServerKeyStore(path, oldPass);
            ks.changePassword(oldPass, newPass);
         }
      }

      System.out.println("Done.");
   }

   /**
    * Repeats both prompts until the two entries are identical; an empty password is accepted.
    */
   protected static String getNewPassword(Scanner sc) {
      String pass1;
      String pass2;
      System.out.println("What's the password used to lock the store?");
      pass1 = sc.nextLine();
      System.out.println("Please re-type the password.");
      pass2 = sc.nextLine();
      while (!pass1.equals(pass2)) {
         System.out.println("Passwords didn't match!");
         System.out.println();
         System.out.println("Please enter the password.");
         pass1 = sc.nextLine();
         System.out.println("Please re-type the password.");
         pass2 = sc.nextLine();
      }
      return pass1;
   }
}
