/*
 * Stand-in for the outside CRL-checking library eu.unicore.crlcheck, which no registry serves.
 * It tells where the CRLs are: the files named in system property crlcheck.crls, separated by
 * the path separator. None set means no CRLs.
 */
package eu.unicore.crlcheck;

import java.util.ArrayList;
import java.util.List;

public class CRLManagerProperties {
    public static final String CRL_FILES = "crlcheck.crls";

    private final List<String> crlFiles = new ArrayList<String>();

    public CRLManagerProperties() {
        for (String file : System.getProperty(CRL_FILES, "").split(java.io.File.pathSeparator)) {
            if (!file.isEmpty()) {
                crlFiles.add(file);
            }
        }
    }

    public List<String> getCrlFiles() {
        return crlFiles;
    }
}
