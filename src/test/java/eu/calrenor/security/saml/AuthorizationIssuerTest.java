/*
 * Tests for the AuthorizationIssuer command-line tool and the authorization methods of
 * EncsigEngine. The issue helpers build the tool's options: signing alias, subject certificate
 * file, not-before and not-on-or-after times as yyyy-MM-dd'T'HH:mm, output path, and, for a
 * delegation, -d with the parent file after -au. The tests check the fields of an issued
 * authorization and that a delegated one embeds its parent in AuthorizationChain. They also check
 * that delegating outside the parent's time window, or from a changed parent, is refused with no
 * output written. All validation goes through the engine built for alias "issuer".
 */
package eu.calrenor.security.saml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import eu.calrenor.schemas.x2009.x07.security.authorization.AuthorizationDocument;
import eu.calrenor.schemas.x2009.x07.security.authorization.AuthorizationType;
import eu.calrenor.security.TestKeys;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AuthorizationIssuerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The name includes System.nanoTime, so a parent and its child issued in one test go to
     * separate files.
     */
    private File issue(String alias, String subject, String nb, String noa, String parent) throws Exception {
        File out = new File(tmp.getRoot(), "authorization-" + System.nanoTime() + ".xml");
        return issue(alias, subject, nb, noa, parent, out);
    }

    /**
     * The subject certificate is written as alias.cer into the temp root for -c; -d and -au are
     * added only when a parent path is given.
     */
    private File issue(String alias, String subject, String nb, String noa, String parent, File out) throws Exception {
        String[] args = {"-k", TestKeys.path("test.jks"), "-p", TestKeys.PASSWORD, "-a", alias,
                "-c", TestKeys.certificateFile(tmp.getRoot(), subject), "-nb", nb, "-noa", noa, "-o", out.getPath()};
        if (parent != null) {
            args = TestKeys.concat(args, "-d", "-au", parent);
        }
        AuthorizationIssuer.main(args);
        return out;
    }

    private static EncsigEngine engine() throws Exception {
        return TestKeys.engine("issuer");
    }

    /**
     * Parses in the JVM's default time zone, so the equality checks below hold only if the tool
     * reads -nb and -noa in that same zone.
     */
    private static long millis(String date) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").parse(date).getTime();
    }

    /**
     * An authorization without a parent: the issuer is the signer's DN, the subject carries the
     * server certificate bytes, both times keep their minute, and there is no chain.
     */
    @Test
    public void issuesIsvAuthorization() throws Exception {
        File out = issue("issuer", "server", "2020-01-10T14:20", "2060-11-10T14:20", null);

        AuthorizationDocument doc = AuthorizationDocument.Factory.parse(out);
        assertTrue(engine().validateAuthorization(doc));
        AuthorizationType authorization = doc.getAuthorization();
        assertEquals("CN=Test issuer, O=Test", authorization.getIssuer());
        assertArrayEquals(TestKeys.certificate("server").getEncoded(),
                authorization.getSubject().getKeyInfo().getX509DataArray(0).getX509CertificateArray(0));
        assertEquals(millis("2020-01-10T14:20"), authorization.getNotBefore().getTimeInMillis());
        assertEquals(millis("2060-11-10T14:20"), authorization.getNotOnOrAfter().getTimeInMillis());
        // Without a parent the AuthorizationChain element is absent, not empty.
        assertNull(authorization.getAuthorizationChain());
    }

    /**
     * The parent is signed by "accented" (non-ASCII DN) for server, and server delegates to other,
     * ending before the parent does. The chain entry is the parent XML as bytes, decoded here as
     * UTF-8; it must keep the parent's ID and still validate, so the accented DN survives the
     * round trip. The engine for "issuer" accepts both documents even though neither is signed
     * with its key.
     */
    @Test
    public void issuesDelegatedAuthorizationChainedToParent() throws Exception {
        File parent = issue("accented", "server", "2020-01-10T14:20", "2060-11-10T14:20", null);
        File out = issue("server", "other", "2020-01-10T14:20", "2030-01-01T00:00", parent.getPath());

        AuthorizationDocument doc = AuthorizationDocument.Factory.parse(out);
        assertTrue(engine().validateAuthorization(doc));
        assertEquals("CN=Test server, O=Test", doc.getAuthorization().getIssuer());
        AuthorizationDocument chained = AuthorizationDocument.Factory.parse(new String(
                doc.getAuthorization().getAuthorizationChain().getAuthorizationArray(0), StandardCharsets.UTF_8));
        assertEquals(AuthorizationDocument.Factory.parse(parent).getAuthorization().getID(),
                chained.getAuthorization().getID());
        assertTrue(engine().validateAuthorization(chained));
    }

    /**
     * Parent window: 2020-01-10T14:20 to 2040-11-10T14:20. Starting at 14:19, one minute early,
     * gives "start-time"; ending at 2040-11-10T14:21, one minute late, gives "end-time". A textual
     * edit of the parent's date must break its signature, so a child inside both windows is still
     * refused.
     */
    @Test
    public void delegationOutsideParentOrFromChangedParentIsRefused() throws Exception {
        File parent = issue("issuer", "server", "2020-01-10T14:20", "2040-11-10T14:20", null);
        assertRefused("start-time", "2020-01-10T14:19", "2030-01-01T00:00", parent);
        assertRefused("end-time", "2021-01-01T00:00", "2040-11-10T14:21", parent);

        File changed = tmp.newFile("changed.xml");
        String xml = new String(Files.readAllBytes(parent.toPath()), StandardCharsets.UTF_8);
        // Replaces every occurrence of 2040-11-10 with 2050-11-10, which moves the parent's end
        // after it was signed.
        Files.write(changed.toPath(), xml.replace("2040-11-10", "2050-11-10").getBytes(StandardCharsets.UTF_8));
        assertRefused("parent authorization is not validated", "2021-01-01T00:00", "2022-01-01T00:00", changed);
    }

    /**
     * A refusal must surface as a RuntimeException whose cause message contains the reason, and no
     * output file may exist, so the tool must check before writing.
     */
    private void assertRefused(String reason, String nb, String noa, File parent) throws Exception {
        File out = new File(tmp.getRoot(), "refused.xml");
        try {
            issue("server", "other", nb, noa, parent.getPath(), out);
            fail("delegation was not refused");
        } catch (RuntimeException e) {
            // The actual cause message is the failure text, so a mismatch shows what the tool
            // reported.
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains(reason));
        }
        assertFalse(out.exists());
    }

    /**
     * Leaving out -c, -nb and -noa must throw before anything is written; only the start of the
     * message is fixed.
     */
    @Test
    public void missingOptionStopsIssuing() throws Exception {
        File out = new File(tmp.getRoot(), "missing.xml");
        try {
            AuthorizationIssuer.main(new String[] {"-k", TestKeys.path("test.jks"), "-p", TestKeys.PASSWORD,
                    "-a", "issuer", "-o", out.getPath()});
            fail("missing -c was not noticed");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("one/more commond line options are missing"));
        }
        assertFalse(out.exists());
    }

    /**
     * Direct engine call with null options: valid from now for one year. Pushing NotOnOrAfter one
     * more year after signing must make validation fail.
     */
    @Test
    public void changedAuthorizationNoLongerValidates() throws Exception {
        Calendar notOnOrAfter = Calendar.getInstance();
        notOnOrAfter.add(Calendar.YEAR, 1);
        AuthorizationDocument doc = engine().createAuthorization(TestKeys.certificate("server"),
                Calendar.getInstance(), notOnOrAfter, null);
        assertTrue(engine().validateAuthorization(doc));

        notOnOrAfter.add(Calendar.YEAR, 1);
        doc.getAuthorization().setNotOnOrAfter(notOnOrAfter);
        assertFalse(engine().validateAuthorization(doc));
    }

    /**
     * An Authorization holding only Issuer breaks the schema; validateAuthorization must throw,
     * not return false.
     */
    @Test(expected = Exception.class)
    public void authorizationBreakingSchemaIsRejected() throws Exception {
        engine().validateAuthorization(AuthorizationDocument.Factory.parse(
                "<Authorization xmlns='http://schemas.calrenor.eu/2009/07/security/authorization'><Issuer>x</Issuer></Authorization>"));
    }

    /**
     * An empty, non-null options map gives null, unlike null options in the test above, which give
     * a signed authorization.
     */
    @Test
    public void optionsWithoutParentGiveNoAuthorization() throws Exception {
        assertNull(engine().createAuthorization(TestKeys.certificate("server"), Calendar.getInstance(),
                Calendar.getInstance(), new HashMap<String, Object>()));
    }
}
