/*
 * Checked base type for every KeyShield client failure; the subclasses below narrow it, so
 * catching this type, as the SSO filter does, catches them all.
 */
package cz.drabevex.kshield.client;

/**
 * Error communicating with the KeyShield SSO Server or an answer that cannot be used.
 */
public class KShieldClientException extends Exception {

    private static final long serialVersionUID = 1L;

    public KShieldClientException(String message) {
        super(message);
    }

    public KShieldClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public KShieldClientException(Throwable cause) {
        super(cause);
    }
}
