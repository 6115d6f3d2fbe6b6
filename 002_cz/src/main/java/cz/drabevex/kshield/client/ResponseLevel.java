package cz.drabevex.kshield.client;

/**
 * Response detail level. The response level specifies the detail of
 * information returned by the KeyShield server.
 */
@SuppressWarnings("unused")
public enum ResponseLevel {

    /**
     * The default response level.
     */
    DEFAULT,

    /**
     * The extended response level with more details.
     */
    EXTENDED,

    /**
     * The most detailed response level.
     */
    ALL
}
