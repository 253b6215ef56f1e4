package eu.calrenor.security.saml;

import eu.calrenor.schemas.x2009.x07.security.authorization.AuthorizationDocument;
import eu.calrenor.security.utils.SignatureUtil;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlOptions;

/**
 * This is an abstract class which defines the basic operations to create and sign an authorization.
 */
public abstract class AbstractAuthorization {
    /**
     * Base for authorizations: holds the issuer key and certificate plus the last signed document,
     * and supplies the validation shared by both kinds.
     */
    private static final Logger log = Logger.getLogger(AbstractAuthorization.class);
    
    /** 
     * A hash map of OIDs. 
     */
    public static final Map<String, String> oidMappings = new HashMap<String, String>();

    private PrivateKey issuerPrivateKey;
    private X509Certificate issuerCertificate;
    private AuthorizationDocument signedAuthorizationDoc;

    /**
     * This constructor initializes the object.
     */
    public AbstractAuthorization() {
    	// initialize OID -> name mappings 
    	oidMappings.put("1.2.840.113549.1.9.1", "emailAddress");
    	// The map is static and shared by every instance. Each constructor puts the same two
    	// entries again, so its content does not change after the first construction. It is later
    	// passed to getName so these attributes print by keyword instead of dotted OID.
    	oidMappings.put("2.5.4.13", "description");
    	
    	// All fields start null. Instances made this way suit validation only, since both
    	// subclasses dereference the issuer certificate in createAuthorization.
    	this.issuerPrivateKey = null;
        this.issuerCertificate = null;
        this.signedAuthorizationDoc = null;
    }

    /**
     * This constructor initializes the object with the given parameters.
     * 
     * @param issuerPrivateKey - signing private key of the issuer.
     * @param issuerCertificate - x509 certificate of the issuer.
     */
    public AbstractAuthorization(final PrivateKey issuerPrivateKey, final X509Certificate issuerCertificate) {
    	// initialize OID -> name mappings 
    	oidMappings.put("1.2.840.113549.1.9.1", "emailAddress");
    	oidMappings.put("2.5.4.13", "description");

        this.issuerPrivateKey = null;
        this.issuerCertificate = null;
        this.signedAuthorizationDoc = null;
        
        setIssuerPrivateKey(issuerPrivateKey);
        setIssuerCertificate(issuerCertificate);
    }

    /**
     * This method must be implemented by sub-classes. It is responsible for creating the authorization
     * with given parameters.
     * This method must store the newly created authorization XML document internally. Therefore 
     * {@link AbstractAuthorization#setSignedAuthorization(AuthorizationDocument)} needs to be called.
     * 
     * @param subjectCert - The subject identified by the given certificate is allowed to use the default LM client.
     * @param notBefore - A timestamp (<a href="http://en.wikipedia.org/wiki/ISO_8601">ISO 8601</a>) which defines when the authorization starts to be valid.
     * @param notOnOrAfter - A timestamp (<a href="http://en.wikipedia.org/wiki/ISO_8601">ISO 8601</a>) which defines when the authorization ends to be valid.
     * @param options - arguments required by sub-classes. See javadoc of sub-classes.
     * 
     * @return An authorization document containing the signed authorization.
     * 
     * @throws Exception
     */
    public abstract AuthorizationDocument createAuthorization(final X509Certificate subjectCert, final Calendar notBefore, final Calendar notOnOrAfter, final Map<String, Object> options) throws Exception;

    
    /**
     * This method is responsible for the validation of a given authorization.
     * 
     * @param authorization - the authorization to be validated.
     * @return true if the document is valid.
     * 
     * @throws Exception if the validation fails.
     */
    public boolean validate(final AuthorizationDocument authorization) throws Exception {
        // check against schema and display all errors from validation (not just the first one)
        List<XmlError> errorList = new ArrayList<XmlError>();
        // A schema failure throws here instead of returning false, so a false result from this
        // method only ever comes from the signature check below.
        if (!authorization.validate(new XmlOptions().setErrorListener(errorList))) {
            for(Object error: errorList) {
                log.error(error);
            }
            throw new Exception("Authorization Document doesn't validate against XML schema.");
        }
        
        // check signature
        SignatureUtil signatureUtil = new SignatureUtil(); 
        // This method reads no issuer key or certificate field, so instances built with the
        // no-argument constructor can validate.
        boolean isAuthorizationValid = signatureUtil.isValid(authorization);
        
        return isAuthorizationValid;
    }

    /**
     * Subclasses call this only after their own validate succeeded. It is null until then and
     * afterwards holds the last document this instance created.
     */
    public void setSignedAuthorization(final AuthorizationDocument signedAuthorizationDoc) {
        this.signedAuthorizationDoc = signedAuthorizationDoc;
    }

    public AuthorizationDocument getSignedAuthorization() {
        return this.signedAuthorizationDoc;
    }

    
    public PrivateKey getIssuerPrivateKey() {
        return this.issuerPrivateKey;
    }

    public void setIssuerPrivateKey(final PrivateKey issuerPrivateKey) {
        this.issuerPrivateKey = issuerPrivateKey;
    }

    public X509Certificate getIssuerCertificate() {
        return this.issuerCertificate;
    }

    public void setIssuerCertificate(final X509Certificate issuerCertificate) {
        this.issuerCertificate = issuerCertificate;
    }
}
