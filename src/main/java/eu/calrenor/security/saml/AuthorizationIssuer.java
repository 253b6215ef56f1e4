package eu.calrenor.security.saml;

import eu.calrenor.schemas.x2009.x07.security.authorization.AuthorizationDocument;
import eu.calrenor.security.utils.CLIHelper;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;

/**
 * This class represents the entity that issues an authorization, serving as Issuer and Authenticator.
 */
public class AuthorizationIssuer {
    private static final Logger log = Logger.getLogger(AuthorizationIssuer.class);
    
    /**
     * Issuing runs inside the constructor, so creating an instance either writes the output file
     * or throws a RuntimeException.
     */
    public AuthorizationIssuer (final CommandLine cl) {
    	issueAuthorization(cl);
    }
    
    public void issueAuthorization (final CommandLine cl) {
        /// read all parameter
        KeyStore issuerKeyStore = CLIHelper.getKeyStore     (cl);
        char[]   keyStorePass   = CLIHelper.getKeyStorePassword (cl);
        String   keyStoreAlias  = CLIHelper.getAlias        (cl);
        X509Certificate subjectCert        = CLIHelper.getSubjectCertificate   (cl);
        Calendar notBefore      = CLIHelper.getNotBefore (cl);
        Calendar notOnOrAfter   = CLIHelper.getNotOnOrAfter (cl);
        File     authorizationOutput   = CLIHelper.getOutputFile    (cl);
        
        // Every value is read before this check. If any one comes back null, issuing aborts with
        // the message below before any file is parsed or key loaded.
        if (     (issuerKeyStore != null)
              && (keyStorePass   != null)
              && (keyStoreAlias  != null)
              && (subjectCert        != null)
              && (notBefore      != null)
              && (notOnOrAfter   != null)
              && (authorizationOutput   != null)){
            AuthorizationDocument parentAuthorizationDoc = null;

            /// read the parent authorization, if it is specified for delegation. 
            if(CLIHelper.isDelegatedAuthorization(cl)) {
                // The parent is parsed before the keystore key is loaded, so a missing or
                // malformed parent file fails first.
                try {
                    String authorizationFileName = CLIHelper.getParentAuthorization(cl);
                    // The option value is used as a path; new File does not check that it exists,
                    // the parse does.
                    File authorizationFile = new File(authorizationFileName);
                    parentAuthorizationDoc = AuthorizationDocument.Factory.parse(authorizationFile);
                } catch (Exception e) {
                    throw new RuntimeException("error in reading parent authorization document from disk for authorization delegation.");  
                }                
            }

            /// initialize the engine with keystore
            EncsigEngine engine = null;
            AuthorizationDocument authorizationDoc = null;
            
            try{
                // Throws if the alias has no private key or certificate, or if the password does
                // not unlock the key.
                engine = new EncsigEngine(     issuerKeyStore, 
                                               keyStorePass, 
                                               keyStoreAlias); 
            }catch(Exception e){
                throw new RuntimeException("unable to initialize engine with keystore." + e.getMessage()); 
            }
                        
            /// issue authorization
            if(!CLIHelper.isDelegatedAuthorization(cl)) {
                try{
                    log.info("creating ISV authorization");
                    // Null options make EncsigEngine pick SimpleAuthorization.
                    authorizationDoc = engine.createAuthorization(subjectCert, 
                                                                  notBefore, 
                                                                  notOnOrAfter, 
                                                                  null);                
                }catch(Exception e){
                    throw new RuntimeException("error in creating isv authorization: ",e); 
                }
            } 
            else {
                try{
                    log.info("creating delegated authorization");
                    Map<String, Object> options = new HashMap<String, Object>();
                    // A non-null entry under this key makes EncsigEngine pick
                    // ChainedAuthorization. The parse above either returned a document or threw,
                    // so the entry is non-null here.
                    options.put(ChainedAuthorization.PARENT_AUTHORIZATION, parentAuthorizationDoc);
                    authorizationDoc = engine.createAuthorization(subjectCert, 
                                                                  notBefore, 
                                                                  notOnOrAfter, 
                                                                  options);
                }catch(Exception e){
                    throw new RuntimeException("error in creating delegated authorization: ",e); 
                }
            }    
            
            // authorizationDoc is non-null here: each branch hands EncsigEngine the input that
            // selects a subclass, and that subclass returns a document or throws.
            if (log.isTraceEnabled()) {
                log.trace(authorizationDoc.xmlText());
            }
            
            /// store the issued authorization on disk
            try {
                // save replaces any existing file at this path.
                authorizationDoc.save(authorizationOutput);
            } catch (IOException e) {
                throw new RuntimeException("Unable to write authorization document to local file system.", e); 
            }
        }else{
            throw new RuntimeException("one/more commond line options are missing. please use help command to see command line options."); 
        }
    }
    
