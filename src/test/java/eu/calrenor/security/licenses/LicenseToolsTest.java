/*
 * Tests for the license command-line tools LicenseIssuer and LicenseSigner, and for the license
 * signing of EncsigEngine. Each test signs the minimal License below with the "issuer" key of
 * test.jks and binds it to the "server" certificate. It then checks that the result validates and
 * carries that certificate, either as X509Data or as a KeyName holding its subject DN. Further
 * tests check that a signed license changed afterwards stops validating, that a license breaking
 * the schema throws, and how both tools react to a missing -l option.
 */
package eu.calrenor.security.licenses;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import eu.calrenor.schemas.x2009.x05.license.LicenseDocument;
import eu.calrenor.security.TestKeys;
import eu.calrenor.security.saml.EncsigEngine;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xmlbeans.org.w3.x2000.x09.xmldsig.KeyInfoDocument;

public class LicenseToolsTest {
    /**
     * An empty License element; the tests read LicenseServer back after signing, so signing must
     * add that element.
     */
    private static final String LICENSE = "<License xmlns='http://schemas.calrenor.eu/2009/05/license'/>";

    /**
     * Each test gets a fresh folder that is deleted afterwards, so the fixed name signed.xml
     * cannot carry over from one test to another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes LICENSE as UTF-8 into a new temp file and returns its path, as the -l option takes
     * it.
     */
    private String licenseFile() throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), LICENSE.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /**
     * Options shared by both tools: keystore, password, signing alias "issuer", the server
     * certificate written as a file for -c, and the output path; callers append -l or leave it out
     * to test the missing option.
     */
    private String[] args(File out, String... more) throws Exception {
        return TestKeys.concat(new String[] {"-k", TestKeys.path("test.jks"), "-p", TestKeys.PASSWORD,
                "-a", "issuer", "-c", TestKeys.certificateFile(tmp.getRoot(), "server"), "-o", out.getPath()}, more);
    }

    private static EncsigEngine engine() throws Exception {
        return TestKeys.engine("issuer");
    }

    /**
     * LicenseIssuer must embed the server certificate bytes as the first certificate of the first
     * X509Data under LicenseServer/KeyInfo.
     */
    @Test
    public void licenseIssuerSignsLicenseBoundToServer() throws Exception {
        File out = new File(tmp.getRoot(), "signed.xml");
        LicenseIssuer.main(args(out, "-l", licenseFile()));

        LicenseDocument signed = LicenseDocument.Factory.parse(out);
        assertTrue(engine().validateLicense(signed));
        assertArrayEquals(TestKeys.certificate("server").getEncoded(), signed.getLicense().getLicenseServer()
                .getKeyInfo().getX509DataArray(0).getX509CertificateArray(0));
    }

    /**
     * LicenseSigner instead puts the server's subject DN string into the first KeyName, and its
     * output is checked by LicenseVerifier rather than by the engine.
     */
    @Test
    public void licenseSignerSignsLicenseNamingServer() throws Exception {
        File out = new File(tmp.getRoot(), "signed.xml");
        LicenseSigner.main(args(out, "-l", licenseFile()));

        LicenseDocument signed = LicenseDocument.Factory.parse(out);
        assertTrue(new LicenseVerifier().isValid(signed));
        assertEquals(TestKeys.certificate("server").getSubjectDN().toString(),
                signed.getLicense().getLicenseServer().getKeyInfo().getKeyNameArray(0));
    }

    /**
     * Uses the sign overload that takes a prepared KeyInfoDocument; the X509Data built here must
     * come back unchanged in LicenseServer.
     */
    @Test
    public void engineSignsLicenseForKeyInfo() throws Exception {
        KeyInfoDocument keyInfo = KeyInfoDocument.Factory.newInstance();
        keyInfo.addNewKeyInfo().addNewX509Data().addX509Certificate(TestKeys.certificate("server").getEncoded());

        LicenseDocument signed = engine().sign(LicenseDocument.Factory.parse(LICENSE), keyInfo);
        assertTrue(engine().validateLicense(signed));
        assertArrayEquals(TestKeys.certificate("server").getEncoded(), signed.getLicense().getLicenseServer()
                .getKeyInfo().getX509DataArray(0).getX509CertificateArray(0));
    }

    /**
     * The host info hash is set after signing, so both validators must reject it; both return
     * false rather than throwing.
     */
    @Test
    public void changedLicenseNoLongerValidates() throws Exception {
        LicenseDocument signed = engine().sign(LicenseDocument.Factory.parse(LICENSE), TestKeys.certificate("server"));
        signed.getLicense().getLicenseServer().setHostInfoHash("another-host");
        assertFalse(engine().validateLicense(signed));
        assertFalse(new LicenseVerifier().isValid(signed));
    }

    /**
     * A LicenseServer with no content breaks the schema, and validateLicense must throw; any
     * Exception type passes.
     */
    @Test(expected = Exception.class)
    public void licenseBreakingSchemaIsRejected() throws Exception {
        engine().validateLicense(LicenseDocument.Factory.parse(
                "<License xmlns='http://schemas.calrenor.eu/2009/05/license'><LicenseServer/></License>"));
    }

    /**
     * The message is matched exactly, so rewording it in LicenseIssuer breaks this test.
     */
    @Test
    public void missingOptionWritesNoLicense() throws Exception {
        File out = new File(tmp.getRoot(), "signed.xml");
        try {
            LicenseIssuer.main(args(out));
            fail("missing -l was not noticed");
        } catch (RuntimeException e) {
            assertEquals("error in reading commond line options.", e.getMessage());
        }
        // LicenseSigner must return without throwing when -l is missing; the check below then
        // shows that neither tool wrote the output.
        LicenseSigner.main(args(out));
        assertFalse(out.exists());
    }
}
