/*
 * Checks X.509 certificates against one CA certificate and one revocation list, both read from the
 * classpath once when the shared instance is built. A certificate passes only if it is within its
 * dates now, its signature verifies with the CA public key, and the list does not name it. In test
 * mode the result is only logged and the certificate is accepted. Expected rejections return
 * false, while provider, key or algorithm failures escape as RuntimeException.
 */
package com.melnero.utility.crypto;

import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class MelneroCertificateValidator {
	private static final Logger log = LogManager.getLogger(MelneroCertificateValidator.class.getSimpleName());
	/**
	 * Built during class initialization, so a missing or bad resource surfaces as
	 * ExceptionInInitializerError the first time the class is used.
	 */
	public static final MelneroCertificateValidator INSTANCE = new MelneroCertificateValidator();

	/* BEGIN: loaded resources */
	private final X509Certificate melneroCACert;
	private final X509CRL melneroCRL;
	/* END: loaded resources */

	private boolean testMode = false;

	private MelneroCertificateValidator() {
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			// Load CA certificate
			log.info("Loading CA certificate");
			InputStream inStream = getClass().getResourceAsStream("/Melnero-CA.crt");
			this.melneroCACert = (X509Certificate)cf.generateCertificate(inStream);
			// The CA certificate must be within its dates at load time; otherwise construction
			// fails.
			this.melneroCACert.checkValidity();
			log.info("CA certificate is valid");
			inStream.close();

			// Load the CRL and verify
			log.info("Loading CRL");
			inStream = getClass().getResourceAsStream("/Melnero-CRL.pem");
			this.melneroCRL = (X509CRL) cf.generateCRL(inStream);
			// The list is accepted only if its signature checks out against the CA public key, so
			// the CA must be loaded first.
			this.melneroCRL.verify(this.melneroCACert.getPublicKey());
			log.info("CRL has been verified");
			inStream.close();
		} catch (Exception e) {
			log.error("Problem instantiating MelneroCertificateValidator", e);
			throw new RuntimeException("Problem instantiating MelneroCertificateValidator", e);
		}
	}

	public boolean isValid(X509Certificate cert) {
		if (this.testMode) {
			logValidityInfo(cert);
			// Test mode accepts every certificate, null included, after logging what the real
			// check would say.
			return true;
		} else {
			return isValid_internal(cert);
		}
	}

	private boolean isValid_internal(X509Certificate cert) {
		return isValid_internal(cert, new Date());
	}

	private boolean isValid_internal(X509Certificate cert, Date date) {
		try {
			if (cert == null) {
				return false;
			} else {
				// Validate current time
				cert.checkValidity(date);
				// Dates are checked before the signature, so an expired certificate returns false
				// without any signature check.
				verify(cert);
				if(isRevoked(cert)) {
					log.warn("Certificate is revoked according to CRL");
					return false;
				}
				return true;
			}
		} catch(CertificateNotYetValidException ex) {
			// Both date exceptions extend CertificateException, so they must be caught before it;
			// remaining CertificateException cases are rethrown.
			System.out.println("Certificate is not yet valid: " + cert);
			log.error("Certificate is not yet valid: " + cert, ex);
			return false;
		} catch(CertificateExpiredException ex) {
			System.out.println("Certificate is expired: " + cert);
			log.error("Certificate is expired: " + cert, ex);
			return false;
		} catch(SignatureException ex) {
			System.out.println("Certificate is not signed by Examplecorp CA: " + cert);
			log.error("Certificate is not signed by Examplecorp CA: " + cert, ex);
			return false;
		} catch(CertificateException ex) {
			throw new RuntimeException("Problem verifying certificate", ex);
		} catch (NoSuchProviderException ex) {
			throw new RuntimeException("Problem verifying certificate", ex);
		} catch (InvalidKeyException ex) {
			throw new RuntimeException("Problem verifying certificate", ex);
		} catch (NoSuchAlgorithmException ex) {
			throw new RuntimeException("Problem verifying certificate", ex);
		}
	}

	public void logValidityInfo(X509Certificate cert) {
		try {
			// A RuntimeException from the check is logged here instead of escaping.
			boolean valid = isValid_internal(cert);
			log.info("Certificate is " + (valid?"VALID":"INVALID"));
		} catch (Exception e) {
			log.error("Problem checking certificate validity", e);
		}
	}

	public boolean isRevoked(X509Certificate cert) {
		// The lookup uses the list loaded at construction, which is never reloaded afterwards.
		return this.melneroCRL.isRevoked(cert);
	}

	public void verify(X509Certificate cert)
		throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
		NoSuchProviderException, SignatureException
	{
		cert.verify(this.melneroCACert.getPublicKey());
	}

	/**
	 * Package-private switch that affects every caller, since INSTANCE is shared.
	 */
	void setTestMode(boolean aBool) {
		log.warn("TEST MODE SET TO: " + aBool);
		this.testMode = aBool;
	}
}
