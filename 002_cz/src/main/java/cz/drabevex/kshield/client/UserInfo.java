package cz.drabevex.kshield.client;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class provide information about user authenticated by the KeyShield SSO Server.
 * The user information retrieved from KeyShield server for an IP address.
 */
@SuppressWarnings("unused, WeakerAccess")
public class UserInfo implements Serializable {

    private static final long serialVersionUID = 8935842552519353975L;
    /**
     * This is lower case because the decoder stores every attribute name in lower case, and
     * guidFromAttribute looks this name up without converting it.
     */
    static final String GUID_ATTRIBUTE = "x-guid";

    /**
     * @see #setUsernameAttribute
     */
    private String usernameAttribute;

    /**
     * @see #getUserID()
     */
    private String userID;

    /**
     * @see #getConnectorID()
     */
    private String connectorID;

    /**
     * @see #getScreenName()
     */
    private String screenName;

    /**
     * @see #getIpAddress()
     */
    private String ipAddress;

    /**
     * @see #getAuthType()
     */
    private AuthType authType;

    /**
     * @see #getAuthMethod()
     */
    private String authMethod;

    /**
     * @see #getClient()
     */
    private String client;

    /**
     * @see #isHwTokenPresent()
     */
    private boolean hwTokenPresent;

    /**
     * @see #isHwTokenEnabled()
     */
    private boolean hwTokenEnabled;

    /**
     * @see #isHwSwitching()
     */
    private boolean hwSwitching;

    /**
     * @see #isManual()
     */
    private boolean manual;

    /**
     * @see #getClientInfo()
     */
    private final ClientInfo clientInfo = new ClientInfo();

    /**
     * @see #getAttributes()
     */
    private Map<String,List<String>> attributes = Collections.emptyMap();


    /**
     * Returns the first value of the username attribute when one is set,
     * otherwise the screen name.
     * @return the username string or {@code null} if the username attribute has no value
     */
    public String getUsername() {
        // An empty attribute name counts as none and falls back to the screen name. A set name
        // with no value returns null, not the screen name.
        if (usernameAttribute != null && usernameAttribute.length() > 0) {
            return usernameFromAttribute();
        }
        return screenName;
    }

    /**
     * Return the unique GUID attribute of the user found in directory.
     * @return the GUID string or {@code null} if the attribute has no value
     */
    public String getGUID() {
        // This is null unless the answer listed the GUID attribute. Every public client
        // constructor except the single-argument one requests it.
        return guidFromAttribute();
    }

    /**
     * Return the screen name of the user.
     * @return the screenName string
     */
    public String getScreenName() {
        return screenName;
    }

    void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Returns the user ID, the {@code fdn} value of the response.
     *
     * @return the fdn string
     */
    public String getUserID() {
        return userID;
    }

    void setUserID(String fdn) {
        this.userID = fdn;
    }

    /**
     * Authentication type of user. See {@link UserInfo.AuthType}.
     *
     * @return Authentication type code
     */
    public AuthType getAuthType() {
        return authType;
    }

    void setAuthType(AuthType authType) {
        this.authType = authType;
    }

    /**
     * Connector object id.
     *
     * @return the connectorID string
     */
    public String getConnectorID() {
        return connectorID;
    }

    void setConnectorID(String connectorID) {
        this.connectorID = connectorID;
    }

    /**
     * Returns the IP address the user is authenticated for.
     *
     * @return the ipAddress string as listed in the KeyShield server
     */
    public String getIpAddress() {
        return ipAddress;
    }

    void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * Whether the user was logged in manually.
     *
     * @return false for automatic authentication or true if user was logged
     *   in manually.
     *
     * @deprecated This method for backward compatibility only, the usage is discouraged.
     */
    @Deprecated
    public boolean isManual() {
        return manual;
    }

    @Deprecated
    void setManual(boolean manual) {
        this.manual = manual;
    }

    /**
     * Authentication method of the user.
     *
     * @return authMethod string
     */
    public String getAuthMethod() {
        return authMethod;
    }

    void setAuthMethod(String authMethod) {
        this.authMethod = authMethod;
    }

    /**
     * Client attribute specify user desktop client for authenticated user. Optional attribute.
     *
     * @return client string
     */
    public String getClient() {
        return client;
    }

    void setClient(String client) {
        this.client = client;
    }

    /**
     * HW Token Information
     *
     * @return the hwTokenPresent
     */
    public boolean isHwTokenPresent() {
        return hwTokenPresent;
    }

