package eu.calrenor.security;

import eu.calrenor.security.saml.EncsigEngine;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Keys of src/test/resources/test.jks (made with keytool, valid for decades): "ca" is a trusted CA certificate,
 * "issuer" and "revoked" are signed by it ("revoked" is listed in revoked.crl), "other", "server" and
 * "accented" (whose DN is not ASCII) are self-signed.
 */
public final class TestKeys {
    public static final String PASSWORD = "secret";

    public static String path(String resource) throws Exception {
        return new File(TestKeys.class.getResource("/" + resource).toURI()).getPath();
    }

    public static KeyStore keyStore() throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = TestKeys.class.getResourceAsStream("/test.jks")) {
            ks.load(in, PASSWORD.toCharArray());
        }
        return ks;
    }

    public static X509Certificate certificate(String alias) throws Exception {
        return (X509Certificate) keyStore().getCertificate(alias);
    }

    public static PrivateKey privateKey(String alias) throws Exception {
        return (PrivateKey) keyStore().getKey(alias, PASSWORD.toCharArray());
    }

    public static EncsigEngine engine(String alias) throws Exception {
        return new EncsigEngine(keyStore(), PASSWORD.toCharArray(), alias);
    }

    public static String[] concat(String[] args, String... more) {
        String[] all = new String[args.length + more.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        return all;
    }

    /** Writes the certificate of alias into dir, as the -c option of the tools reads it. */
    public static String certificateFile(File dir, String alias) throws Exception {
        File file = new File(dir, alias + ".cer");
        Files.write(file.toPath(), certificate(alias).getEncoded());
        return file.getPath();
    }
}
