package eu.calrenor.security.utils;

import eu.unicore.crlcheck.CRLCheckResult;
import eu.unicore.crlcheck.CRLManager;
import eu.unicore.crlcheck.CRLManagerProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.namespace.QName;
import javax.xml.transform.TransformerConfigurationException;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Provides utility methods used to handle XML signatures.
 *
 */
public class SignatureUtil {
    private static final Logger log = Logger.getLogger(SignatureUtil.class);

    /**
     * The default XML ID attribute name.
     */
    public static final String DEFAULT_XML_ID = "ID";

    /**
     * The default XML namespace.
     */
    public static final String DEFAULT_XML_NS = "";

    private XMLSignatureFactory sigFac = null;

    private Set<TrustAnchor> trustAnchors;

    private boolean skipCertPathValidation = false;

    private boolean skipCRLChecking = false;

    /**
     * Constructor. Does not perform any trust store or CRL checks.
     */
    public SignatureUtil() {
        this(null, true, true);
    }

    /**
     * Constructor. Performs trust path checks as well as CRL checks.
     * <p>
     *
     * @param _trustAnchors
     *            Set of the trust anchors.
     */
    public SignatureUtil(Set<TrustAnchor> _trustAnchors) {
        this(_trustAnchors, false, false);
    }

    /**
     * Alternative constructor which can specify which checks to perform and which ones not to perform.
     * <p>
     *
     * @param _trustAnchors
     *            Set of the trust anchors.
     * @param _skipCertPathValidation
     *            Flag to control whether to skip the certificate path validation or not.
     * @param _skipCRLChecking
     *            Flag to control whether to skip the CRL checking or not.
     */
    public SignatureUtil(Set<TrustAnchor> _trustAnchors, boolean _skipCertPathValidation, boolean _skipCRLChecking) {
        this.skipCertPathValidation = _skipCertPathValidation;
        this.skipCRLChecking = _skipCRLChecking;
        if (_trustAnchors == null) {
            this.trustAnchors = new HashSet<TrustAnchor>();
        } else {
            this.trustAnchors = _trustAnchors;
        }
        String providerName = System.getProperty("jsr105Provider", "org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI");
        try {
            this.sigFac = XMLSignatureFactory.getInstance("DOM", (Provider) Class.forName(providerName).newInstance());
        } catch (InstantiationException e) {
            throw new IllegalStateException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Generates a signed XML document with the enveloped signature. Specific XML ID namespace and ID attribute is used to identify the elements to be signed.
     * <p>
     *
     * @param docOrig
     *            XML document to be signed.
     * @param issuerCertificate
     *            Signing certificate.
     * @param issuerPrivateKey
     *            Private key corresponding to the signing certificate.
     * @param xml_id_ns
     *            Namespace of the ID attribute to use.
     * @param xml_id
     *            ID attribute to use.
     * @return The signed XML document with enveloped signature.
     * @throws NoSuchAlgorithmException
     * @throws InvalidAlgorithmParameterException
     * @throws MarshalException
     * @throws XMLSignatureException
     * @throws TransformerConfigurationException
     * @throws IOException
     * @throws XmlException
     */
    public XmlObject genEnveloped(final XmlObject docOrig, final X509Certificate issuerCertificate,
            final PrivateKey issuerPrivateKey, final String xml_id_ns, final String xml_id)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, MarshalException,
            XMLSignatureException, TransformerConfigurationException, IOException, XmlException {

        // create a copy of docOrig
        XmlObject doc = XmlObject.Factory.parse(docOrig.newInputStream());

        // find the root element, check if it has an ID attribute. If ID attribute
        // exists use it to identify the element during signing otherwise create an ID attribute on the fly
        String idString = insertIdIfRequired(doc, xml_id_ns, xml_id);

        Reference ref = sigFac.newReference("#" + idString, // The Reference URI is the ID from above
                sigFac.newDigestMethod(DigestMethod.SHA256, null), Collections.singletonList(sigFac.newTransform(
                        Transform.ENVELOPED, (TransformParameterSpec) null)), // transform for enveloped signatures
                null, null);

        // Create the SignedInfo.
        SignedInfo signedInfo = sigFac.newSignedInfo(
                sigFac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS,
                        (C14NMethodParameterSpec) null), sigFac.newSignatureMethod(
                        selectSignatureMethod(issuerPrivateKey), null), Collections.singletonList(ref));

        // Create a DOMSignContext and specify the PrivateKey and location of
        // the resulting XMLSignature's parent element.
        Element domnode = ((Document) doc.getDomNode()).getDocumentElement();
        DOMSignContext dsc = new DOMSignContext(issuerPrivateKey, domnode);
        dsc.setIdAttributeNS(domnode, xml_id_ns, xml_id);

        // Create the XMLSignature.
        XMLSignature signature = sigFac.newXMLSignature(signedInfo,
                KeyInfoUtil.getKeyInfo(sigFac.getKeyInfoFactory(), issuerCertificate));

        // Sign the document.
        signature.sign(dsc);

        return XmlObject.Factory.parse(doc.getDomNode());
    }

    /**
     * Generates a signed XML document with the enveloped signature. Uses the default XML ID namespace and ID attribute.
     * <p>
     *
     * @param docOrig
     *            XML document to be signed.
     * @param issuerCertificate
     *            Signing certificate.
     * @param issuerPrivateKey
     *            Private key corresponding to the signing certificate.
     * @return The signed XML document with enveloped signature.
     * @throws NoSuchAlgorithmException
     * @throws InvalidAlgorithmParameterException
     * @throws TransformerConfigurationException
     * @throws MarshalException
     * @throws XMLSignatureException
     * @throws IOException
     * @throws XmlException
     */
    public XmlObject genEnveloped(final XmlObject docOrig, final X509Certificate issuerCertificate,
            final PrivateKey issuerPrivateKey) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException,
            TransformerConfigurationException, MarshalException, XMLSignatureException, IOException, XmlException {
        return genEnveloped(docOrig, issuerCertificate, issuerPrivateKey, DEFAULT_XML_NS, DEFAULT_XML_ID);
    }

    /**
     * Checks the XML signature validity on top of the specific XML structure.
     * <p>
     *
     * @param license
     *            XML document with embedded signature (if any).
     * @return True if the signature is valid.
     * @throws MarshalException
     * @throws XMLSignatureException
     * @throws ClassNotFoundException
     * @throws IllegalAccessException
     * @throws InstantiationException
     */
    public boolean isValid(final XmlObject license) throws InstantiationException, IllegalAccessException,
            ClassNotFoundException, MarshalException, XMLSignatureException {
        return isValid(license, DEFAULT_XML_NS, DEFAULT_XML_ID);
    }

    /**
     * Checks the XML signature validity on top of the specific XML structure.
     * <p>
     *
     * @param xml
     *            XML document with embedded signature (if any).
     * @param xml_id_ns
     *            XML ID namespace to use.
     * @param xml_id
     *            XML ID attribute to use.
     * @return True if the signature is valid.
     * @throws MarshalException
     * @throws XMLSignatureException
     * @throws ClassNotFoundException
     * @throws IllegalAccessException
     * @throws InstantiationException
     * 
     */
    public boolean isValid(final XmlObject xml, final String xml_id_ns, final String xml_id)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException, MarshalException,
            XMLSignatureException {
        // Note: This will not catch all the problems like multiple signature
        // elements and namespace issues.
        Document domDocument = (Document) xml.getDomNode();
        String rootElementName = domDocument.getDocumentElement().getNodeName();

        NodeList nl = domDocument.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        Node rootSignature = null;
        // search for root level signatures (signatures whose parent has the root element's name)
        for (int i = 0; i < nl.getLength(); i++) {
            Element sigNode = (Element) nl.item(i);
            if (log.isDebugEnabled()) {
                log.debug("Parent node of signature: " + sigNode.getParentNode().getNodeName());
            }

            // check parent of the current sigNode
            if (sigNode.getParentNode().getNodeName().equals(rootElementName)) {
                rootSignature = sigNode;
                break;
            }
        }

        if (rootSignature == null) {
            log.warn("Cannot validate signature.");
            return false;
        }

        DOMValidateContext validation = new DOMValidateContext(new CertificateKeySelector(), rootSignature);

        Element domEle = domDocument.getDocumentElement();
        validation.setIdAttributeNS(domEle, xml_id_ns, xml_id);

        XMLSignature signature = sigFac.unmarshalXMLSignature(validation);
        // NOTE: This following call performs the core validation of XMLDSig,
        // which includes the reference validation
        boolean coreValidity = signature.validate(validation);

        if (!coreValidity) {
            log.warn("Core validation failed.");
            if (log.isTraceEnabled()) {
                // Check core validation status
                // check the validation status of each Reference
                boolean signatureValidation = signature.getSignatureValue().validate(validation);
                log.trace("Signature validation: " + signatureValidation);

                List<Reference> refs = signature.getSignedInfo().getReferences();
                for (int i = 0; i < refs.size(); i++) {
                    Reference ref = refs.get(i);
                    log.trace("Reference [" + i + "] validation: " + ref.validate(validation));
                }
            }
        }

        return coreValidity;
    }

    /**
     * KeySelector implementation for certificate validation.
     * <p>
     *
     */
    private class CertificateKeySelector extends KeySelector {
        @Override
        public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method,
                XMLCryptoContext context) throws KeySelectorException {

            if (keyInfo == null) {
                throw new KeySelectorException("No keyInfo provided,");
            }

            List<XMLStructure> content = keyInfo.getContent();

            if (log.isDebugEnabled()) {
                log.debug("KeyInfo content size: " + content.size());
            }

            for (int i = 0; i < content.size(); i++) {
                XMLStructure struc = content.get(i);

                if (struc instanceof X509Data) {
                    X509Data x509Data = (X509Data) struc;
                    List<?> x509Content = x509Data.getContent();

                    if (log.isDebugEnabled()) {
                        log.debug("X509Data content size: " + x509Content.size());
                    }

                    for (int j = 0; j < x509Content.size(); j++) {
                        Object contentElement = x509Content.get(j);
                        if (contentElement instanceof X509Certificate) {
                            X509Certificate x509Cert = (X509Certificate) contentElement;

                            if (log.isDebugEnabled()) {
                                log.debug("KeyInfo contains X509Certificate.");
                                log.debug(x509Cert.getSubjectDN());
                                log.debug(x509Cert.getPublicKey());
                                log.debug(method.getAlgorithm());
                                log.debug(x509Cert.getPublicKey().getAlgorithm());
                            }

                            // check if the algorithm is the same
                            if (algEquals(method.getAlgorithm(), x509Cert.getPublicKey().getAlgorithm())) {
                                try {
                                    checkTrustStoreAndCRLs(x509Cert);
                                    return new SimpleKeySelectorResult(x509Cert.getPublicKey());

                                } catch (CRLException e) {
                                    log.error(e.getMessage(), e);
                                } catch (CertPathBuilderException e) {
                                    log.error(e.getMessage(), e);
                                } catch (CertPathValidatorException e) {
                                    log.error(e.getMessage(), e);
                                }
                            }
                        }
                    }
                } else if (struc instanceof KeyValue) {
                    KeyValue kv = (KeyValue) struc;
                    try {
                        log.debug("KeyInfo contains KeyValue.");
                        log.debug("kv.getPublicKey().getAlgorithm() == " + kv.getPublicKey().getAlgorithm());
                        log.debug("method.getAlgorithm() == " + method.getAlgorithm());

                        if (algEquals(method.getAlgorithm(), kv.getPublicKey().getAlgorithm())) {
                            if (isAnchoredKey(kv.getPublicKey())) {
                                return new SimpleKeySelectorResult(kv.getPublicKey());
                            }
                            log.debug("KeyValue public key does not belong to any trust anchor.");
                        }
                    } catch (KeyException e) {
                        throw new KeySelectorException("Couldn't get public key from key value.", e);
                    }
                }

            }

            throw new KeySelectorException("unknown");
        }

        /*
         * Checks the validity of a certificate by using a specific trust architecture using PKIX API. If the certificate cannot be trusted throws either a CertPathBuilderException or a CertPathValidatorException
         */
        private void checkTrustStoreAndCRLs(X509Certificate x509Cert) throws CRLException, CertPathBuilderException,
                CertPathValidatorException {
            if (!skipCertPathValidation) {
                // Check if certificate path is valid, builds a path using certificate constraints and trusted certificates
                // and then validates it.
                X509CertSelector targetConstraints = new X509CertSelector();
                targetConstraints.setSubject(x509Cert.getSubjectX500Principal());

                try {
                    // x509Cert can be the trusted cert as well that is ignored during path finding
                    PKIXBuilderParameters builderParams = new PKIXBuilderParameters(trustAnchors, targetConstraints);
                    builderParams.setRevocationEnabled(false); // we will perform CRL checks separately

                    // build cert store which may be different in case of intermediate certificates
                    Set<X509Certificate> certStoreCollection = new HashSet<X509Certificate>();
                    certStoreCollection.add(x509Cert);
                    CollectionCertStoreParameters ccsp = new CollectionCertStoreParameters(certStoreCollection);
                    CertStore cs = CertStore.getInstance("Collection", ccsp);
                    builderParams.addCertStore(cs);

                    CertPathBuilder cpb = CertPathBuilder.getInstance("PKIX");
                    PKIXCertPathBuilderResult cpbr = (PKIXCertPathBuilderResult) cpb.build(builderParams);

                    CertPath certPath = cpbr.getCertPath();

                    // validate the certificate chain with trusted anchors
                    PKIXParameters params = new PKIXParameters(trustAnchors);
                    params.setRevocationEnabled(false); // we will perform CRL checks separately
                    CertPathValidator cpv = CertPathValidator.getInstance("PKIX");
                    cpv.validate(certPath, params);

                } catch (InvalidAlgorithmParameterException e) {
                    throw new CertPathBuilderException(e);
                } catch (NoSuchAlgorithmException e) {
                    throw new CertPathBuilderException(e);
                }
                if (log.isDebugEnabled()) {
                    log.debug("Certification path validation successful.");
                }
            }
            if (!skipCRLChecking) {
                CRLManagerProperties crlMgrProps = new CRLManagerProperties();
                CRLManager cm = CRLManager.getInstance(crlMgrProps);
                CRLCheckResult result = cm.checkCertificate(x509Cert);
                if (!result.isValid()) {
                    throw new CRLException(result.getReason());
                }
            }
        }

        /*
         * A bare public key carries no certificate chain, so unless path validation is skipped it is only
         * accepted when it is the key of one of the configured trust anchors.
         */
        private boolean isAnchoredKey(PublicKey key) {
            if (skipCertPathValidation) {
                return true;
            }
            for (TrustAnchor anchor : trustAnchors) {
                PublicKey anchorKey = anchor.getTrustedCert() != null ? anchor.getTrustedCert().getPublicKey()
                        : anchor.getCAPublicKey();
                if (key.equals(anchorKey)) {
                    return true;
                }
            }
            return false;
        }

        private boolean algEquals(String algURI, String algname) {
            if (algname.equalsIgnoreCase("RSA") && algURI.equalsIgnoreCase(SignatureMethod.RSA_SHA1)) {
                return true;
            } else if (algname.equalsIgnoreCase("DSA") && algURI.equalsIgnoreCase(SignatureMethod.DSA_SHA1)) {
                return true;
            } else {
                return false;
            }
        }

    }

