package eu.calrenor.security.tokens;

import eu.calrenor.schemas.x2009.x05.license.token.LicenseTokenDocument;
import eu.calrenor.schemas.x2009.x07.security.authorization.AuthorizationDocument;
import eu.calrenor.security.utils.SignatureUtil;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;

/**
 * The TokenSigner class provides a single place to issue signed tokens from,
 * using the server certificate and private key.
 */
public class TokenSigner {
    private final static Logger log = Logger.getLogger(TokenSigner.class);
    /**
     * Neither value is checked by the constructor. Every signing call uses them as given.
     */
    private X509Certificate serverCertificate = null;
    private PrivateKey serverPrivateKey  = null;

    /**
     * The constructor needs a certificate and matching private key to sign tokens with.
     * @param serverCertificate
     * @param serverPrivateKey
     */
    public TokenSigner(X509Certificate serverCertificate, PrivateKey serverPrivateKey) {
        this.serverCertificate = serverCertificate;
        this.serverPrivateKey = serverPrivateKey;
    }

    /**
     * This method sets the authorization on the token document and signs it.
     * @param token
     * @param ad
     * @return the signed Token, or null if signing failed
     */
    public LicenseTokenDocument getSignedToken(LicenseTokenDocument token, AuthorizationDocument ad) {
        // set authorization on token
        token.getLicenseToken().setAuthorization(ad.xmlText().getBytes(StandardCharsets.UTF_8));
        // The authorization is attached before signing, so it is part of the document handed to
        // genEnveloped. It is stored as the UTF-8 bytes of its XML text.
        SignatureUtil su = new SignatureUtil();
        try {
            if (log.isTraceEnabled()) {
                log.trace("serverCertificate "+serverCertificate);
                // Logs only whether the key is null, never the key itself.
                log.trace("serverPrivateKey == null : " + (serverPrivateKey == null));
            }
            return (LicenseTokenDocument)su.genEnveloped(token, serverCertificate, serverPrivateKey);
        } catch (Exception e) {
            log.error("Signing of token failed.", e);
            return null;
        }        
    }

    /**
     * This method signs the token document without setting an authorization.
     * @param token
     * @return the signed Token, or null if signing failed
     */
    @Deprecated
    public LicenseTokenDocument getSignedToken(LicenseTokenDocument token) {
        // Signs the token with whatever authorization it already carries; nothing is set here.
        SignatureUtil su = new SignatureUtil();
        try {
            if (log.isTraceEnabled()) {
                log.trace("serverCertificate "+serverCertificate);
                log.trace("serverPrivateKey == null : " + (serverPrivateKey == null));
            }
            return (LicenseTokenDocument)su.genEnveloped(token, serverCertificate, serverPrivateKey);
        } catch (Exception e) {
            log.error("Signing of token failed.", e);
            return null;
        }        
    }
}
