/*
 * Checks that UserInfoJsonDecoder maps a userByIP JSON answer onto UserInfo, covering plain
 * fields, nested client info, the attribute map and the auth type code. It also checks that the
 * result survives Java serialization and that truncated JSON raises KShieldParserException.
 */
package cz.drabevex.kshield.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * Reading the KeyShield SSO Server answer to userByIP.
 */
public class UserInfoJsonDecoderTest {

    @Test
    public void readsAnswer() throws Exception {
        UserInfo info = UserInfoJsonDecoder.decode("{\"screenName\":\"novak\",\"fdn\":\"cn=novak,o=zw\","
                + "\"ipAddress\":\"127.0.0.1\",\"manual\":false,\"connectorID\":\"c1\",\"client\":\"win\","
                + "\"hwTokenPresent\":true,\"authMethod\":\"password\",\"authType\":\"L\","
                + "\"clientInfo\":{\"clientVersion\":\"2.1\",\"clientOS\":\"Windows\",\"clientHostname\":\"pc-\\u0161kola\"},"
                + "\"attributes\":{\"Mail\":[\"jan@zw.cz\",\"j.novak@zw.cz\"],\"cn\":\"novak\",\"guid\":null}}");

        // getUserID comes from the fdn field, not from screenName.
        assertEquals("cn=novak,o=zw", info.getUserID());
        assertEquals("127.0.0.1", info.getIpAddress());
        assertTrue(info.isHwTokenPresent());
        assertFalse(info.isManual());
        // The one-letter code L maps to the LDAP constant, just as M maps to MANUAL below.
        assertEquals(UserInfo.AuthType.LDAP, info.getAuthType());
        // The JSON unicode escape in the host name must arrive decoded.
        assertEquals("pc-škola", info.getClientInfo().getClientHostname());
        assertNull(info.getClientInfo().getClientOSVersion());
        // Attribute names are looked up in lower case, so Mail is read as mail, and an array keeps
        // its order.
        assertEquals(Arrays.asList("jan@zw.cz", "j.novak@zw.cz"), info.getAttributes().get("mail"));
        // A JSON null attribute becomes an empty list, not null.
        assertEquals(Collections.emptyList(), info.getAttributes().get("guid"));
        // cn and screenName hold the same value here, so this step shows only that a chosen
        // attribute resolves to a name.
        info.setUsernameAttribute("cn");
        assertEquals("novak", info.getUsername());
    }

    /** connectorID and clientInfo are optional: a missing field reads as null. */
    @Test
    public void missingOptionalField() throws Exception {
        UserInfo info = UserInfoJsonDecoder.decode("{\"screenName\":\"novak\",\"fdn\":\"cn=novak\",\"ipAddress\":\"127.0.0.5\","
                + "\"manual\":true,\"authType\":\"M\",\"attributes\":{}}");

        assertEquals("novak", info.getUsername());
        assertNull(info.getConnectorID());
        // clientInfo is absent, yet getClientInfo is not null; only its fields are null.
        assertNull(info.getClientInfo().getClientOS());
        assertTrue(info.isManual());
        assertEquals(UserInfo.AuthType.MANUAL, info.getAuthType());
    }

    /** A decoded answer survives serialization (a web session holding it), client info included. */
    @Test
    public void serializable() throws Exception {
        UserInfo info = UserInfoJsonDecoder.decode("{\"screenName\":\"novak\",\"fdn\":\"cn=novak\",\"ipAddress\":\"127.0.0.5\","
                + "\"manual\":false,\"authType\":\"L\",\"clientInfo\":{\"clientOS\":\"Windows\"},\"attributes\":{\"cn\":\"novak\"}}");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(info);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            UserInfo copy = (UserInfo) in.readObject();
            assertEquals("Windows", copy.getClientInfo().getClientOS());
            // A single string attribute is stored as a one-element list, and that list survives
            // the round trip.
            assertEquals(Collections.singletonList("novak"), copy.getAttributes().get("cn"));
        }
    }

    @Test(expected = KShieldParserException.class)
    public void refusesBrokenAnswer() throws Exception {
        // JSON cut off after the first field must fail with the parser exception instead of
        // returning a partial UserInfo.
        UserInfoJsonDecoder.decode("{\"screenName\":\"novak\",");
    }
}