    /*
     * Inserts a new ID to the doc if it does not have one already
     * 
     * @return ID value
     */
    private String insertIdIfRequired(XmlObject doc, String xmlIdNs, String xmlId) {
        String idString = null;

        // get the root element of the document
        Element docElement = ((Document) doc.getDomNode()).getDocumentElement();

        if (docElement.hasAttributeNS(xmlIdNs, xmlId)) {
            idString = docElement.getAttributeNS(xmlIdNs, xmlId);
        } else {
            // create an ID and add it to the document
            idString = "calrenor-" + UUID.randomUUID().toString();

            XmlCursor curs = doc.newCursor();

            // find the first element
            while (!curs.currentTokenType().equals(XmlCursor.TokenType.START)) {
                curs.toNextToken();
            }
            QName idAttr = new QName(xmlIdNs, xmlId);
            curs.toNextToken();
            curs.insertAttributeWithValue(idAttr, idString);

            curs.dispose();
        }
        return idString;
    }

    /*
     * Helper method to select signature method for signing
     * 
     * @param privKey
     * 
     * @return the signature method to be used for signing
     */
    private String selectSignatureMethod(PrivateKey privKey) {
        String signatureMethod = null;

        // select appropriate signature algorithm based on private key type
        if (privKey.getAlgorithm().toLowerCase().contains("rsa")) {
            // RSA signature
            signatureMethod = SignatureMethod.RSA_SHA1;
        } else if (privKey.getAlgorithm().toLowerCase().contains("dsa")) {
            // DSA signature
            signatureMethod = SignatureMethod.DSA_SHA1;
        } else {
            // HMAC-SHA1
            signatureMethod = SignatureMethod.HMAC_SHA1;
        }

        if (log.isDebugEnabled()) {
            log.debug("SignatureMethod will be " + signatureMethod);
        }
        return signatureMethod;
    }

    private class SimpleKeySelectorResult implements KeySelectorResult {
        private PublicKey pk = null;

        public SimpleKeySelectorResult(PublicKey pk) {
            this.pk = pk;
        }

        @Override
        public Key getKey() {
            return pk;
        }

    }

}
