package eu.calrenor.security.licenses;

import eu.calrenor.schemas.x2009.x05.license.LicenseDocument;
import eu.calrenor.security.utils.SignatureUtil;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlOptions;

/**
 * This class defines methods to sign and validate CalreNor licenses
 */

public abstract class AbstractLicense
{
    /**
     * The logger is static and shared by all instances and subclasses of this class.
     */
    private static final Logger log = Logger.getLogger(AbstractLicense.class);

    /**
     * The key and certificate stay null until the two-argument constructor or the setters fill
     * them. A subclass reads them through the getters when it signs.
     */
    private PrivateKey issuerPrivateKey = null;

    private X509Certificate issuerCertificate = null;

    private LicenseDocument signedLicenseDoc = null;

    public AbstractLicense()
    {
    }

    public AbstractLicense(PrivateKey issuerPrivateKey,
            X509Certificate issuerCertificate)
    {
        this.setIssuerPrivateKey(issuerPrivateKey);
        this.setIssuerCertificate(issuerCertificate);
    }

    /**
     * sign a given license document with a given certificate
     *
     * @param license
     * @param subjectCert
     * @return the signed license document
     * @throws Exception
     */
    abstract public LicenseDocument sign(LicenseDocument license,
            X509Certificate subjectCert) throws Exception;

    /**
     * @param license
     * @return validate a license document.
     * @throws Exception
     */
    public boolean validate(LicenseDocument license) throws Exception
        {
            // XmlBeans collects the schema errors here, so each one can be logged before the
            // exception is thrown.
            List<XmlError> errorList = new ArrayList<XmlError>();

            // The schema check runs first. A schema-invalid document throws instead of returning
            // false, so false from this method only means the signature check failed.
            if (!license.validate(new XmlOptions().setErrorListener(errorList)))
            {
                for (Object error : errorList)
                {
                    log.error(error);
                }

                throw new Exception("license document doesn't validate "
                        + "against XML schema.");
            }

            SignatureUtil signatureUtil = new SignatureUtil();

            // These are the same two arguments that SimpleLicense.sign passes to genEnveloped, so
            // checking and signing address the same element.
            boolean isLicenseValid = signatureUtil.isValid(license, "",
                    "licenseId");

            return isLicenseValid;
        }

    /**
     * @return the private key of license issuer
     */
    public PrivateKey getIssuerPrivateKey()
    {
        return issuerPrivateKey;
    }

    /**
     * @param issuerPrivateKey
     *            the private key of license issuer to set
     */
    public void setIssuerPrivateKey(PrivateKey issuerPrivateKey)
    {
        this.issuerPrivateKey = issuerPrivateKey;
    }

    /**
     * @return the certificate of the license issuer
     */
    public X509Certificate getIssuerCertificate()
    {
        return issuerCertificate;
    }

    /**
     * @param issuerCertificate
     *            the certificate of the license issuer to set
     */
    public void setIssuerCertificate(X509Certificate issuerCertificate)
    {
        this.issuerCertificate = issuerCertificate;
    }

    /**
     * @return the signed license
     */
    public LicenseDocument getSignedLicense()
    {
        // This is null until a subclass's sign succeeds. SimpleLicense sets it only after the new
        // signature has validated.
        return signedLicenseDoc;
    }

    /**
     * @param signedLicenseDoc
     *            the signed license to set
     */
    public void setSignedLicense(LicenseDocument signedLicenseDoc)
    {
        this.signedLicenseDoc = signedLicenseDoc;
    }

}
