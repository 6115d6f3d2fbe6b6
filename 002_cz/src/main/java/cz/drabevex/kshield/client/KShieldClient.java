package cz.drabevex.kshield.client;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.EnumSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * This class is the client API for the KeyShield SSO Server. Query the user
 * authenticated for a client IP address by calling the
 * {@link #getUserByIP(String)} or {@link #getUserByIP(String, String)} method.
 *
 * @see KShieldClientException
 * @see UserInfo
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class KShieldClient {

    private static final String JSON_USER_BY_IP_CMD = "/json/userByIP/";
    private static final String CLIENT_MESSAGE_CMD = "/api/sendClientMessage";

    private final URI url; //KSS server URL, the command paths are appended to its path
    private final String apiKey; //optional
    private final CloseableHttpClient httpclient;
    private final String attributes; //optional
    // This is not final, and it is read each time a request URI is built, so a change applies from
    // the next request on.
    private ResponseLevel responseLevel;


    /**
     * Creates KeyShield SSO Server client instance.
     *
     * @param url KeyShield SSO Server URL, like http://keyshield-host:port
     */
    public KShieldClient(String url) {
        // This constructor sends no attributes parameter, not even the GUID attribute. The other
        // public constructors always request it.
        this(createURI(url), null, null, null);
    }

    /**
     * Creates KeyShield SSO Server client instance.
     *
     * @param url KeyShield SSO Server URL, like http://keyshield-host:port
     * @param httpclient Optional Apache HTTP Client instance.
     * @param attrs Optional names of attributes to request; the GUID attribute is always requested.
     */
    public KShieldClient(String url, CloseableHttpClient httpclient, String... attrs) {
        // Passing no attrs still requests the GUID attribute.
        this(createURI(url), null, httpclient, createAttrs(attrs));
    }

    /**
     * Creates KeyShield SSO Server client instance.
     *
     * @param url KeyShield SSO Server URL, like http://keyshield-host:port
     * @param apiKey KeyShield API Key, sent as the "key" parameter of the KeyShield request URL.
     * @param httpclient Optional Apache HTTP Client instance.
     * @param attrs Optional names of attributes to request; the GUID attribute is always requested.
     */
    public KShieldClient(String url, String apiKey, CloseableHttpClient httpclient, String... attrs) {
        this(createURI(url), apiKey, httpclient, createAttrs(attrs));
    }

    protected KShieldClient(URI url, String apiKey, CloseableHttpClient httpclient, String attrs) {
        // A supplied client is used as given and may be shared. A default client is created only
        // when none is given.
        if (httpclient == null) {
            this.httpclient = HttpClients.createDefault();
        } else {
            this.httpclient = httpclient;
        }
        this.url = url;
        this.apiKey = apiKey;
        this.attributes = attrs;
    }

    /**
     * Returns the response level sent with the requests when an API key is set.
     *
     * @return
     *          response level, or {@code null} when none is sent.
     *
     * @see #setResponseLevel(ResponseLevel) 
     */
    public ResponseLevel getResponseLevel() {
        return responseLevel;
    }

    /**
     * Sets the response level sent with the requests when an API key is set.
     *
     * @param responseLevel
     *          response level, or {@code null} to send no level parameter.
     *
     * @see #getResponseLevel
     */
    public void setResponseLevel(ResponseLevel responseLevel) {
        this.responseLevel = responseLevel;
    }

    /**
     * Returns information about authenticated user or null for NOT authenticated.
     * @param remoteIP Client IP address that is checked for User identity.
     * @return Information about user or {@code null} for NOT authenticated
     *         or authenticated by unsupported authentication type.
     * @throws KShieldClientException in case of problems communicating with KeyShield SSO Server or when
     *   the API key or listed remoteIP does not match
     *
     * @see #setAllowedAuthTypes(EnumSet)
     *
     * @see KShieldInvalidApiKeyException
     * @see KShieldInvalidRemoteIpException
     */
    public UserInfo getUserByIP(String remoteIP) throws KShieldClientException {
        return getUserByIP(remoteIP, null);
    }

    /**
     * Returns information about authenticated user or null for NOT authenticated.
     * @param remoteIP Client IP address that is checked for User identity.
     * @param usernameAttribute Optional name of the attribute used as the username.
     * @return Information about user or {@code null} for NOT authenticated
     *         or authenticated by unsupported authentication type.
     * @throws KShieldClientException in case of problems communicating with KeyShield SSO Server or when
     *   the API key or listed remoteIP does not match
     *
     * @see #setAllowedAuthTypes(EnumSet)
     *
     * @see KShieldInvalidApiKeyException
     * @see KShieldInvalidRemoteIpException
     */
    public UserInfo getUserByIP(String remoteIP, String usernameAttribute) throws KShieldClientException {
        // URISyntaxException can come only from building the request URI. IllegalStateException
        // and IOException from the HTTP exchange are wrapped, so callers see only
        // KShieldClientException.
        try {
            final URI uri = createUserByIPUri(remoteIP);
            return processGetUserByIP(uri, remoteIP, usernameAttribute);
        } catch (URISyntaxException e) {
            throw new KShieldClientException("Invalid KeyShield SSO Server request URL", e);
        } catch (IllegalStateException | IOException e) {
            throw new KShieldClientException(e);
        }
    }

    private URI createUserByIPUri(String remoteIP) throws URISyntaxException {
        final URIBuilder builder = new URIBuilder(url).setPath(url.getPath() + JSON_USER_BY_IP_CMD + remoteIP);
        // The level is tied to the key. Without a non-empty key, no level parameter is sent even
        // when one is set.
        if (apiKey != null && apiKey.length() > 0) {
            builder.addParameter("key", apiKey);
            if (responseLevel != null) {
                builder.addParameter("level", responseLevel.name());
            }
        }
        // This is null only for the single-argument constructor. Otherwise it holds at least the
        // GUID attribute.
        if (attributes != null && attributes.length() > 0) {
            builder.addParameter("attributes", attributes); //attributes is URL encoded
        }
        return builder.build();
    }

    private UserInfo processGetUserByIP(URI uri, String remoteIP, String usernameAttribute)
            throws KShieldClientException, IOException {
        if (log.isDebugEnabled()) log.debug("Querying KShield: " + uri.getPath());
        // No request config is set here, so the GET uses the client's own timeouts, unlike
        // sendClientMessage.
        final HttpGet httpget = new HttpGet(uri);
        try (
            final CloseableHttpResponse response = httpclient.execute(httpget)
        ) {
            final HttpEntity entity = response.getEntity();
            if (log.isDebugEnabled()) log.debug("Response status: " + response.getStatusLine());
            // A missing body is an error for any status, since the lookup reads every answer from
            // the body.
            if (entity == null || response.getStatusLine() == null) {
                log.warn("Missing HttpResponse entity");
                throw new KShieldClientException("Missing HttpResponse entity");
            }
            final int httpStatus = response.getStatusLine().getStatusCode();
            return createUserInfo(remoteIP, usernameAttribute, entity, httpStatus);
        }
    }

    public void sendClientMessage(String from, String to, String message) throws KShieldClientException {
        sendClientMessage(new ClientMessage(from, to, message));
    }

    public void sendClientMessage(ClientMessage msg) throws KShieldClientException {
        try {
            final URI uri = createClientMessageUri();
            processClientMessage(uri, msg);
        } catch (URISyntaxException e) {
            throw new KShieldClientException("Invalid KeyShield SSO Server request URL", e);
        } catch (IllegalStateException | IOException e) {
            throw new KShieldClientException(e);
        }
    }

    protected URI createClientMessageUri() throws URISyntaxException {
        final URIBuilder builder = new URIBuilder(url).setPath(url.getPath() + CLIENT_MESSAGE_CMD);
        if (apiKey != null && apiKey.length() > 0) {
            builder.addParameter("key", apiKey);
            if (responseLevel != null) {
                builder.addParameter("level", responseLevel.name());
            }
        }
        return builder.build();
    }

    private void processClientMessage(URI uri, ClientMessage msg) throws IOException, KShieldClientException {
        if (log.isDebugEnabled()) log.debug("Sending KShield command: " + uri.getPath());
        // Each POST carries its own timeouts, set below, so they apply even to a supplied client
        // that has other defaults.
        final HttpPost httppost = new HttpPost(uri);
        httppost.setEntity(new StringEntity(msg.toJSON(), ContentType.APPLICATION_JSON));
        if (log.isDebugEnabled()) log.debug("Client message: " + msg.toJSON());
        //socket timeout 2 minutes, connect timeout 10 seconds
        final RequestConfig config = RequestConfig.custom()
                .setSocketTimeout(120000)
                .setConnectTimeout(10000)
                .build();
        httppost.setConfig(config);
        try (
            final CloseableHttpResponse response = httpclient.execute(httppost)
        ) {
            final HttpEntity entity = response.getEntity();
            if (log.isDebugEnabled()) log.debug("Response status: " + response.getStatusLine());
            if (entity == null || response.getStatusLine() == null) {
                log.warn("Missing HttpResponse entity");
                throw new KShieldClientException("Missing HttpResponse entity");
            }
            final int httpStatus = response.getStatusLine().getStatusCode();
            //only the status code is checked, the response body is not parsed
            checkClientMessageResponse(entity, httpStatus);
        }
    }

    // A 403 is reported as a bad API key and any other non-200 status as a generic error. A 200
    // with any body counts as success.
    private void checkClientMessageResponse(HttpEntity entity, int httpStatus) throws KShieldClientException {
        if (httpStatus == HttpStatus.SC_FORBIDDEN) {
            throw new KShieldInvalidApiKeyException(apiKey());
        }
        if (httpStatus != HttpStatus.SC_OK) {
            throw new KShieldClientException("Invalid status returned: " + httpStatus);
        }
    }

    // The result is used only in exception messages. It returns what follows a leading "key="
    // prefix, so "key=abc" gives "abc". Any other key, or none, gives an empty string.
    private String apiKey() {
        if (apiKey != null && apiKey.startsWith("key=")) {
            return apiKey.substring(4);
        } else {
            return "";
        }
    }

    private UserInfo createUserInfo(String remoteIP, String usernameAttribute,
                                    HttpEntity entity, int httpStatus) throws KShieldClientException, IOException {
        // The body is decoded before the status is looked at. A 403 whose body is not a JSON
        // object therefore ends in the decoder's exception, not the API key exception. Statuses
        // other than 403 are not checked, and the decoded body alone decides the result.
        final UserInfo userInfo = UserInfoJsonDecoder.decodeFromStream(entity.getContent());
        if (log.isDebugEnabled()) log.debug("KShield response: " + userInfo.getUserID() +
                    ", authType: " + userInfo.getAuthType() + ", ipAddress: " + userInfo.getIpAddress());

        if (httpStatus == HttpStatus.SC_FORBIDDEN) {
            throw new KShieldInvalidApiKeyException(apiKey());
        }
        // This check runs before the IP match. An unauthenticated or disallowed answer returns
        // null and never raises the IP mismatch exception.
        if (userInfo.getUserID() == null || !allowedAuthTypes.contains(userInfo.getAuthType())) {
            return null;
        }
        // The server must echo the exact queried string. A different textual form of the same
        // address also fails here.
        if (!remoteIP.equals(userInfo.getIpAddress())) {
            throw new KShieldInvalidRemoteIpException(remoteIP, userInfo.getIpAddress());
        }
        userInfo.setUsernameAttribute(usernameAttribute); //set the usernameAttribute for username detection
        if (log.isDebugEnabled()) log.debug("Authenticated username: " + userInfo.getUsername());
        return userInfo;
    }

    /**
     * Get UserInfo by IP from KeyShield for given remote IP address.
     *
     * @param url KeyShield SSO Server URL, like: http://keyshield-host:port/keyshield-context
     * @param remoteIP Client IP address that is checked for User identity.
     * @return UserInfo or null in case of problems communicating with KeyShield SSO Server.
     *
     * @deprecated use getUserByIp with custom KShieldClient settings
     *
     * @see #getUserByIP(String, String)
     */
    @Deprecated
    public static UserInfo getUserByIP(String url, String remoteIP, String usernameAttribute) {
        return getUserByIP(url, null, remoteIP, usernameAttribute);
    }

    /**
     * Get UserInfo by IP from KeyShield for given remote IP address.
     *
     * @param url KeyShield SSO Server URL, like: http://keyshield-host:port/keyshield-context
     * @param apiKey String key should be provided as "key=..." parameter to the KeyShield
     *               request URL and is supplied to the method as common String, for example:
     *               <code>getUserByIP(url, "key=YOUR_API_KEY", "203.0.113.10", null)</code>
     * @param remoteIP Client IP address that is checked for User identity.
     * @return UserInfo or null in case of problems communicating with KeyShield SSO Server.
     *
     * @deprecated use getUserByIp with custom KShieldClient settings
     *
     * @see #getUserByIP(String)
     */
    @Deprecated
    public static UserInfo getUserByIP(String url, String apiKey, String remoteIP, String usernameAttribute) {
        // An empty or null IP returns null without building a client or contacting the server.
        if (remoteIP == null || remoteIP.isEmpty()) {
            return null;
        }
        // Each call builds a new client with its own default HTTP client, closed after the lookup.
        try {
            final KShieldClient client;
            // The username attribute is also requested so that it is present in the answer.
            // Otherwise only the GUID attribute is requested.
            if (usernameAttribute != null) {
                client = new KShieldClient(url, apiKey, null, usernameAttribute);
            } else {
                client = new KShieldClient(url, apiKey, null);
            }
            try {
                return client.getUserByIP(remoteIP, usernameAttribute);
            } finally {
                HttpClientUtils.closeQuietly(client.httpclient);
            }
        } catch (KShieldClientException e) {
            log.error("client error", e);
            return null;
        } catch (IllegalArgumentException e) {
            // This is thrown by createURI for a null, empty or malformed URL.
            log.error("Invalid or empty KeyShield SSO Server URL", e);
            return null;
        }
    }

    /**
     * Get username by IP from KeyShield for given remote IP address, read from the {@code cn} attribute.
     *
     * @param url KeyShield SSO Server URL, like: http://keyshield-host:port/keyshield-context
     * @param remoteIP Client IP address that is checked for User identity.
     * @return username String or null in case of problems communicating with KeyShield SSO Server.
     *
     * @deprecated use getUserByIp with custom KShieldClient settings
     *
     * @see #getUserByIP(String)
     */
    @Deprecated
    public static String getUsernameByIP(String url, String remoteIP) {
        return getUsernameByIP(url, remoteIP, "cn"); //cn is the default username attribute here
    }

    /**
     * Get username by IP from KeyShield for given remote IP address.
     *
     * @param url KeyShield SSO Server URL, like: http://keyshield-host:port/keyshield-context
     * @param remoteIP Client IP address that is checked for User identity.
     * @param usernameAttribute usernameAttribute to return.
     *
     * @see #getUserByIP(String, String)
     */
    @Deprecated
    public static String getUsernameByIP(String url, String remoteIP, String usernameAttribute) {
        // This goes through the key-less lookup, so no API key is sent.
        final UserInfo userInfo = getUserByIP(url, remoteIP, usernameAttribute);
        if (userInfo != null) {
            return userInfo.getUsername();
        } else {
            return null;
        }
    }

    /**
     * @see #setAllowedAuthTypes(EnumSet)
     */
    private EnumSet<UserInfo.AuthType> allowedAuthTypes = UserInfo.DEFAULT_ALLOWED_AUTH_TYPES;

    /**
     * Returns the set of allowed authentication types. See {@link #setAllowedAuthTypes(EnumSet)}
     * for further details.
     *
     * @return allowed authentication types.
     *
     * @see #setAllowedAuthTypes(EnumSet)
     */
    public EnumSet<UserInfo.AuthType> getAllowedAuthTypes() {
        // This returns the stored set itself. Before any set is given, that is the shared
        // UserInfo.DEFAULT_ALLOWED_AUTH_TYPES, so changing the returned set in place changes the
        // default for every client.
        return allowedAuthTypes;
    }

    /**
     * Sets the set of allowed authentication types. Users authenticated by a type
     * not in this set are treated as not authenticated.
     * <p>
     * By default all types except {@link UserInfo.AuthType#UID} and
     * {@link UserInfo.AuthType#NOT_AUTHENTICATED} are allowed.
     *
     * @param allowAuthTypes
     *          allowed authentication type, or {@code null} to reset the set to default.
     *
     * @see UserInfo#DEFAULT_ALLOWED_AUTH_TYPES
     */
    public void setAllowedAuthTypes(EnumSet<UserInfo.AuthType> allowAuthTypes) {
        if (allowAuthTypes != null) {
            // The set is stored as given, not copied, so later changes the caller makes to it
            // apply from the next lookup.
            this.allowedAuthTypes = allowAuthTypes;
        } else {
            this.allowedAuthTypes = UserInfo.DEFAULT_ALLOWED_AUTH_TYPES;
        }
    }

    private static URI createURI(String url) {
        // The IllegalArgumentException thrown here or by URI.create is what the deprecated static
        // methods catch in order to return null.
        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("Missing or empty url parameter");
        }
        return URI.create(url);
    }

    private static String createAttrs(String[] attrs) {
        // The capacity is only an initial guess of about ten characters per name.
        final StringBuilder buf = new StringBuilder(attrs != null ? (attrs.length + 1) * 10 : 30);
        // The GUID always comes first, and any repeat of it in any letter case is dropped. Other
        // duplicates are kept. For example, {"cn", "X-GUID", "mail"} gives "x-guid,cn,mail".
        buf.append(UserInfo.GUID_ATTRIBUTE);
        if (attrs != null && attrs.length > 0) {
            for (String attr : attrs) {
                if (!UserInfo.GUID_ATTRIBUTE.equalsIgnoreCase(attr)) {
                    buf.append(',').append(attr);
                }
            }
        }
        return buf.toString();
    }

    private static final Log log = LogFactory.getLog(KShieldClient.class);
}
