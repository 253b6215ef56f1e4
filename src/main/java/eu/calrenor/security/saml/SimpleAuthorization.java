package eu.calrenor.security.saml;

import eu.calrenor.schemas.x2009.x07.security.authorization.AuthorizationDocument;
import eu.calrenor.schemas.x2009.x07.security.authorization.AuthorizationType;
import eu.calrenor.schemas.x2009.x07.security.authorization.SubjectType;
import eu.calrenor.security.utils.SignatureUtil;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlObject;

/**
 * This class represents a simple authorization.
 * Usage:
 * <p>
 * 
 * <pre>
 * EncsigEngine engine    = new EncsigEngine(issuerKeyStore, keyStorePass, keyStoreAlias);
 * engine.createAuthorization(subjectCert,notBefore,notOnOrAfter,null)
 * </pre> 
 * 
 * </p>
 */
public class SimpleAuthorization extends AbstractAuthorization {
    private static final Logger log = Logger.getLogger(SimpleAuthorization.class);

    /**
     * An instance built this way can only validate, because createAuthorization dereferences the
     * issuer certificate.
     */
    public SimpleAuthorization(){
        super();
    }
    
    public SimpleAuthorization(final PrivateKey issuerPrivateKey, final X509Certificate issuerCertificate){
        super(issuerPrivateKey, issuerCertificate);
    }    

    /**
     * This method creates a new authorization with the given parameters.
     *  
     * @param subjectCert The subject identified by the given certificate is allowed to use the default LM client.
     * @param notBefore A timestamp (<a href="http://en.wikipedia.org/wiki/ISO_8601">ISO 8601</a>) which defines when the authorization starts to be valid.
     * @param notOnOrAfter A timestamp (<a href="http://en.wikipedia.org/wiki/ISO_8601">ISO 8601</a>) which defines when the authorization ends to be valid.
     * @see {@link AbstractAuthorization#createAuthorization(X509Certificate, Calendar, Calendar, Map)}
     * @return An authorization document containing the signed authorization.
     * 
     * @throws Exception
     */
    @Override
    public AuthorizationDocument createAuthorization(final X509Certificate subjectCert, final Calendar notBefore, final Calendar notOnOrAfter, final Map<String, Object> options) throws Exception {
        // create a new authorization document
        AuthorizationDocument authorizationDoc  = AuthorizationDocument.Factory.newInstance();
        // options is ignored here; EncsigEngine passes null.
        AuthorizationType authorizationType     = authorizationDoc.addNewAuthorization();
        
        // set the issuer name taken from the issuer certificate
        authorizationType.setIssuer(super.getIssuerCertificate().getSubjectX500Principal().getName(X500Principal.RFC1779, oidMappings));

        // read the certificate
        byte[][] x509CertificateArray   = new byte[1][];
        // getEncoded throws a CertificateEncodingException if the certificate cannot be encoded.
        x509CertificateArray[0]         = subjectCert.getEncoded();
                
        // package the certificate in the authorization
        SubjectType subjectType = authorizationType.addNewSubject();
        subjectType.addNewKeyInfo().addNewX509Data().setX509CertificateArray(x509CertificateArray);
        
        // set not before and not on or after time
        authorizationType.setNotBefore(notBefore);
        authorizationType.setNotOnOrAfter(notOnOrAfter);
        
        // sign the authorization with the currently selected keys
        XmlObject signedAuthorization = null;
        // Any signing failure is rethrown with its cause kept and a single message.
        try {
            SignatureUtil su                = new SignatureUtil();
            signedAuthorization             = su.genEnveloped(authorizationDoc, 
                                                                  super.getIssuerCertificate(),
                                                                  super.getIssuerPrivateKey());
        } catch (Exception e) {
            throw new Exception("Unable to sign generated authorization:", e);
        }

        // cast the XML object to the correct type
        AuthorizationDocument signedAuthorizationDoc = (AuthorizationDocument)signedAuthorization.changeType(AuthorizationDocument.type);

        // validate the newly created and signed authorization
        if (!validate(signedAuthorizationDoc)) {
            // validate throws on schema errors, so this branch only runs when the new signature
            // does not verify. In that case nothing is stored.
            throw new Exception("created authorization is not validated for generated XML signature.");
        }

        // if no Exception has been thrown, store the signedAuthorizationDoc
        super.setSignedAuthorization(signedAuthorizationDoc);
        
        // Reached only after validation, so this class never stores an unverified document via
        // setSignedAuthorization.
        log.info("isv authorization is successfully created, signed and validated.");
        
        // the document is returned 
        return signedAuthorizationDoc;                        
    }
}