    void setHwTokenPresent(boolean hwTokenPresent) {
        this.hwTokenPresent = hwTokenPresent;
    }

    /**
     * HW Token Information
     *
     * @return the enabled
     */
    public boolean isHwTokenEnabled() {
        return hwTokenEnabled;
    }

    void setHwTokenEnabled(boolean hwTokenEnabled) {
        this.hwTokenEnabled = hwTokenEnabled;
    }

    /**
     * Returns whether the HW Token is being switched.
     *
     * @return the hwSwitching
     */
    public boolean isHwSwitching() {
        return hwSwitching;
    }

    void setHwSwitching(boolean hwSwitching) {
        this.hwSwitching = hwSwitching;
    }

    /**
     * Get user attributes map. Attribute names are the keys, stored in lower case.
     * Use {@link #getAttributeValue(String)} method to get the attribute values.
     *
     * <p>Example of attributes in the JSON response:
     * <pre>
     * {"mail":["user@mail.example"],"memberOf":["Developers"],"l":["Prague"],"c":["CZ"],"customAttribute":["foo", "bar"]}
     * </pre>
     *
     * @return the attributes map
     */
    public Map<String, List<String>> getAttributes() {
        return attributes;
    }

    /**
     * Provide all values of the requested attribute.
     * The attribute name is not case-sensitive.
     *
     * @param attributeName attributeName to search for
     * @return Values of the attribute, an empty list if there are none
     */
    public List<String> getAttributeValues(String attributeName) {
        // The name is lowercased to match the keys the decoder stores, so "memberOf" finds
        // "memberof". The list returned is the stored one, and lists made by the decoder are
        // unmodifiable.
        final List<String> values = attributes.get(attributeName.toLowerCase());
        if (values == null) {
            return Collections.emptyList();
        } else {
            return values;
        }
    }

    /**
     * Provide only one requested attribute, if exists.
     * The attribute name is not case-sensitive.
     *
     * @param attributeName attributeName to search for
     * @return First value of the attribute, if any value exists, {@code null} otherwise.
     */
    public String getAttributeValue(String attributeName) {
        final List<String> values = attributes.get(attributeName.toLowerCase());
        // An attribute present with an empty list, as a JSON null gives, also returns null.
        if (values == null || values.isEmpty()) {
            return null;
        } else {
            return values.get(0);
        }
    }

    /**
     * This replaces the empty default map, and the map is stored as given.
     */
    void setAttributes(Map<String, List<String>> attributes) {
        this.attributes = attributes;
    }

    /**
     * Client Info. Information about used client computer.
     * @return the clientInfo object which is never {@code null}.
     */
    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    /**
     * This optional field specifies which attribute from {@link UserInfo#getAttributes()}
     * map to use as a username.
     * <p>
     * Note: If the value of such attribute exists in an array call {@link UserInfo#getAttributeValues(String)}.
     *
     * @return the optional attribute name to read the username. If {@code null},
     *         {@link UserInfo#getScreenName()} is used as the username.
     */
    public String getUsernameAttribute() {
        return usernameAttribute;
    }

    public void setUsernameAttribute(String usernameAttribute) {
        this.usernameAttribute = usernameAttribute;
    }

    /**
     * Returns the user ID.
     *
     * @return the user ID ({@code fdn}).
     */
    @Override
    public String toString() {
        // This may be null when the answer had no fdn.
        return userID;
    }

    /**
     * The caller ensures usernameAttribute is non-empty. A missing or empty value logs a warning
     * and gives null. With several values, the first one wins after a warning.
     */
    private String usernameFromAttribute() {
        final List<String> values = attributes.get(usernameAttribute.toLowerCase());
        if (values == null || values.isEmpty()) {
            log.warn("Cannot retrieve valid username attribute, returned attribute values: "
                            + usernameAttribute.toLowerCase() + " = " + values);
            return null;
        }
        if (values.size() > 1) {
            log.warn("Multiple values for usernameAttribute: "
                    + usernameAttribute.toLowerCase() + " = " + values);
        }
        return values.get(0);
    }

    /**
     * The same rules as usernameFromAttribute apply: null with a warning when absent, and the
     * first value with a warning when repeated.
     */
    private String guidFromAttribute() {
        final List<String> values = attributes.get(GUID_ATTRIBUTE);
        if (values == null || values.isEmpty()) {
            log.warn("Cannot retrieve valid GUID attribute, returned attribute values: "
                    + GUID_ATTRIBUTE + " = " + values);
            return null;
        }
        if (values.size() > 1) {
            log.warn("Multiple values for GUID: "
                    + GUID_ATTRIBUTE + " = " + values);
        }
        return values.get(0);
    }


