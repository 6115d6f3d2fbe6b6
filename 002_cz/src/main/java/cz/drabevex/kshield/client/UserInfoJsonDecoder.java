/*
 * Turns the KeyShield server's JSON reply into a UserInfo. decodeFromStream reads the whole
 * response body as UTF-8 text and passes it to decode. decode requires a top-level JSON object,
 * copies fixed fields into the UserInfo setters, fills the nested ClientInfo only when
 * "clientInfo" is an object, and builds the attribute map through toAttributes and
 * stringListValue.
 */
package cz.drabevex.kshield.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("WeakerAccess")
final class UserInfoJsonDecoder {

    /**
     * Parses the JSON sent by the KeyShield server into a UserInfo object.
     * @param s JSON string to parse
     * @return UserInfo object with the values from the JSON
     */
    static UserInfo decode(String s) throws KShieldParserException {
        try {
            JSONUtil.JSONValue input = JSONUtil.parse(s);

            // A null parse result or a top-level array or scalar is rejected here, so every field
            // lookup below works on an object.
            if ((input == null) || (!input.isHash()))
            {
                log.error("Unexpected JSON response received: "+s);
                throw new KShieldParserException("Unexpected JSON response received");
            }

            final UserInfo userInfo = new UserInfo();

            JSONUtil.JSONHash userInfoHash = input.asHash();

            userInfo.setScreenName(userInfoHash.get("screenName").asString());
            userInfo.setUserID(userInfoHash.get("fdn").asString());
            userInfo.setIpAddress(userInfoHash.get("ipAddress").asString());
            userInfo.setManual(userInfoHash.get("manual").asBoolean());
            userInfo.setConnectorID(userInfoHash.get("connectorID").asString());
            userInfo.setClient(userInfoHash.get("client").asString());
            userInfo.setHwTokenPresent(userInfoHash.get("hwTokenPresent").asBoolean());
            userInfo.setAuthMethod(userInfoHash.get("authMethod").asString());
            // fromCode turns any code with no matching constant, including a null code, into
            // NOT_AUTHENTICATED, which KShieldClient's default allowed set treats as not
            // authenticated.
            userInfo.setAuthType(UserInfo.AuthType.fromCode(userInfoHash.get("authType").asString()));

            // ClientInfo is created together with UserInfo and is never null, so a missing or
            // non-object clientInfo leaves its fields null instead of replacing it.
            if (userInfoHash.get("clientInfo").isHash()) {
                final UserInfo.ClientInfo clientInfo = userInfo.getClientInfo();

                JSONUtil.JSONHash clientInfoHash = userInfoHash.get("clientInfo").asHash();

                clientInfo.setClientVersion(clientInfoHash.get("clientVersion").asString());
                clientInfo.setClientOS(clientInfoHash.get("clientOS").asString());
                clientInfo.setClientOSVersion(clientInfoHash.get("clientOSVersion").asString());
                clientInfo.setClientHostname(clientInfoHash.get("clientHostname").asString());
                clientInfo.setStationKey(clientInfoHash.get("stationKey").asString());
            }

            // Attribute names are lowercased in toAttributes, which is what lets UserInfo find
            // attributes case-insensitively by lowercasing the name it is asked for.
            userInfo.setAttributes(toAttributes(input.asHash().get("attributes").asHash()));

            return userInfo;
            
        } catch (KShieldParserException ex) {
            // Logs the raw body for diagnosis, then rethrows the same exception unchanged.
            log.error("Invalid JSON received: "+s);
            throw ex;
        }
    }
    
    static UserInfo decodeFromStream(InputStream content) throws IOException, KShieldParserException {
        final InputStreamReader reader = new InputStreamReader(content, "UTF-8");
        final StringBuilder sb = new StringBuilder(600);
        char[] buffer = new char[200];
        int read = 0;
        // Reads up to 200 characters at a time until end of stream; only the count actually read
        // is appended, so a short final read adds no leftover buffer characters.
        while (read != -1) {
            read = reader.read(buffer);
            if (read != -1) {
                sb.append(buffer, 0, read);
            }
        }

        return decode(sb.toString());
    }

    private static Map<String, List<String>> toAttributes(JSONUtil.JSONHash hash) {
        Map<String, List<String>> result = new HashMap<>();

        for (Map.Entry<String, JSONUtil.JSONValue> entry : hash.hash().entrySet()) {
            result.put(entry.getKey().toLowerCase(), stringListValue(entry.getValue()));
        }

        // The map is unmodifiable, so callers of UserInfo.getAttributes cannot change it.
        return Collections.unmodifiableMap(result);
    }

    private static List<String> stringListValue(JSONUtil.JSONValue value) {
        final List<String> result;

        // JSON null gives an empty list, an array gives each element as a string, and any other
        // value gives a one-element list; for example "mail":"a@b" becomes ["a@b"] and
        // "c":["CZ","SK"] stays ["CZ","SK"].
        if (value.isNull()) {
            result = Collections.emptyList();
        } else if (value.isArray()) {
            List<String> strings = new ArrayList<>(value.asArray().size());
            for (JSONUtil.JSONValue val : value.asArray().values()) {
                strings.add(val.asString());
            }
            result = Collections.unmodifiableList(strings);
        } else {
            result = Collections.singletonList(value.asString());
        }
        return result;
    }

    private UserInfoJsonDecoder() {
        // Throwing here blocks instantiation, including through reflection.
        throw new AssertionError("Forbidden use of contructor!");
    }

    private static final Log log = LogFactory.getLog(UserInfoJsonDecoder.class);
}
