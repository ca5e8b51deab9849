package com.melnero.utility.crypto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Wraps one keystore file opened with one password; subclasses fill decryptors and choose the
 * primary certificate.
 */
public abstract class BaseKeyStore {
	private static final Logger log = LogManager.getLogger(BaseKeyStore.class.getSimpleName());
	protected static final String DEFAULT_ALIAS = "primary";
	/** keytool reads the passwords from these variables of its environment, not from its command line */
	public static final String STORE_PASS_ENV = "MELNERO_STOREPASS";
	public static final String KEY_PASS_ENV = "MELNERO_KEYPASS";
	/**
	 * SimpleDateFormat is not thread-safe and this instance is shared, so renameFileToBackup must
	 * not run concurrently.
	 */
	private static final SimpleDateFormat dateFormatBackupFile = new SimpleDateFormat("yyyy-MM-dd.HH-mm-ss");

	/** Key Store Main File */
	private final File file;
	protected final KeyStore store;
	/**
	 * Sorted by alias, so changePassword re-protects keys in alphabetical order.
	 */
	protected final TreeMap<String, MelneroDecryptor> decryptors = new TreeMap<String, MelneroDecryptor>();

	/**
	 * The same password loads the store and is passed to initDecryptors for reading keys. Every
	 * failure, including the missing-file IllegalArgumentException, leaves as a RuntimeException.
	 */
	protected BaseKeyStore(File aFile, String aPassword) {
		log.info("BEGIN\tconstructor BaseKeyStore(" + aFile + ", xxx)");
		try {
			this.file = aFile;
			this.store = KeyStore.getInstance(KeyStore.getDefaultType());

			if (!aFile.exists()) {
				throw new IllegalArgumentException("Key store file not found: " + aFile);
			} else {
				log.info("Keystore file found " + aFile);
				char[] pass = aPassword.toCharArray();

				FileInputStream fis = new FileInputStream(aFile);
				this.store.load(fis, pass);
				fis.close();
				// Called from the superclass constructor, before subclass field initializers run,
				// so implementations may rely only on store and decryptors.
				initDecryptors(pass);
			}
		} catch (Exception ex) {
			throw new RuntimeException("Problem creating BaseKeyStore", ex);
		}
		log.info("END\tconstructor BaseKeyStore(" + aFile + ", xxx)");
	}

	protected abstract void initDecryptors(char[] aPassword);

	public abstract MelneroDecryptor getDecryptor();

	/**
	 * An unknown alias gives a null certificate, which the validator rejects outside test mode.
	 */
	public boolean isValidCertificate(String aAlias) {
		log.debug("isValid(" + aAlias + ")");
		X509Certificate cert = getCertificate(aAlias);
		boolean valid = MelneroCertificateValidator.INSTANCE.isValid(cert);
		log.debug("isValid(" + aAlias + ") -> " + valid);
		return valid;
	}

	/**
	 * A store error also answers false, the same as an unknown alias.
	 */
	public boolean isKnownAlias(String aAlias) {
		try {
			return this.store.containsAlias(aAlias);
		} catch (KeyStoreException ex) {
			ex.printStackTrace();
			return false;
		}
	}

	public static String getDName(X509Certificate aCert) {
		if (aCert != null) {
			return aCert.getSubjectDN().getName();
		} else {
			return null;
		}
	}

	public abstract X509Certificate getCertificate();

