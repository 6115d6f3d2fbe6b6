/*
 * Subtype for an unreadable answer; the decoder test expects it for JSON cut off in the middle of
 * an object.
 */
package cz.drabevex.kshield.client;

/**
 * The KeyShield SSO Server answer is not the expected JSON.
 */
public class KShieldParserException extends KShieldClientException {

    private static final long serialVersionUID = 1L;

    public KShieldParserException(String message) {
        super(message);
    }
}
