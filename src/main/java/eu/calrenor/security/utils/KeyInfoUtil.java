package eu.calrenor.security.utils;

import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;

/**
 * Provides the KeyInfo that every signature made by {@link SignatureUtil} carries.
 *
 */
public class KeyInfoUtil {

    /**
     * Creates a KeyInfo holding one X509Data with the given certificate.
     * <p>
     *
     * @param kif
     *            KeyInfoFactory of the JSR 105 provider that signs.
     * @param certificate
     *            Certificate to put into the KeyInfo.
     * @return The KeyInfo.
     */
    public static KeyInfo getKeyInfo(final KeyInfoFactory kif, final X509Certificate certificate) {
        return kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(certificate))));
    }
}
