package eu.calrenor.security.saml;

import eu.calrenor.schemas.x2009.x05.license.LicenseDocument;
import eu.calrenor.schemas.x2009.x07.security.authorization.AuthorizationDocument;
import eu.calrenor.security.licenses.AbstractLicense;
import eu.calrenor.security.licenses.SimpleLicense;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Map;

import org.apache.log4j.Logger;

import xmlbeans.org.w3.x2000.x09.xmldsig.KeyInfoDocument;

/**
 * This class is responsible for creating and signing new authorization for a subject.
 */
public class EncsigEngine {
    private static final Logger log = Logger.getLogger(EncsigEngine.class);
    
    /**
     * The keystore and password are kept in fields but are not read again after construction.
     */
    private KeyStore issuerKeyStore     = null;
    private char[]   keyStorePass       = null;
    private String   keyStoreAlias      = null;
    private PrivateKey issuerPrivateKey = null;
    private X509Certificate issuerCertificate   = null;
    
    /**
     * This constructor initializes a new engine for creating and signing authorization 
     * 
     * @param issuerKeyStore java.security.KeyStore to store the private key of the issuer.
     * @param keyStorePass The password to unlock keystore.
     * @param keyStoreAlias The alias where the keypair resides in keystore.
     * 
     * @throws Exception
     */
    public EncsigEngine(final KeyStore issuerKeyStore,
                        final char[]   keyStorePass,
                        final String   keyStoreAlias
                       )throws Exception{
        this.issuerKeyStore      = issuerKeyStore;
        this.keyStorePass  = keyStorePass;
        this.keyStoreAlias = keyStoreAlias;
        
        // The cast assumes the alias names a key entry. getKey returns null for a missing alias,
        // which is caught below, and throws if the password does not recover the key.
        this.issuerPrivateKey    = (PrivateKey)this.issuerKeyStore.getKey(this.keyStoreAlias, 
                                                                          this.keyStorePass);
        // getCertificate returns null when the alias has no certificate, which is caught below.
        this.issuerCertificate     = (X509Certificate)this.issuerKeyStore.getCertificate(this.keyStoreAlias);
        
        if(this.issuerPrivateKey == null) 
            throw new Exception("issuer private key is null");
        if(this.issuerCertificate == null) 
            throw new Exception("issuer public key is null");
          
    }

    /**
     * This constructor initializes a new engine for creating and signing authorizations.
     * 
     * @param issuerPrivateKey - Private key of the issuer to sign the authorization.
     * @param issuerCertificate - Certificate of the issuer, may be published.
     * @throws Exception
     */
    public EncsigEngine(PrivateKey issuerPrivateKey, X509Certificate issuerCertificate) throws Exception{
        // Unlike the keystore constructor, this one does not check for null. A null certificate
        // fails only when createAuthorization builds the issuer name.
        this.issuerPrivateKey = issuerPrivateKey;
        this.issuerCertificate = issuerCertificate;
    }

    /** 
     * This method returns a XML representation of the authorization.
     * 
     * (NOTE: we are preserving ISV's capability to view, store and use signed XML having reference to authorization(s))
     * 
     * @param subjectCert The certificate of the subject the license is issued for. 
     * @param notBefore A timestamp (<a href="http://en.wikipedia.org/wiki/ISO_8601">ISO 8601</a>) which defines when the authorization starts to be valid.
     * @param notOnOrAfter A timestamp (<a href="http://en.wikipedia.org/wiki/ISO_8601">ISO 8601</a>) which defines when the authorization ends to be valid.
     * @param options - additional arguments required by sub-classes. See javadoc of sub-classes.
     * @return the new signed authorization document, or null if options carry no parent authorization.
     * 
     * @throws Exception if an error occurs while generating the authorization. 
     */
    public AuthorizationDocument createAuthorization(final X509Certificate subjectCert, final Calendar notBefore,final Calendar notOnOrAfter, final Map<String, Object> options) throws Exception{
        // check if ISV gave options for chaining authorization?
        if (options == null){
            /// embedded authorization 
            AbstractAuthorization simpleAuthorizer = new SimpleAuthorization(this.issuerPrivateKey, this.issuerCertificate);
            
            /// create and sign simple embedded authorization
            return simpleAuthorizer.createAuthorization(subjectCert, notBefore, notOnOrAfter, null);
        }
        
        // check if ISV supplied parentAuthorization parameter for authorization chaining?
        if (options.get(ChainedAuthorization.PARENT_AUTHORIZATION) != null){
            /// chained authorization 
            AbstractAuthorization chainAuthorizer = new ChainedAuthorization(this.issuerPrivateKey, this.issuerCertificate);
            
            /// create and sign chained authorization
            return chainAuthorizer.createAuthorization(subjectCert, notBefore, notOnOrAfter, options);
        }
        
        // Non-null options without a parent entry yield null rather than a simple authorization,
        // so callers must check the result.
        return null;
        
    }  

