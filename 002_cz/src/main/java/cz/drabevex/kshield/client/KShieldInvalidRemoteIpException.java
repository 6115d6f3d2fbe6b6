/*
 * Subtype for an answer whose address differs from the queried one; its message names the returned
 * address first, then the queried one.
 */
package cz.drabevex.kshield.client;

/**
 * The KeyShield SSO Server answered for another IP address than the one queried.
 */
public class KShieldInvalidRemoteIpException extends KShieldClientException {

    private static final long serialVersionUID = 1L;

    public KShieldInvalidRemoteIpException(String remoteIP, String returnedIP) {
        super("KeyShield returned IP address " + returnedIP + " for the queried " + remoteIP);
    }
}
