/*
 * Checks that TokenSigner, using the server's certificate and key, signs an empty LicenseToken and
 * embeds an authorization that "accented" issued to server for one year. The signature must pass a
 * SignatureUtil built without trust anchors. The embedded bytes, read as UTF-8, must keep the
 * authorization's ID and its non-ASCII issuer DN.
 */
package eu.calrenor.security.tokens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eu.calrenor.schemas.x2009.x05.license.token.LicenseTokenDocument;
import eu.calrenor.schemas.x2009.x07.security.authorization.AuthorizationDocument;
import eu.calrenor.security.TestKeys;
import eu.calrenor.security.saml.EncsigEngine;
import eu.calrenor.security.utils.SignatureUtil;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.junit.Test;

public class TokenSignerTest {
    @Test
    public void signsTokenCarryingAuthorization() throws Exception {
        Calendar notOnOrAfter = Calendar.getInstance();
        notOnOrAfter.add(Calendar.YEAR, 1);
        AuthorizationDocument authorization = new EncsigEngine(TestKeys.privateKey("accented"),
                TestKeys.certificate("accented")).createAuthorization(TestKeys.certificate("server"),
                Calendar.getInstance(), notOnOrAfter, null);
        LicenseTokenDocument token = LicenseTokenDocument.Factory.newInstance();
        token.addNewLicenseToken();

        LicenseTokenDocument signed = new TokenSigner(TestKeys.certificate("server"), TestKeys.privateKey("server"))
                .getSignedToken(token, authorization);
        assertTrue(new SignatureUtil().isValid(signed));
        // The token holds the authorization as raw bytes; decoding them as UTF-8 must give back a
        // parseable Authorization.
        AuthorizationDocument carried = AuthorizationDocument.Factory.parse(
                new String(signed.getLicenseToken().getAuthorization(), StandardCharsets.UTF_8));
        assertEquals(authorization.getAuthorization().getID(), carried.getAuthorization().getID());
        assertEquals(authorization.getAuthorization().getIssuer(), carried.getAuthorization().getIssuer());
    }
}