	/**
	 * Assumes X.509 entries; null for an unknown alias or a store error.
	 */
	protected X509Certificate getCertificate(String aAlias) {
		try {
			return (X509Certificate) this.store.getCertificate(aAlias);
		} catch (KeyStoreException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Order follows the store's alias enumeration.
	 */
	protected List<String> getKnownAliases() {
		try {
			List<String> list = new ArrayList<String>();
			Enumeration<String> e = this.store.aliases();
			while (e.hasMoreElements()) {
				list.add(e.nextElement());
			}
			return list;
		} catch (KeyStoreException ex) {
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}

	protected List<String> getAliasesMatching(Pattern pat) {
		try {
			List<String> list = new ArrayList<String>();
			Enumeration<String> e = this.store.aliases();
			while (e.hasMoreElements()) {
				String alias = e.nextElement();
				// matches() requires the whole alias to match, not a substring.
				if (pat.matcher(alias).matches()) {
					list.add(alias);
				}
			}
			return list;
		} catch (KeyStoreException ex) {
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}

	/**
	 * Changes the password of the keys and the store, and saves the store to disk.
	 * @param aOld Old (current) password.
	 * @param aNew New password.
	 * @return True if successful; false otherwise.
	 */
	public boolean changePassword(String aOld, String aNew) {
		// WARNING: How to fail in the middle of this? Validate current password as
		// first step? If some key passwords are ever out of sync, then how to repair?
		log.info("Changing keystore password (incl. passwords of primary keys)");
		char[] newPass = aNew.toCharArray();

		// Change the password for each key
		for (String alias : this.decryptors.keySet()) {
			// Only aliases held in decryptors are re-protected. The file is written only if every
			// key succeeds; keys already changed stay changed in this in-memory store.
			if (!changePasswordForKey(alias, aOld, newPass)) {
				log.error("Problem changing password for " + alias);
				return false;
			}
		}

		// Save file changes
		log.info("Saving keystore with new password");
		try {
			FileOutputStream out = new FileOutputStream(this.file);
			// Written with newPass, the same password now protecting the keys, so store and keys
			// agree again.
			this.store.store(out, newPass);
			out.close();
			return true;
		} catch (Exception ex) {
			log.error("Problem saving the keystore with new password", ex);
			return false;
		}
	}

	/**
	 * Reading the key with the old password both checks that password and obtains the key to store
	 * again.
	 */
	protected boolean changePasswordForKey(String alias, String oldPass, char[] newPass) {
		// change password for the key pair itself
		PrivateKey pk;
		try {
			pk = (PrivateKey) this.store.getKey(alias, oldPass.toCharArray());
		} catch (GeneralSecurityException ex) {
			log.error("Incorrect old password for " + alias + " key", ex);
			return false;
		}

		// keep the entry's whole certificate chain
		try {
			Certificate[] chain = this.store.getCertificateChain(alias);
			// setKeyEntry replaces the entry; passing the existing chain keeps its certificates
			// attached.
			this.store.setKeyEntry(alias, pk, newPass, chain);
			return true;
		} catch (Exception ex) {
			log.error("Problem setting new password for " + alias + " key", ex);
			return false;
		}
	}

	/**
	 * Creates a new keystore. Throws an exception if something goes wrong.
	 * @param aPassword Password for both the key and the store.
	 * @return The File where the certificate signing request is stored.
	 */
	protected static File createNewStore(
		String aStorePath, String aExportPath, String aCommonName, String aPassword
	) {
		// Refusing existing files means keytool always starts a new store and a new request file.
		File storeFile = new File(aStorePath);
		if (storeFile.exists()) {
			throw new IllegalArgumentException(storeFile + " already exists");
		}

		File exportFile = new File(aExportPath);
		if (exportFile.exists()) {
			throw new IllegalArgumentException(exportFile + " already exists");
		}

		try {
			// key and store share the same password
			String keyPassword = aPassword;
			String keyStorePassword = aPassword;

			// generate a key pair and import into the store file
			String alias = BaseKeyStore.DEFAULT_ALIAS;
			// Validity is 365 days. The key pair must exist before the signing request, which
			// keytool reads from the same alias.
			BaseKeyStore.createKeyPairInKeyStore(
				alias, aCommonName, storeFile, keyStorePassword, keyPassword, 365
			);

			// generate a CSR for importing into a signing authority
			BaseKeyStore.generateCertificateSigningRequest(
				alias, storeFile, keyStorePassword, exportFile
			);
			return exportFile;
		} catch (Exception ex) {
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}

	protected static File forceCreateNewStore(
		String aStorePath, String aExportPath, String aCommonName, String aPassword
	) {
		// WARNING This really needs to have a special password or something to guard against
		// an accident.
		File storeFile = new File(aStorePath);
		// Deleting both files lets createNewStore's existence checks pass; a directory throws
		// instead. delete() results are ignored, so an undeletable file makes createNewStore fail
		// with "already exists".
		safeDeleteFile(storeFile);

		File exportFile = new File(aExportPath);
		safeDeleteFile(exportFile);

		return createNewStore(aStorePath, aExportPath, aCommonName, aPassword);
	}

	protected static boolean renameFileToBackup(File aFile) {
		if (aFile.exists()) {
			if (aFile.isFile()) {
				// Appends ".before." and a yyyy-MM-dd.HH-mm-ss timestamp. Returns false when the
				// file is missing or the rename fails; a directory throws.
				File dest = new File(
					aFile.getAbsolutePath() + ".before." + dateFormatBackupFile.format(new Date())
				);
				return aFile.renameTo(dest);
			} else {
				throw new RuntimeException("Not a normal file: " + aFile.getAbsolutePath());
			}
		} else {
			return false;
		}
	}

	private static void safeDeleteFile(File aFile) {
		if (aFile.exists()) {
			if (aFile.isFile()) {
				aFile.delete();
			} else {
				throw new RuntimeException("Not a normal file: " + aFile.getAbsolutePath());
			}
		}
	}

	/**
	 * Exports a certificate signing request for the given alias using keytool.
	 * @param alias
	 * @param storeFile
	 * @param keyStorePassword
	 * @param exportFile
	 * @return
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static int generateCertificateSigningRequest(
		String alias, File storeFile, String keyStorePassword, File exportFile
	) throws IOException, InterruptedException {
		log.info(
			"BEGIN" + "\t" + "generateCertificateSigningRequest("
			+ alias + ", " + storeFile + ", xxx, " + exportFile + ")"
		);
		// generate a CSR for importing into a signing authority
		String[] genCSRCmd = getGenerateCSRCommand(
			alias, storeFile.getCanonicalPath(), keyStorePassword, exportFile.getCanonicalPath()
		);
		System.out.println("Exporting certificate signing request: " + exportFile.getCanonicalPath());
		// The password goes into keytool's environment under STORE_PASS_ENV, matching
		// -storepass:env, so it never appears in the process arguments.
		int result = executeCommand(genCSRCmd, STORE_PASS_ENV, keyStorePassword);
		if (result != 0) {
			throw new RuntimeException("keytool returned when exporting csr " + result);
		}
		log.info(
			"END" + "\t" + "generateCertificateSigningRequest("
			+ alias + ", " + storeFile + ", xxx, " + exportFile + ")" + " -> " + result
		);
		return result;
	}

	/**
	 * Generates a key pair in the key store using keytool.
	 * @param alias
	 * @param aCommonName
	 * @param storeFile
	 * @param keyStorePassword
	 * @param keyPassword
	 * @param validDays
	 * @return
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static int createKeyPairInKeyStore(
		String alias, String aCommonName, File storeFile,
		String keyStorePassword, String keyPassword, int validDays
	) throws IOException, InterruptedException {
		log.info(
			"BEGIN" + "\t" + "createKeyPairInKeyStore("
			+ alias + ", " + aCommonName + ", " + storeFile + ", , xxx, xxx, " + validDays +")"
		);
		String[] createKeyPairCmd = getCreateKeyPairCommand(
			alias, aCommonName, storeFile.getCanonicalPath(), keyPassword, keyStorePassword, validDays
		);
		System.out.println("Creating new store: " + storeFile.getCanonicalPath());
		// Both passwords travel through the environment, matching the :env options in the command.
		int result = executeCommand(createKeyPairCmd, STORE_PASS_ENV, keyStorePassword, KEY_PASS_ENV, keyPassword);
		if (result != 0) {
			throw new RuntimeException("keytool returned when generating key pair" + result);
		}
		log.info(
			"END" + "\t" + "createKeyPairInKeyStore("
			+ alias + ", " + aCommonName + ", " + storeFile + ", , xxx, xxx, " + validDays + ")"
			+ " -> " + result
		);
		return result;
	}

	/**
	 * Runs the command and waits for it.
	 * @param command the program and its arguments
	 * @param env name, value pairs added to the command's environment
	 */
	public static int executeCommand(String[] command, String... env) throws IOException, InterruptedException {
		ProcessBuilder pb = new ProcessBuilder(command);
		// Read as name, value pairs; a trailing name without a value is ignored.
		for (int i = 0; i + 1 < env.length; i += 2) {
			pb.environment().put(env[i], env[i + 1]);
		}
		Process p = pb.start();
		// Both output streams are drained on their own threads so the child cannot stall on a full
		// pipe while waitFor blocks.
		new StreamReader(p.getErrorStream()).start();
		new StreamReader(p.getInputStream()).start();
		return p.waitFor();
	}

	/**
	 * keytool reads the password from STORE_PASS_ENV, so callers must supply it through
	 * executeCommand's env.
	 */
	public static String[] getExportPublicKeyCommand(
		String alias, String keyStoreFileName, String keyStorePassword,
		String exportFileName
	) {
		String[] export = {
			"keytool", "-export",
			"-alias", alias,
			"-storepass:env", STORE_PASS_ENV,
			"-keystore", keyStoreFileName,
			"-file", exportFileName
		};
		return export;
	}

	/**
	 * <code>
	keytool -certreq -alias "${alias}" -storepass:env MELNERO_STOREPASS -keystore "${keystore}" -file "${csr}"
	 * </code>
	 * @param alias
	 * @param keyStoreFileName
	 * @param keyStorePassword
	 * @param csrFileName
	 * @return
	 */
	public static String[] getGenerateCSRCommand(
		String alias, String keyStoreFileName, String keyStorePassword,
		String csrFileName
	) {
		String[] export = {
			"keytool", "-certreq",
			"-alias", alias,
			"-storepass:env", STORE_PASS_ENV,
			"-keystore", keyStoreFileName,
			"-file", csrFileName
		};
		return export;
	}

	/**
	 * <code>
	keytool -genkeypair -alias "${alias}" -keypass:env MELNERO_KEYPASS -storepass:env MELNERO_STOREPASS -keystore
	"${keystore}" -keyalg RSA -keysize 2048 -dname "${dname}" -validity "${validDays}"
	 * </code>
	 * @param alias
	 * @param aCommonName
	 * @param keyStoreFileName
	 * @param keyPassword
	 * @param keyStorePassword
	 * @param validDays
	 * @return
	 */
	public static String[] getCreateKeyPairCommand(
		String alias, String aCommonName, String keyStoreFileName,
		String keyPassword, String keyStorePassword, int validDays
	) {
		// Commas separate dname attributes; the Java "\\," becomes "\," so keytool keeps it inside
		// the o value. aCommonName is inserted unescaped, so a comma in it starts a new attribute.
		String[] create = {
			"keytool", "-genkeypair",
			"-alias", alias,
			"-keypass:env", KEY_PASS_ENV,
			"-storepass:env", STORE_PASS_ENV,
			"-keystore", keyStoreFileName,
			"-keyalg", "RSA",
			"-keysize", "2048",
			"-dname", "cn=" + aCommonName + ", ou=Software, o=Examplecorp\\, Inc., l=Sampletown, st=TX, c=US",
			"-validity", Integer.toString(validDays)
		};
		return create;
	}

	/**
	 * Figure out if a provided file is an actual keystore
	 * @param aFile
	 * @return
	 */
	public static boolean keyStoreExists(File aFile) {
		if (!aFile.exists()) {
			// file not found
			System.out.println("Key store file not found: " + aFile);
			return false;
		} else {
			try {
				KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
				FileInputStream fis = new FileInputStream(aFile);
				// Loading with a null password skips the integrity check, so this only proves the
				// file parses as a keystore of the default type.
				ks.load(fis, null);
				fis.close();
				return true;
			} catch (Exception ex) {
				System.out.println("Problem loading keystore: " + ex.getMessage());
				return false;
			}
		}
	}

	@Override
	public String toString() {
		// The result depends on which certificate the subclass treats as primary.
		X509Certificate cert = getCertificate();
		if (cert == null) {
			return "primary certificate not found";
		} else {
			return "Top primary certificate: " + cert.toString();
		}
	}

	/** Private Inner Class */
	private static class StreamReader extends Thread {
		InputStreamReader isr;

		protected StreamReader(InputStream is) {
			this.isr = new InputStreamReader(is);
		}

		@Override
		public void run() {
			try {
				BufferedReader rdr = new BufferedReader(this.isr);
				String line = "";
				// Forwards the child's output line by line to stdout until the stream ends.
				while ((line = rdr.readLine()) != null) {
					System.out.println(line);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
