/*
 * Signs a license from the command line with an issuer certificate and private key passed in
 * directly. main loads the issuer certificate and key and the subject certificate through
 * CLIHelper, reads the license file named by this class's own -l/--license option, and passes them
 * to getSignedLicense. That method adds a license server element naming the subject when none
 * exists, then produces an enveloped signature through SignatureUtil. The signed document is
 * written to the file named by the output option or to standard output, and checked exceptions are
 * only logged, so main returns normally.
 */
package eu.calrenor.security.licenses;

import eu.calrenor.schemas.x2009.x05.license.LicenseDocument;
import eu.calrenor.schemas.x2009.x05.license.LicenseServerType;
import eu.calrenor.security.utils.CLIHelper;
import eu.calrenor.security.utils.SignatureUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.transform.TransformerConfigurationException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.Parser;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;

/**
 * Brittle implementation of <code>LicenseSigner</code> which relies on many
 * end-user inputs
 * 
 * @deprecated  functionality provided by {@link eu.calrenor.security.licenses.AbstractLicense}
 */
@Deprecated
public class LicenseSigner
{

    private static final Logger log = Logger.getLogger(LicenseSigner.class);

    /**
     * The short name is both the key registered in initializeOptions and the one
     * getLicenseDocument looks up, so the two uses must stay equal.
     */
    private static final String OPT_LICENSE = "l";

    private static final String OPT_LICENSE_LONG = "license";

    /**
     * Issuer credentials are fixed at construction and reused by every getSignedLicense call.
     */
    private X509Certificate issuerCertificate = null;

    private PrivateKey issuerPrivateKey = null;

    public LicenseSigner(X509Certificate issuerCertificate,
            PrivateKey issuerPrivateKey)
    {
        this.issuerCertificate = issuerCertificate;
        this.issuerPrivateKey = issuerPrivateKey;
    }

    /**
     * 
     * @param licenseDoc
     * @param subjectCertificate
     *            the certificate of the subject (LM server, desktop, ...)
     * @return the signed license document
     * @throws NoSuchAlgorithmException
     * @throws InvalidAlgorithmParameterException
     * @throws TransformerConfigurationException
     * @throws MarshalException
     * @throws XMLSignatureException
     * @throws IOException
     * @throws XmlException
     */
    public LicenseDocument getSignedLicense(LicenseDocument licenseDoc,
            X509Certificate subjectCertificate) throws NoSuchAlgorithmException,
            InvalidAlgorithmParameterException,
            TransformerConfigurationException, MarshalException,
            XMLSignatureException, IOException, XmlException
    {
        // An existing license server element is left untouched, keeping its key name and host info
        // hash; only a document without one gets the subject DN and the fixed hash value below.
        if (licenseDoc.getLicense().getLicenseServer() == null)
        {
            LicenseServerType ls = licenseDoc.getLicense().addNewLicenseServer();
            // The subject is identified only by the string form of its certificate's subject DN,
            // not by the encoded certificate.
            ls.addNewKeyInfo().addNewKeyName().setStringValue(
                    subjectCertificate.getSubjectDN().toString());

            ls.setHostInfoHash("lic:HostInfoHash");
        }

        SignatureUtil su = new SignatureUtil();
        // The input document has already been changed in place by the step above; the cast
        // requires genEnveloped to return a LicenseDocument, otherwise a ClassCastException is
        // thrown.
        return (LicenseDocument) su.genEnveloped(licenseDoc, issuerCertificate,
                issuerPrivateKey, "", "licenseId");
    }

