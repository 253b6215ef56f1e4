/*
 * Signs a license for a given license server certificate with the issuer credentials held by
 * AbstractLicense. sign puts the subject certificate into the license server's KeyInfo, sets a
 * fixed host-info-hash and creates an enveloped signature. It then checks the result with the
 * inherited validate before storing it as the signed license.
 */
package eu.calrenor.security.licenses;

import eu.calrenor.schemas.x2009.x05.license.LicenseDocument;
import eu.calrenor.schemas.x2009.x05.license.LicenseServerType;
import eu.calrenor.security.utils.SignatureUtil;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;

import xmlbeans.org.w3.x2000.x09.xmldsig.KeyInfoDocument;
import xmlbeans.org.w3.x2000.x09.xmldsig.KeyInfoType;

/**
 * create a simple enveloped signed license, will sign over the entire document
 */
public class SimpleLicense extends AbstractLicense {

	private static final Logger log = Logger.getLogger(SimpleLicense.class);

	public SimpleLicense() {
		super();
	}

	/**
	 * @param issuerPrivateKey
	 * @param issuerCertificate
	 */
	public SimpleLicense(PrivateKey issuerPrivateKey,
			X509Certificate issuerCertificate) {
		super(issuerPrivateKey, issuerCertificate);
	}

	/**
	 * sign the provided license, by embedding the license server certificate and
	 * setting the host-info-hash
	 * 
	 * @see eu.calrenor.security.licenses.AbstractLicense#sign(eu.calrenor.schemas.x2009.x05.license.LicenseDocument,
	 *      java.security.cert.X509Certificate)
	 */
	@Override
	public LicenseDocument sign(LicenseDocument license,
			X509Certificate subjectCert) throws Exception {
		// The KeyInfo carries exactly one X509Certificate entry, the DER encoding of the subject
		// certificate.
		byte[][] x509CertificateArray = new byte[1][];
		x509CertificateArray[0] = subjectCert.getEncoded();

		// create a KeyInfo with subject certificate
		KeyInfoDocument keyInfoDoc = KeyInfoDocument.Factory.newInstance();

		KeyInfoType keyInfoType = keyInfoDoc.addNewKeyInfo();
		keyInfoType.addNewX509Data().setX509CertificateArray(
				x509CertificateArray);

		// insert KeyInfo into license server element
		LicenseServerType licenseServer = null;

		// An existing license server element is reused, so its KeyInfo and host info hash are
		// replaced; either way the passed license is modified in place.
		if (license.getLicense().getLicenseServer() == null) {
			licenseServer = license.getLicense().addNewLicenseServer();
		} else {
			licenseServer = license.getLicense().getLicenseServer();
		}

		licenseServer.setKeyInfo(keyInfoType);

		licenseServer.setHostInfoHash("demo-license-server-host-info-hash");

		LicenseDocument signedLicenseDoc = null;

		try {
			SignatureUtil su = new SignatureUtil();

			// Issuer credentials must be set through the constructor or setters before this call;
			// any failure here is rethrown with the cause attached.
			signedLicenseDoc = (LicenseDocument) su.genEnveloped(license,
					super.getIssuerCertificate(),
					super.getIssuerPrivateKey(),
					"",
					"licenseId");
		} catch (Exception e) {
			throw new Exception("Unable to sign license document:", e);
		}

		// validate throws on a schema failure and returns false when the signature does not
		// verify; in both cases the signed license is not stored.
		if (!validate(signedLicenseDoc)) {
			throw new Exception("created signed license is not validated for "
					+ "generated XML signature.");
		}

		super.setSignedLicense(signedLicenseDoc);
		log.info("license document is successfully signed and validated.");
		return signedLicenseDoc;
	}
}
