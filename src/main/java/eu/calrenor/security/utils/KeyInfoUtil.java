package eu.calrenor.security.utils;

import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;

import org.apache.log4j.Logger;

/**
 * Provides the KeyInfo that every signature made by {@link SignatureUtil} carries.
 *
 */
public class KeyInfoUtil {
    private static final Logger log = Logger.getLogger(KeyInfoUtil.class);

    /**
     * Creates a KeyInfo holding one X509Data with the given certificate. The factory comes from the same JSR 105
     * provider that {@link SignatureUtil} uses.
     * <p>
     *
     * @param certificate
     *            Certificate to put into the KeyInfo.
     * @return The KeyInfo, or null if the provider could not be loaded.
     */
    public static KeyInfo getKeyInfo(final X509Certificate certificate) {
        String providerName = System.getProperty("jsr105Provider", "org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI");
        try {
            KeyInfoFactory kif = KeyInfoFactory.getInstance("DOM", (Provider) Class.forName(providerName).newInstance());
            return kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(certificate))));
        } catch (ReflectiveOperationException e) {
            log.error(e);
        }
        return null;
    }
}