    private static final Log log = LogFactory.getLog(UserInfo.class);

    /**
     * Authentication method. See {@link UserInfo#getAuthType()}.
     *
     */
    public enum AuthType {

        /**
         * This constant has no code, so it stays out of the code map. fromCode returns it for null
         * or unknown codes.
         */
        NOT_AUTHENTICATED(null),

        /**
         * UID authentication. Not allowed by default.
         *
         * @see KShieldClient#setAllowedAuthTypes(EnumSet)
         */
        UID("U"),

        /**
         * User logged on eDirectory.
         */
        EDIRECTORY("E"),

        /**
         * User logged on Active Directory.
         */
        ACTIVEDIRECTORY("A"),

        /**
         * User logged on LDAP.
         *
         * @deprecated LDAP authentication type is deprecated.
         */
        @Deprecated
        LDAP("L"),

        /**
         * User manually logged to a KS server.
         */
        MANUAL("M");

        private final String code;

        private final static Map<String,AuthType> CODE_TO_AUTH_TYPE_MAP;

        static {
            // The map is filled after all constants exist, since enum constants are created before
            // the rest of the static initialisation.
            CODE_TO_AUTH_TYPE_MAP = new HashMap<>();
            for (AuthType val : AuthType.values()) {
                if (val.code != null) {
                    CODE_TO_AUTH_TYPE_MAP.put(val.code, val);
                }
            }
        }

        AuthType(String code) {
            this.code = code;
        }

        /**
         * The lookup is exact and case-sensitive. "A" gives ACTIVEDIRECTORY, while "a", null or
         * "X" give NOT_AUTHENTICATED.
         */
        public static AuthType fromCode(String s) {
            final AuthType val = CODE_TO_AUTH_TYPE_MAP.get(s);
            if (val != null) {
                return val;
            } else {
                return UserInfo.AuthType.NOT_AUTHENTICATED;
            }
        }

        /**
         * This is null for NOT_AUTHENTICATED.
         */
        public String code() {
            return code;
        }
    }

    /**
     * The default allowed authentication methods: all except {@link AuthType#UID}
     * and {@link AuthType#NOT_AUTHENTICATED}.
     *
     */
    public static final EnumSet<AuthType> DEFAULT_ALLOWED_AUTH_TYPES =
            EnumSet.complementOf(EnumSet.of(AuthType.UID, AuthType.NOT_AUTHENTICATED));


    /**
     * These fields stay null when the answer has no clientInfo object. The decoder fills the
     * instance that UserInfo owns rather than replacing it.
     */
    public static class ClientInfo implements Serializable {

        /**
         * @see #getClientVersion()
         */
        private String clientVersion;

        /**
         * @see #getClientOS()
         */
        private String clientOS;

        /**
         * @see #getClientOSVersion()
         */
        private String clientOSVersion;

        /**
         * @see #getClientHostname()
         */
        private String clientHostname;

        /**
         * @see #getStationKey()
         */
        private String stationKey;


        /**
         * Client version String
         * @return clientVersion string
         */
        public String getClientVersion() {
            return clientVersion;
        }

        void setClientVersion(String clientVersion) {
            this.clientVersion = clientVersion;
        }

        /**
         * Operating system of the client computer.
         * @return clientOS string
         */
        public String getClientOS() {
            return clientOS;
        }

        void setClientOS(String clientOS) {
            this.clientOS = clientOS;
        }

        /**
         * Operating system version of the client computer.
         * @return clientOSVersion string
         */
        public String getClientOSVersion() {
            return clientOSVersion;
        }

        void setClientOSVersion(String clientOSVersion) {
            this.clientOSVersion = clientOSVersion;
        }

        /**
         * Hostname of the client computer.
         * For identification see {@link UserInfo.ClientInfo#getStationKey()}.
         *
         * @return computer name of client
         */
        public String getClientHostname() {
            return clientHostname;
        }

        void setClientHostname(String clientHostname) {
            this.clientHostname = clientHostname;
        }

        /**
         * Identification of computer that client is running.
         * If no station key is present, the client hostname is returned.
         *
         * @return station key
         */
        public String getStationKey() {
            // Only null falls back to the hostname. An empty station key is returned as it is.
            if (stationKey != null) {
                return stationKey;
            } else {
                //fall back to the hostname
                return clientHostname;
            }
        }

        void setStationKey(String stationKey) {
            this.stationKey = stationKey;
        }
    }
}