    /**
     * This method is responsible for validating the authorization which may be either simple 
     * or chained/delegated. 
     * 
     * @param authorization - (signed)authorization document to be validated.
     * @return true if authorization has valid XML signature.
     * @throws Exception
     */
    public boolean validateAuthorization(AuthorizationDocument authorization) throws Exception {        
        // if authorization chain is absent, it is embedded authorization
        if(authorization.getAuthorization().getAuthorizationChain()==null) {
            // Neither subclass overrides validate, so both branches run the same schema and
            // signature check from AbstractAuthorization.
            return new SimpleAuthorization().validate(authorization);
        }
        /// otherwise chained authorization
        else {
            return new ChainedAuthorization().validate(authorization);
        }                
    }
    
    /**
     * This method signs a license with the issuer key and binds it to the customer key/certificate.
     * 
     * @param licenseDoc - XML document representing the license, which is to be either simple or chained license.
     * @param subjectCert - This cert is bound to the license for which this method is called for
     * @return signed license
     * @throws Exception emitted by the {@link SignatureUtil}.
     */
    public LicenseDocument sign(final LicenseDocument licenseDoc, final X509Certificate subjectCert) throws Exception {
        /// create a simple license 
        AbstractLicense simpleLicenser = new SimpleLicense(this.issuerPrivateKey, this.issuerCertificate);
        // A new SimpleLicense is built for each call from the engine's key and certificate, so no
        // signing state carries over between calls.
        LicenseDocument signedLicense  = simpleLicenser.sign (licenseDoc, subjectCert);
        
        return signedLicense;
    }

    /**
     * This is wrapper method to the sign method, which takes the subject of the license as the parameter. 
     * 
     *  
     * @param licenseDoc - XML document representing the license, which is to be either simple or chained license.
     * @param subjectKeyInfo - The subject's public key information that will be enclosed in the signed license.
     * @return signed license
     * @throws Exception emitted by the {@link SignatureUtil}.
     */    
    public LicenseDocument sign (final LicenseDocument licenseDoc, final KeyInfoDocument subjectKeyInfo) throws Exception {
        // read the certificate from given KeyInfoDocument 
        byte[] subjectCertByteArray = subjectKeyInfo.getKeyInfo().getX509DataArray(0).getX509CertificateArray()[0];
        // Only the first certificate of the first X509Data is used. A KeyInfo without one throws
        // on the line above.
        CertificateFactory cf = CertificateFactory.getInstance("X.509");                
        ByteArrayInputStream in = new ByteArrayInputStream(subjectCertByteArray);
        // generateCertificate throws a CertificateException if the bytes are not a certificate.
        X509Certificate subjectCert = (X509Certificate) cf.generateCertificate(in);
        
        return sign(licenseDoc, subjectCert);        
    }

    /**
     * This method validates a EDGES license. It may not care between simple and chained licenses. 
     * 
     * @param license A signed license to be validated
     * @return true, if license is valid 
     * @throws Exception emitted by the {@link SignatureUtil}.
     */
    public boolean validateLicense (final LicenseDocument license) throws Exception{
        // Every license takes this one path, whether simple or chained.
        return new SimpleLicense().validate(license);
    }            
}
