package com.melnero.utility.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * This Java key store contains only one certified private key.
 */
public class ClientKeyStore extends BaseKeyStore {
	private static final Logger log = LogManager.getLogger(ClientKeyStore.class.getSimpleName());
	public static final String DEFAULT_EXPORT_NAME = "melnero.client.csr";
	public static final String KEYSTORE_NAME = "melnero.client.jks";

	/**
	 * The store file is fixed under user.home; the same password opens the store and the primary
	 * key.
	 */
	public ClientKeyStore(String aPassword) {
		super(getStoreFile(), aPassword);
	}

	@Override
	protected void initDecryptors(char[] aPassword) {
		log.info("BEGIN\tinitDecryptors()");
		// Clearing first means a repeated call leaves only the primary entry.
		this.decryptors.clear();
		try {
			PrivateKey pk = (PrivateKey) this.store.getKey(DEFAULT_ALIAS, aPassword);
			String name = getDName(getCertificate());
			MelneroDecryptor decryptor = new MelneroDecryptorSingle(pk, name);
			this.decryptors.put(DEFAULT_ALIAS, decryptor);
		} catch (Exception e) {
			throw new RuntimeException("Problem getting primary decryptor", e);
		}
		log.info("END\tinitDecryptors()");
	}

	@Override
	public MelneroDecryptor getDecryptor() {
		// Filled by the constructor, since initDecryptors stores the primary entry or throws.
		return this.decryptors.get(BaseKeyStore.DEFAULT_ALIAS);
	}

	public String getClientName() {
		return getDName(getCertificate());
	}

	@Override
	public X509Certificate getCertificate() {
		return getCertificate(DEFAULT_ALIAS);
	}

	/**
	 * Parses the file with a null password, which skips the integrity check; errors print a stack
	 * trace and answer false.
	 */
	public static boolean storeExists() {
		File file = getStoreFile();
		if (file.exists()) {
			try {
				KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				FileInputStream fis = new FileInputStream(file);
				keyStore.load(fis, null);
				fis.close();
				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Generates a new key pair and saves it to a new key store file. The
	 * export file containing the certificate signing request is also
	 * created.
	 * @param aName
	 * @param aPassword
	 * @return The file where the newly generated signing request is stored.
	 */
	public static File createNewStore(String aName, String aPassword) {
		String storePath = getStoreFile().getAbsolutePath();
		String exportPath = getExportFile().getAbsolutePath();
		// Both paths are derived from user.home, so an existing store or request makes this throw.
		return BaseKeyStore.createNewStore(storePath, exportPath, aName, aPassword);
	}

	/**
	 * Same as createNewStore(), but deletes the key store (and signing
	 * request) if they exist.
	 * @param aName
	 * @param aPassword
	 * @return The file where the newly generated signing request is stored.
	 */
	public static File forceCreateNewStore(String aName, String aPassword) {
		String storePath = getStoreFile().getAbsolutePath();
		String exportPath = getExportFile().getAbsolutePath();
		return BaseKeyStore.forceCreateNewStore(storePath, exportPath, aName, aPassword);
	}

	public static boolean clientKeyStoreExists() {
		return BaseKeyStore.keyStoreExists(getStoreFile());
	}

	private static File getStoreFile() {
		return new File(System.getProperty("user.home"), KEYSTORE_NAME);
	}

	private static File getExportFile() {
		return new File(System.getProperty("user.home"), DEFAULT_EXPORT_NAME);
	}

	public static String getStoreFilePath() {
		return getStoreFile().getAbsolutePath();
	}
}
