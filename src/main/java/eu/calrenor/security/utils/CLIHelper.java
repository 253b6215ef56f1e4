package eu.calrenor.security.utils;

import eu.calrenor.schemas.x2009.x05.license.LicenseDocument;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;

/**
 * This class contains command line options and helper methods for reading
 * keys, certificates, dates and files from the command line.
 *
 */
public class CLIHelper {

    final private static Logger log = Logger.getLogger(CLIHelper.class);
    
    /**
     * Minute precision with no seconds or zone; values are read in the JVM default time zone.
     */
    private final static String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm";
    
    public final static String OPT_ALIAS = "a";
    public final static String OPT_ALIAS_LONG = "alias";
    public final static Option OPTION_ALIAS;

    public final static String OPT_CERTIFICATE = "c";
    public final static String OPT_CERTIFICATE_LONG = "certificate";
    public final static Option OPTION_CERTIFICATE;

    public final static String OPT_HELP = "h";
    public final static String OPT_HELP_LONG = "help";
    public final static Option OPTION_HELP;
    
    public final static String OPT_KEYSTORE_LONG = "keystore";
    public final static String OPT_KEYSTORE = "k";
    public final static Option OPTION_KEYSTORE;
    
    public final static String OPT_NB = "nb";
    public final static String OPT_NB_LONG = "not-before";
    public final static Option OPTION_NB;
    
    public final static String OPT_NOA = "noa";
    public final static String OPT_NOA_LONG = "not-on-or-after";
    public final static Option OPTION_NOA;
    
    public final static String OPT_OUTPUT = "o";
    public final static String OPT_OUTPUT_LONG = "output";
    public final static Option OPTION_OUTPUT;
    
    public final static String OPT_PASSWORD = "p";
    public final static String OPT_PASSWORD_LONG = "password";
    public final static Option OPTION_PASSWORD;
    
    public final static String OPT_SUBJECT = "s";
    public final static String OPT_SUBJECT_LONG = "subject";
    public final static Option OPTION_SUBJECT;
    
    public final static String OPT_DELEGATION = "d";
    public final static String OPT_DELEGATION_LONG = "delegation";
    public final static Option OPTION_DELEGATION;

    public final static String OPT_AUTHORIZATION = "au";
    public final static String OPT_AUTHORIZATION_LONG = "authorization";
    public final static Option OPTION_AUTHORIZATION;
    
    public final static String OPT_LICENSE = "l";
    public final static String OPT_LICENSE_LONG = "license";
    public final static Option OPTION_LICENSE;

    static {
    	// None of these options is marked required. All take one argument except help and
    	// delegation, which are flags.
    	OPTION_ALIAS = new Option(OPT_ALIAS, OPT_ALIAS_LONG, true,
                "Key/Certificate alias");
    	OPTION_CERTIFICATE = new Option(OPT_CERTIFICATE, OPT_CERTIFICATE_LONG, true,
                "Use subject from certificate (in PEM format).");
    	OPTION_HELP = new Option(OPT_HELP, OPT_HELP_LONG, false, "Print this help message.");
    	OPTION_KEYSTORE = new Option(OPT_KEYSTORE, OPT_KEYSTORE_LONG, true,
                "Keystore file");
    	OPTION_NB = new Option(OPT_NB, OPT_NB_LONG, true,
                "Not before date. Format like " + DATE_FORMAT);
    	OPTION_NOA = new Option(OPT_NOA, OPT_NOA_LONG, true,
                "Not on or after date. Format like " + DATE_FORMAT);
    	OPTION_OUTPUT = new Option(OPT_OUTPUT, OPT_OUTPUT_LONG, true, "Output file.");
    	OPTION_PASSWORD = new Option(OPT_PASSWORD, OPT_PASSWORD_LONG, true,
                "Keystore and key password.");
    	OPTION_SUBJECT = new Option(OPT_SUBJECT, OPT_SUBJECT_LONG, true, "Subject DN");
    	OPTION_DELEGATION = new Option(OPT_DELEGATION, OPT_DELEGATION_LONG, false,
                "Authorization Delegation");
    	OPTION_AUTHORIZATION = new Option(OPT_AUTHORIZATION, OPT_AUTHORIZATION_LONG, true,
                "Parent Authorization Document");
		OPTION_LICENSE = new Option(OPT_LICENSE, OPT_LICENSE_LONG, true,
                "The license file to be signed.");
    }
    
