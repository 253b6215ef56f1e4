/*
 * Stand-in for the outside CRL-checking library eu.unicore.crlcheck, which no registry serves.
 * Loads the CRLs that CRLManagerProperties names and refuses a certificate that a CRL of its
 * issuer lists as revoked.
 */
package eu.unicore.crlcheck;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class CRLManager {
    private final List<X509CRL> crls = new ArrayList<X509CRL>();

    private CRLManager(CRLManagerProperties properties) throws CRLException {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (String file : properties.getCrlFiles()) {
                try (InputStream in = new FileInputStream(file)) {
                    crls.add((X509CRL) cf.generateCRL(in));
                }
            }
        } catch (CertificateException | IOException e) {
            throw new CRLException("Unable to load CRLs: " + e.getMessage(), e);
        }
    }

    public static CRLManager getInstance(CRLManagerProperties properties) throws CRLException {
        return new CRLManager(properties);
    }

    public CRLCheckResult checkCertificate(X509Certificate cert) {
        for (X509CRL crl : crls) {
            if (crl.getIssuerX500Principal().equals(cert.getIssuerX500Principal()) && crl.isRevoked(cert)) {
                return new CRLCheckResult(false, "Certificate " + cert.getSubjectX500Principal().getName()
                        + " (serial " + cert.getSerialNumber() + ") is revoked by a CRL of its issuer.");
            }
        }
        return new CRLCheckResult(true, null);
    }
}
