/*
 * Stand-in for the outside CRL-checking library eu.unicore.crlcheck, which no registry serves.
 * The outcome of one certificate's CRL check.
 */
package eu.unicore.crlcheck;

public class CRLCheckResult {
    private final boolean valid;
    private final String reason;

    public CRLCheckResult(boolean valid, String reason) {
        this.valid = valid;
        this.reason = reason;
    }

    public boolean isValid() {
        return valid;
    }

    public String getReason() {
        return reason;
    }
}
