package eu.calrenor.security.saml;

import eu.calrenor.schemas.x2009.x07.security.authorization.AuthorizationChainType;
import eu.calrenor.schemas.x2009.x07.security.authorization.AuthorizationDocument;
import eu.calrenor.schemas.x2009.x07.security.authorization.AuthorizationType;
import eu.calrenor.schemas.x2009.x07.security.authorization.SubjectType;
import eu.calrenor.security.utils.SignatureUtil;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlObject;

/**
 * This class represents a chained/delegated authorization.
 * 
 * Usage:
 * <p>
 * 
 * <pre>
 *  EncsigEngine engine    = new EncsigEngine(     issuerKeyStore,
 *                                                 keyStorePass,
 *                                                 keyStoreAlias);
 *  Map<String, Object> options = new HashMap<String, Object>();
 *  
 *  options.put(ChainedAuthorization.PARENT_AUTHORIZATION, parentAuthorizationDoc);
 *  
 *  engine.createAuthorization(subjectCert,
 *                             notBefore,
 *                             notOnOrAfter,
 *                             options)
 * </pre> 
 * 
 * </p>
 */
public class ChainedAuthorization extends AbstractAuthorization {
    private static final Logger log = Logger.getLogger(ChainedAuthorization.class);

    /**
     * Options key for the parent AuthorizationDocument. EncsigEngine routes here only when this
     * entry is non-null.
     */
    public static final String PARENT_AUTHORIZATION = "PARENT_AUTHORIZATION_DOC";
            
    public ChainedAuthorization() {
        super();
    }
    
    public ChainedAuthorization(final PrivateKey issuerPrivateKey, final X509Certificate issuerCertificate) {
        super(issuerPrivateKey, issuerCertificate);
    }
  
    /**
     * This method creates a new authorization with the given parameters.
     * Note that the parent authorization is contained in the options parameter as mentioned in the usage section.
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
        /// retrieve Parent Signed Authorization
        AuthorizationDocument parentAuthorizationDoc = (AuthorizationDocument) (options.get(PARENT_AUTHORIZATION)); 
        
        /// first validate if the parent authorization document itself is intact 
        if(!super.validate(parentAuthorizationDoc)) {
            // Schema errors already threw inside validate, so reaching here means the parent's
            // signature did not verify.
            throw new Exception("parent authorization is not validated for XML signature.");
        }

        // The bounds are read only after the parent verified, so the time window comes from the
        // signed document.
        Calendar parentAuthNotBefore     = parentAuthorizationDoc.getAuthorization().getNotBefore();
        Calendar parentAuthNotOnOrAfter  = parentAuthorizationDoc.getAuthorization().getNotOnOrAfter();
        
        ///as the delegated authorization must be with a sub-period of validity of the parent authorization. 
        /// check if start time or end time of this authorization does not fall outside the parent time-span?
        if(!(notBefore.before(parentAuthNotBefore) || notBefore.after(parentAuthNotOnOrAfter))){
            // Both parent bounds are inclusive, because before and after are strict and compare
            // instants regardless of time zone. Example: for a parent running 2012-01-10T14:20Z to
            // 2013-11-10T14:20Z, a child notBefore of 2012-01-10T14:20Z passes, while 14:19Z falls
            // to the start-time branch. The start is checked first, so when both times are
            // outside, only the start-time message is reported.
            if(!(notOnOrAfter.before(parentAuthNotBefore) || notOnOrAfter.after(parentAuthNotOnOrAfter))){
                
                // create a new authorization document
                AuthorizationDocument authorizationDoc = AuthorizationDocument.Factory.newInstance();
                // The issuer name comes from this instance's certificate, the same as for a simple
                // authorization.
                AuthorizationType authorizationType = authorizationDoc.addNewAuthorization();
                
                // set the issuer name taken from the issuer certificate
                authorizationType.setIssuer(super.getIssuerCertificate().getSubjectX500Principal().getName(X500Principal.RFC1779, oidMappings));
    
                // read the certificate
                byte[][] x509CertificateArray   = new byte[1][];
                // This is the single DER-encoded subject certificate.
                x509CertificateArray[0]         = subjectCert.getEncoded();
                        
                // package the certificate in the authorization
                SubjectType subjectType = authorizationType.addNewSubject();
                subjectType.addNewKeyInfo().addNewX509Data().setX509CertificateArray(x509CertificateArray);
                
                // set not before and not on or after time
                authorizationType.setNotBefore(notBefore);
                authorizationType.setNotOnOrAfter(notOnOrAfter);

                // add an authorization chain that carries the parent authorization
                AuthorizationChainType authorizationChainType = authorizationType.addNewAuthorizationChain();

                // set the XMLObjects in the authorization chain
                authorizationChainType.setAuthorizationArray(new byte[][] {parentAuthorizationDoc.xmlText().getBytes(StandardCharsets.UTF_8)});

                // The parent was embedded above as the bytes of its xmlText, encoded as UTF-8.
                XmlObject signedAuthorization = null;
                
                // sign the authorization with the currently selected keys
                try {
                    // Signing comes after the chain is added, so the embedded parent is part of
                    // the document passed to genEnveloped.
                    SignatureUtil su                = new SignatureUtil();
                    signedAuthorization        = su.genEnveloped(authorizationDoc, 
                                                                 super.getIssuerCertificate(),
                                                                 super.getIssuerPrivateKey());
                } catch (Exception e) {
                    throw new Exception("Unable to sign generated authorization:", e);
                }

                // cast the XML object to the correct type
                AuthorizationDocument signedAuthorizationDoc = (AuthorizationDocument)signedAuthorization.changeType(AuthorizationDocument.type);

                // validate the newly created and signed authorization
                if (!validate(signedAuthorizationDoc)) {
                    // validate throws on schema errors, so this branch only runs when the new
                    // signature does not verify, and nothing is stored.
                    throw new Exception("created delegated authorization is not validated for generated XML signature.");
                }

                // if no Exception has been thrown, store the signedAuthorizationDoc
                super.setSignedAuthorization(signedAuthorizationDoc);
                
                
                log.info("delegated authorization is successfully created, signed and validated.");
                
                // the document is returned 
                return signedAuthorizationDoc;                                        
            }
            else {
                // The child time prints as a Date, while the parent bounds print through
                // Calendar.toString, which lists every field.
                String message = new StringBuilder().append("delegation authorization end-time [")
                                                    .append(notOnOrAfter.getTime().toString())
                                                    .append("] is not within parent authorization time frame: start-time [")
                                                    .append(parentAuthNotBefore.toString())
                                                    .append("]").append(" end-time [")
                                                    .append(parentAuthNotOnOrAfter.toString())
                                                    .append("]").toString();
                log.error(message);
                throw new Exception(message);
            }
         }
         else {
             String message = new StringBuilder().append("delegation authorization start-time [")
                                                 .append(notBefore.getTime().toString())
                                                 .append("] is not within parent authorization time frame: start-time [")
                                                 .append(parentAuthNotBefore.toString())
                                                 .append("]").append(" end-time [")
                                                 .append(parentAuthNotOnOrAfter.toString())
                                                 .append("]").toString();
             log.error(message);
             throw new Exception(message);
         }
    }    
}