    /**
     * Get the notOnOrAfter date from the command line.
     * If it is not specified, default is now.
     * 
     * @param cmdline
     * @return the notOnOrAfter date
     */
    public static Calendar getNotOnOrAfter(CommandLine cmdline) {
        // Starts as the current time. That is also what is returned when -noa is absent or cannot
        // be parsed; a bad value is only logged.
        Calendar notOnOrAfter = Calendar.getInstance();
        if (cmdline.hasOption(OPT_NOA)) {
            String noaString = cmdline.getOptionValue(OPT_NOA);
            // A new formatter per call, since SimpleDateFormat is not thread-safe. It is lenient
            // by default, so out-of-range fields roll over: minute 75 becomes minute 15 of the
            // next hour. Text after a matching prefix is ignored.
            DateFormat df = new SimpleDateFormat(DATE_FORMAT);
            try {
                Date notOnOrAfterDate = df.parse(noaString);
                notOnOrAfter.setTime(notOnOrAfterDate);
            } catch (ParseException e) {
                log.error("Unable to parse date for NotOnOrAfter." , e);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("NotOnOrAfter date will be: " + notOnOrAfter.toString());
        }
        return notOnOrAfter;
    }

    /**
     * Get the notBefore date from the command line.
     * If it is not specified, default is now.
     * 
     * @param cmdline
     * @return the notBefore date
     */
    public static Calendar getNotBefore(CommandLine cmdline) {
        // Same rules as getNotOnOrAfter: the current time is kept when -nb is absent or
        // unparseable.
        Calendar notBefore = Calendar.getInstance();
        if (cmdline.hasOption(OPT_NB)) {
            String nbString = cmdline.getOptionValue(OPT_NB);
            DateFormat df = new SimpleDateFormat(DATE_FORMAT);
            try {
                Date notBeforeDate = df.parse(nbString);
                notBefore.setTime(notBeforeDate);
            } catch (ParseException e) {
                log.error("Unable to parse date for NotBefore." , e);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("NotBefore date will be: " + notBefore.toString());
        }
        return notBefore;
    }

    /**
     * Get the KeyStore object to access the private key of the issuer.
     * 
     * @param cl
     * @return the loaded KeyStore or null if it could not be loaded
     */
    public static KeyStore getKeyStore(CommandLine cl) {
        // Stays null when -k is absent or when no JKS implementation is available.
        KeyStore ks = null;
        // load the keystore
        if (cl.hasOption(OPT_KEYSTORE)) {
            String keyFile = cl.getOptionValue(OPT_KEYSTORE);
            try {
                ks = KeyStore.getInstance("JKS");
                // Prompts for the password on standard input when -p is absent.
                ks.load(new FileInputStream(keyFile), getKeyStorePassword(cl));
            } catch (KeyStoreException e) {
                log.error("Issuer KeyStore: KeyStoreException:", e);
            } catch (NoSuchAlgorithmException e) {
                log.error("Issuer KeyStore: NoSuchAlgorithmException:", e);
            } catch (CertificateException e) {
                log.error("Issuer KeyStore: CertificateException:", e);
            } catch (FileNotFoundException e) {
                log.error("Issuer KeyStore: FileNotFoundException:", e);
            } catch (IOException e) {
                log.error("Issuer KeyStore: IOException:", e);
            }
        }
        return ks;
    }
    
    /**
     * Get the password for the issuer keystore from the command line. If it is
     * not specified, user is prompted. Note, that the password will be echoed
     * in this case.
     * 
     * @param cl
     * @return the password
     */
    public static char[] getKeyStorePassword(CommandLine cl) {
        // Stays null if reading standard input fails.
        char[] pass = null;
        if (cl.hasOption(OPT_PASSWORD)) {
            String passString = cl.getOptionValue(OPT_PASSWORD);
            pass = passString.toCharArray();
        } else {
            log.info("Please enter issuer keystore password (will be echoed):");
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        System.in));
                pass = br.readLine().toCharArray();
            } catch (IOException e) {
                log.error("Unable to read issuer keystore passsword from command line." , e);
            }
        }
        return pass;
    }

    /**
     * Get the string specified as alias on the command line
     * @param cl
     * @return the alias specified on the command line or null if the alias
     * option was not supplied.
     */
    public static String getAlias(CommandLine cl) {
        // Null when -a is absent. The ISV getters pass it on to the keystore unchanged.
        String alias = null;
        if (cl.hasOption(OPT_ALIAS)) {
            alias = cl.getOptionValue(OPT_ALIAS);
        }
        return alias;
    }

    /**
     * Get the Subject's X509 Certificate object from file specified on command line.
     *
     * @param cl
     * @return the X509 Subject Certificate
     */
    public static X509Certificate getSubjectCertificate(CommandLine cl) {
        X509Certificate certificate = null;
        // load the certificate
        if (cl.hasOption(OPT_CERTIFICATE)) {
            String certFileName = cl.getOptionValue(OPT_CERTIFICATE);
            try {
                // CertificateFactory accepts DER or PEM-style Base64 input; only the first
                // certificate in the file is read.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                certificate = (X509Certificate) cf
                        .generateCertificate(new FileInputStream(certFileName));
            } catch (CertificateException e) {
                log.error("Subject Certificate: CertificateException:", e);
            } catch (FileNotFoundException e) {
                log.error("Subject Certificate: FileNotFoundException:", e);
            }
        }
        return certificate;
    }

    /**
     * Get the File object to write the output to.
     * 
     * @param cl
     * @return the output file or null if not specified
     */
    public static File getOutputFile(CommandLine cl) {
        File outputFile = null;
        if (cl.hasOption(OPT_OUTPUT)) {
            String outputFileName = cl.getOptionValue(OPT_OUTPUT);
            try {
                // Creating a File does not check that the path exists or is writable; problems
                // surface only when writing.
                outputFile = new File(outputFileName);
            } catch (Exception e) {
                log.error("output file: Exception:", e);
            }
        }
        return outputFile;
    }
  
    /**
     * Was the DELEGATION option sent.
     * 
     * @param cl
     * @return true if the option was provided otherwise false.
     */
    public static boolean isDelegatedAuthorization(CommandLine cl) {
        // True exactly when -d is present; the flag takes no argument.
        if (cl.hasOption(OPT_DELEGATION)) {
            return true;
        }
        return false;
    }
  
    /**
     * Get the parent authorization from the option.
     * 
     * @param cl
     * @return the path of the parent authorization or null if not specified
     */
    public static String getParentAuthorization(CommandLine cl) {
        String authorizationPath = null;
        if (cl.hasOption(OPT_AUTHORIZATION)) {
            authorizationPath = cl.getOptionValue(OPT_AUTHORIZATION);
        }
        return authorizationPath;
    }
  
    /**
     * Get the LicenseDocument from the option.
     * 
     * @param cl
     * @return the parsed LicenseDocument or null
     */
    public static LicenseDocument getLicenseDocument(CommandLine cl) {
        LicenseDocument ld = null;
        try {
            // Null when -l is absent or when the file cannot be read or parsed; failures are only
            // logged.
            if (cl.hasOption(OPT_LICENSE)) {
                String licensePath = cl.getOptionValue(OPT_LICENSE);
                ld = LicenseDocument.Factory.parse(new File(licensePath));
            }
        } catch (XmlException e) {
            log.error("getLicenseDocument: XMLException:", e);
        } catch (IOException e) {
            log.error("getLicenseDocument: IOException:", e);
        }
        return ld;
    }
  
    /**
     * Get the X509 ISV Certificate object from a Java keystore (JKS).
     *
     * @param cl
     * @return the X509 ISV Certificate
     */
    public static X509Certificate getISVCertificate(CommandLine cl) {
        X509Certificate isvCertificate = null;
        // load the keystore
        if (cl.hasOption(OPT_KEYSTORE)) {
            String keyFile = cl.getOptionValue(OPT_KEYSTORE);
            try {
                // Each call reloads the keystore from disk. Without -p, this method prompts once
                // and getISVPrivateKey twice, so fetching both asks three times.
                KeyStore ks = KeyStore.getInstance("JKS");
                ks.load(new FileInputStream(keyFile),
                        getKeyStorePassword(cl));
                String alias = getAlias(cl);
                // getCertificate returns null for an unknown alias. An entry that is not X.509
                // throws ClassCastException, which is not caught here.
                isvCertificate = (X509Certificate) ks.getCertificate(alias);
            } catch (KeyStoreException e) {
                log.error("KeyStoreException:", e);
            } catch (NoSuchAlgorithmException e) {
                log.error("NoSuchAlgorithmException:", e);
            } catch (CertificateException e) {
                log.error("CertificateException:", e);
            } catch (FileNotFoundException e) {
                log.error("FileNotFoundException:", e);
            } catch (IOException e) {
                log.error("IOException:", e);
            }
        }
        return isvCertificate;
    }
  
    /**
     * Get the PrivateKey object from a Java keystore (JKS).
     *
     * @param cl
     * @return the PrivateKey
     */
    public static PrivateKey getISVPrivateKey(CommandLine cl) {
        PrivateKey isvPrivKey = null;
        // load the keystore
        if (cl.hasOption(OPT_KEYSTORE)) {
            String keyFile = cl.getOptionValue(OPT_KEYSTORE);
            try {
                KeyStore ks = KeyStore.getInstance("JKS");
                ks.load(new FileInputStream(keyFile),
                        getKeyStorePassword(cl));
                String alias = getAlias(cl);
                // The key is recovered with the same password as the store. getKey returns null
                // for an unknown alias, and a non-private key entry throws ClassCastException.
                isvPrivKey = (PrivateKey) ks.getKey(alias, getKeyStorePassword(cl));
            } catch (KeyStoreException e) {
                log.error("KeyStoreException:", e);
            } catch (NoSuchAlgorithmException e) {
                log.error("NoSuchAlgorithmException:", e);
            } catch (CertificateException e) {
                log.error("CertificateException:", e);
            } catch (FileNotFoundException e) {
                log.error("FileNotFoundException:", e);
            } catch (IOException e) {
                log.error("IOException:", e);
            } catch (UnrecoverableKeyException e) {
                log.error("UnrecoverableKeyException:", e);
            }
        }
        return isvPrivKey;
    }
  
  /**
   * Print the help for the specified options and their descriptions.
   * @param options
   */
    public static void printHelp(Options options) {
        for (Option option : options.getOptions()) {
            // The columns are the short option padded to 5, the long option padded to 20, a tab,
            // then the description padded to 30. The longest entries are -noa at 4 characters and
            // --not-on-or-after at 17, so the columns stay aligned.
            log.info(String.format("%1$-5s%2$-20s\t%3$-30s", 
                    option.getOpt() != null?"-".concat(option.getOpt()):"", 
                            option.getLongOpt()!=null?"--".concat(option.getLongOpt()):"", 
                                    option.getDescription()));
        }
    }
}