    /**
     * @param args
     */
    public static void main(String[] args)
    {
        Options o = initializeOptions();

        Parser p = new PosixParser();

        try
        {
            CommandLine cl = p.parse(o, args);

            if (cl.hasOption(CLIHelper.OPT_HELP))
            {
                log.info(LicenseSigner.class.getPackage()
                        .getImplementationTitle()
                        + " " + LicenseSigner.class.getPackage().getImplementationVersion());
                log.info("");
                CLIHelper.printHelp(o);

                return;
            }

            X509Certificate isvCertificate = CLIHelper.getISVCertificate(cl);
            PrivateKey isvPrivateKey = CLIHelper.getISVPrivateKey(cl);

            X509Certificate lmsCertificate = CLIHelper.getSubjectCertificate(cl);

            LicenseDocument license = getLicenseDocument(cl);

            // getLicenseDocument returns null both when the option is absent and when the file
            // cannot be read or parsed, so both cases end here without signing.
            if (license == null) {
                log.error("no license given for signing");
                return;
            }

            LicenseSigner ls = new LicenseSigner(isvCertificate, isvPrivateKey);
            LicenseDocument signed = ls.getSignedLicense(license, lmsCertificate);

            // Without the output option the signed XML is written to standard output.
            OutputStream os = System.out;

            if (cl.hasOption(CLIHelper.OPT_OUTPUT)) {
                String outputFilename = cl.getOptionValue(CLIHelper.OPT_OUTPUT);
                os = new FileOutputStream(outputFilename);
            }

            signed.save(os);
            // Only a stream opened from the output option is closed; closing System.out would shut
            // standard output for the rest of the process.
            if (os != System.out) {
                os.close();
            }

        } catch (NoSuchAlgorithmException e)
        {
            // Each checked exception from parsing, reading, signing or saving lands in one of
            // these handlers, which only log, so the process does not exit with a failure status.
            log.error("CHANGE ME: bogus error message", e);
        } catch (InvalidAlgorithmParameterException e)
        {
            log.error("CHANGE ME: bogus error message", e);
        } catch (TransformerConfigurationException e)
        {
            log.error("CHANGE ME: bogus error message", e);
        } catch (MarshalException e)
        {
            log.error("CHANGE ME: bogus error message", e);
        } catch (XMLSignatureException e)
        {
            log.error("CHANGE ME: bogus error message", e);
        } catch (IOException e)
        {
            log.error("CHANGE ME: bogus error message", e);
        } catch (XmlException e)
        {
            log.error("CHANGE ME: bogus error message", e);
        } catch (ParseException e)
        {
            log.error("CHANGE ME: bogus error message", e);
        }
    }

        /**
         * Read and parse errors are logged and swallowed, so a null result means either no option
         * was given or no usable license was found.
         */
        private static LicenseDocument getLicenseDocument(CommandLine cl)
        {
            LicenseDocument ld = null;
    
            if (cl.hasOption(OPT_LICENSE)) {
                String licenseFileName = cl.getOptionValue(OPT_LICENSE);
                try {
                    ld = LicenseDocument.Factory.parse(new File(licenseFileName));
                } catch (XmlException e) {
                    log.error("CHANGE ME: bogus error message", e);
                } catch (IOException e) {
                    log.error("CHANGE ME: bogus error message", e);
                }
            }
    
            return ld;
    }

    /**
     * initialize command line option.
     * 
     * @return options that are parsed from command line
     */
    private static Options initializeOptions()
    {
        Options o = new Options();

        o.addOption(CLIHelper.OPTION_KEYSTORE);
        o.addOption(CLIHelper.OPTION_ALIAS);
        o.addOption(CLIHelper.OPTION_PASSWORD);
        o.addOption(CLIHelper.OPTION_OUTPUT);
        o.addOption(CLIHelper.OPTION_HELP);
        o.addOption(CLIHelper.OPTION_CERTIFICATE);

        // license document
        OptionBuilder.withArgName(OPT_LICENSE);
        // OptionBuilder keeps these settings in static state until create builds the option and
        // resets it, so these calls must stay together in this order with no other OptionBuilder
        // use in between; hasArg(true) makes the option require a value.
        OptionBuilder.withLongOpt(OPT_LICENSE_LONG);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("The license file to be signed.");
        o.addOption(OptionBuilder.create(OPT_LICENSE));

        return o;
    }
}
