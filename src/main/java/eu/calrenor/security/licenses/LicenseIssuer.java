/*
 * Command-line tool that turns an unsigned license file into a signed one on disk. main parses the
 * arguments against the options from initializeOptions, prints help and stops if the help option
 * is present, and otherwise constructs a LicenseIssuer. The constructor does all the work through
 * issueSignedLicense, which gets the key store, password, alias, subject certificate, license
 * document and output file from CLIHelper. It then signs with an EncsigEngine and saves the
 * result, and signing or saving failures surface as RuntimeException.
 */
package eu.calrenor.security.licenses;

import eu.calrenor.schemas.x2009.x05.license.LicenseDocument;
import eu.calrenor.security.saml.AuthorizationIssuer;
import eu.calrenor.security.saml.EncsigEngine;
import eu.calrenor.security.utils.CLIHelper;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;

/**
 * Issuer of CalreNor signed license, can be invoked from the command line.
 */
public class LicenseIssuer
{

    private static final Logger log = Logger.getLogger(AbstractLicense.class);

    public LicenseIssuer(final CommandLine cl)
    {
        // Issuing is a side effect of construction, so a command line missing a required value
        // makes the constructor itself throw.
        issueSignedLicense(cl);
    }

    public void issueSignedLicense(final CommandLine cl)
    {

        KeyStore signerKeyStore = CLIHelper.getKeyStore(cl);
        char[] keyStorePass = CLIHelper.getKeyStorePassword(cl);
        String keyStoreAlias = CLIHelper.getAlias(cl);
        X509Certificate subjectCert = CLIHelper.getSubjectCertificate(cl);
        LicenseDocument licenseDoc =  CLIHelper.getLicenseDocument(cl);
        File licenseOutput = CLIHelper.getOutputFile(cl);

        // All six inputs are checked before any signing starts; one missing value stops the run
        // with a single generic message that does not say which option was absent.
        if (signerKeyStore == null || keyStorePass == null
                || keyStoreAlias == null || subjectCert == null
                || licenseDoc == null || licenseOutput == null)
        {
            throw new RuntimeException("error in reading commond line options.");
        }

        if (log.isTraceEnabled())
        {
            log.trace(licenseDoc.xmlText());
        }

        LicenseDocument signedLicenseDoc = null;

        try
        {
            // The engine is built from the signer key store, password and alias; an exception from
            // building it or from sign is wrapped with the cause kept.
            EncsigEngine engine = new EncsigEngine(signerKeyStore, keyStorePass,
                    keyStoreAlias);
            signedLicenseDoc = engine.sign(licenseDoc,
                    subjectCert);
        } catch (Exception e)
        {
            throw new RuntimeException("error in creating signed license: ", e);
        }

        if (log.isTraceEnabled())
        {
            log.trace(signedLicenseDoc.xmlText());
        }

        try
        {
            // Saving follows only a successful sign, so a failed signing never creates or
            // overwrites the output file.
            signedLicenseDoc.save(licenseOutput);
        } catch (IOException e)
        {
            throw new RuntimeException("Unable to write signed license"
                    + " document to local file system.", e);
        }
    }

    /**
     * @param args
     */
    public static void main(String[] args) 
    {
        Options o = initializeOptions();

        PosixParser parser = new PosixParser();
        CommandLine cl = null;

        try
        {
            cl = parser.parse(o, args);

            if (cl.hasOption(CLIHelper.OPT_HELP))
            {
                log.info(AuthorizationIssuer.class.getPackage()
                        .getImplementationTitle()
                        + " "
                        + AuthorizationIssuer.class.getPackage()
                                .getImplementationVersion());
                log.info("");

                CLIHelper.printHelp(o);

                return;
            }

        } catch (ParseException e)
        {
            log.error("Error parsing command line.", e);
            // Exiting here guarantees cl is not null when the constructor below runs.
            System.exit(1);
        }

        new LicenseIssuer(cl);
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
        o.addOption(CLIHelper.OPTION_LICENSE);

        return o;
    }

}
