/*
 * Subtype thrown for a refused key; the SSO filter catches it through the base type and only logs
 * its message.
 */
package cz.drabevex.kshield.client;

/**
 * The KeyShield SSO Server refused the API key (HTTP 403).
 */
public class KShieldInvalidApiKeyException extends KShieldClientException {

    private static final long serialVersionUID = 1L;

    public KShieldInvalidApiKeyException(String apiKey) {
        super("Invalid KeyShield API key: " + apiKey);
    }
}
