/*
 * Tests SignatureUtil with the "ca" certificate as its only trust anchor. signedBy signs an empty
 * License with a given alias's key through EncsigEngine, naming server. A signer chained to ca is
 * accepted and one that is not is refused. The "revoked" signer passes until the crlcheck.crls
 * system property names revoked.crl. genEnveloped must keep a comment that comes before the root
 * element.
 */
package eu.calrenor.security.utils;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import eu.calrenor.schemas.x2009.x05.license.LicenseDocument;
import eu.calrenor.security.TestKeys;
import eu.calrenor.security.saml.EncsigEngine;

import java.security.cert.TrustAnchor;
import java.util.Collections;
import java.util.Set;

import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.apache.xmlbeans.XmlObject;
import org.junit.After;
import org.junit.Test;

public class SignatureUtilTest {
    private static LicenseDocument signedBy(String alias) throws Exception {
        return new EncsigEngine(TestKeys.privateKey(alias), TestKeys.certificate(alias)).sign(
                LicenseDocument.Factory.parse("<License xmlns='http://schemas.calrenor.eu/2009/05/license'/>"),
                TestKeys.certificate("server"));
    }

    private static SignatureUtil anchoredAtCa() throws Exception {
        Set<TrustAnchor> anchors = Collections.singleton(new TrustAnchor(TestKeys.certificate("ca"), null));
        return new SignatureUtil(anchors);
    }

    /**
     * A refusal is either isValid returning false or an XMLSignatureException; both count.
     */
    private static void assertRefused(LicenseDocument license) throws Exception {
        try {
            if (anchoredAtCa().isValid(license, "", "licenseId")) {
                fail("signature was accepted");
            }
        } catch (XMLSignatureException e) {
            // no trusted validation key
        }
    }

    /**
     * Clears the CRL property after each test, so no test sees revoked.crl unless it sets it
     * itself, whatever the test order.
     */
    @After
    public void clearCrls() {
        System.clearProperty("crlcheck.crls");
    }

    @Test
    public void acceptsIssuerChainedToAnchor() throws Exception {
        LicenseDocument signed = signedBy("issuer");
        assertTrue(anchoredAtCa().isValid(signed, "", "licenseId"));
        // The digest algorithm is checked in the serialized XML text, which must name SHA-256.
        assertTrue(signed.xmlText().contains("DigestMethod Algorithm=\"" + DigestMethod.SHA256 + "\""));
    }

    @Test
    public void signsAndChecksDocumentBehindLeadingComment() throws Exception {
        XmlObject signed = anchoredAtCa().genEnveloped(XmlObject.Factory.parse(
                "<!-- note --><License xmlns='http://schemas.calrenor.eu/2009/05/license'/>"),
                TestKeys.certificate("issuer"), TestKeys.privateKey("issuer"));
        assertTrue(signed.xmlText().startsWith("<!-- note -->"));
        assertTrue(anchoredAtCa().isValid(signed));
    }

    @Test
    public void refusesIssuerNotChainedToAnchor() throws Exception {
        assertRefused(signedBy("other"));
    }

    @Test
    public void refusesIssuerRevokedInCrl() throws Exception {
        // Without the property the revoked key passes, which shows that the later refusal comes
        // only from the CRL.
        LicenseDocument revoked = signedBy("revoked");
        assertTrue(anchoredAtCa().isValid(revoked, "", "licenseId"));

        System.setProperty("crlcheck.crls", TestKeys.path("revoked.crl"));
        assertRefused(revoked);
        // The issuer key, from the same CA but not listed in revoked.crl, must still pass with the
        // CRL loaded.
        assertTrue(anchoredAtCa().isValid(signedBy("issuer"), "", "licenseId"));
    }
}