    /**
     * main method to create and sign an authorization (presumably for a delegation), storing it as a file on disk. 
     * 
     * Authorization can be created either of two ways.
     * 1. ISV authorization
     *    For creating the ISV authorization, no parent authorization file is required. Command 
     *    to create the ISV authorization using this main class would be such.
     *    java -cp target/certTool-jar-with-dependencies.jar eu.calrenor.security.saml.AuthorizationIssuer -ks issuerKeystore -ksp abc -a msk-key -c scmc-key -nb 2012-01-10T14:20:00Z -noa 2013-11-10T14:20:00Z -o out.xml -d false
     * 
     * 2. Delegated authorization
     *    For creating a delegated authorization, a parent authorization is imperative which will 
     *    is to be repackaged in a delegated authorization. Command would be like this. 
     *    java -cp target/certTool-jar-with-dependencies.jar eu.calrenor.security.saml.AuthorizationIssuer -ks issuerKeystore -ksp abc -a msk-key -c scmc-key -nb 2012-11-10T14:20:00Z -noa 2013-11-10T14:20:00Z -o out.xml -d true -pr in.xml
     * 
     * @param args
     */
    public static void main(final String[] args){
        /// retrieve all options passed in command-line arguments
        Options options    = initializeOptions();
        PosixParser parser = new PosixParser();
        CommandLine cl     = null;
        try {
            cl = parser.parse(options, args);
            // [-h] print out help information and exit
            if (cl.hasOption(CLIHelper.OPT_HELP)) {
                // Title and version come from the jar manifest and print as null when the classes
                // are not run from a packaged jar.
                log.info(AuthorizationIssuer.class.getPackage().getImplementationTitle() + " " + AuthorizationIssuer.class.getPackage().getImplementationVersion());
                log.info("");
                CLIHelper.printHelp(options);
                return;
            }
        } catch (ParseException e) {
            log.error("Error parsing command line.", e);
            System.exit(1);
        }
        
        // Reached only with a parsed command line that has no -h, since a parse error exits with
        // status 1. Failures while issuing escape as uncaught RuntimeExceptions.
        new AuthorizationIssuer(cl);
    }

    /**
     * This method initializes Options object used for command-line argument processing.   
     * 
     * @return an instance of org.apache.commons.cli.Options.
     */
    private static Options initializeOptions() {
        // Only these options are accepted; any other flag makes parse throw a ParseException.
        Options o = new Options();

        // basics
        o.addOption(CLIHelper.OPTION_HELP);
        o.addOption(CLIHelper.OPTION_KEYSTORE);
        o.addOption(CLIHelper.OPTION_PASSWORD);
        o.addOption(CLIHelper.OPTION_ALIAS);
        o.addOption(CLIHelper.OPTION_CERTIFICATE);
        o.addOption(CLIHelper.OPTION_NOA);
        o.addOption(CLIHelper.OPTION_NB);
        o.addOption(CLIHelper.OPTION_OUTPUT);
        
        // for delegated authorization
        o.addOption(CLIHelper.OPTION_DELEGATION);
        o.addOption(CLIHelper.OPTION_AUTHORIZATION);        
        
        return o;
    }
}
