package eu.calrenor.security.licenses;

import eu.calrenor.schemas.x2009.x05.license.LicenseDocument;
import eu.calrenor.security.utils.SignatureUtil;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.apache.log4j.Logger;

/**
 * Enveloped signature verification entry point (uses "licenseId" attribute). 
 * 
 *  @deprecated functionality provided by {@link eu.calrenor.security.licenses.AbstractLicense}
 */
@Deprecated
public class LicenseVerifier {
    Logger log = Logger.getLogger(LicenseVerifier.class);

    /**
     * @param license
     * @return whether the enveloped signature of the license is valid
     * @throws ClassNotFoundException
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws XMLSignatureException
     * @throws MarshalException
     */
    public boolean isValid(LicenseDocument license) 
            throws InstantiationException, 
            IllegalAccessException, 
            ClassNotFoundException, 
            MarshalException, 
            XMLSignatureException {
        // Only the enveloped signature is checked, with the same arguments used when signing.
        // Unlike AbstractLicense.validate, no schema check runs first, and nothing is logged.
        SignatureUtil su = new SignatureUtil();
        
        return su.isValid(license, "", "licenseId");
    }

}
