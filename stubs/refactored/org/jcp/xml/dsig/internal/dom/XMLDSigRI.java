/*
 * Stand-in for the repackaged JSR 105 provider that SignatureUtil and KeyInfoUtil load by default
 * (system property jsr105Provider). That outside class is served by no registry; this provider
 * hands every service on to Apache Santuario's XMLDSigRI.
 */
package refactored.org.jcp.xml.dsig.internal.dom;

import java.security.Provider;

public final class XMLDSigRI extends Provider {
    private static final long serialVersionUID = 1L;

    public XMLDSigRI() {
        super("XMLDSig", "1.0", "XMLDSig provider handing on to org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI");
        putAll(new org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI());
    }
}
