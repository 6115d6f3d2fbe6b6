package cz.drabevex.kshield.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.NullNode;

/**
 * Small JSON reader for the KeyShield SSO Server answers (the parsing itself is Jackson's).
 */
final class JSONUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    /**
     * Parses a JSON text. An empty text gives {@code null}.
     *
     * @throws KShieldParserException when the text is not valid JSON
     */
    static JSONValue parse(String s) throws KShieldParserException {
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        try {
            return wrap(MAPPER.readTree(s));
        } catch (IOException e) {
            throw new KShieldParserException("Invalid JSON: " + e.getMessage());
        }
    }

    private static JSONValue wrap(JsonNode node) {
        if (node.isObject()) {
            return new JSONHash(node);
        }
        return node.isArray() ? new JSONArray(node) : new JSONValue(node);
    }

    /**
     * A JSON value: string, number, boolean or null; objects and arrays are the subclasses.
     */
    static class JSONValue {

        final JsonNode node;

        JSONValue(JsonNode node) {
            this.node = node;
        }

        boolean isNull() {
            return node.isNull();
        }

        boolean isHash() {
            return false;
        }

        boolean isArray() {
            return false;
        }

        JSONHash asHash() throws KShieldParserException {
            throw new KShieldParserException("JSON object expected");
        }

        JSONArray asArray() {
            throw new IllegalStateException("JSON array expected");
        }

        /**
         * The text of a string, number or boolean, or {@code null} for JSON null.
         */
        String asString() {
            if (!node.isValueNode()) {
                throw new IllegalStateException("JSON string expected");
            }
            return node.isNull() ? null : node.asText();
        }

        /**
         * true for JSON true or the string "true", otherwise false.
         */
        boolean asBoolean() {
            return node.isBoolean() ? node.booleanValue() : Boolean.parseBoolean(node.asText());
        }
    }

    /**
     * A JSON object.
     */
    static final class JSONHash extends JSONValue {

        JSONHash(JsonNode node) {
            super(node);
        }

        @Override
        boolean isHash() {
            return true;
        }

        @Override
        JSONHash asHash() {
            return this;
        }

        /**
         * The value of the key; a missing key gives JSON null, never a Java null.
         */
        JSONValue get(String key) {
            return wrap(node.has(key) ? node.get(key) : NullNode.getInstance());
        }

        Map<String, JSONValue> hash() {
            final Map<String, JSONValue> hash = new LinkedHashMap<>();
            for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
                final Map.Entry<String, JsonNode> field = it.next();
                hash.put(field.getKey(), wrap(field.getValue()));
            }
            return hash;
        }
    }

    /**
     * A JSON array.
     */
    static final class JSONArray extends JSONValue {

        JSONArray(JsonNode node) {
            super(node);
        }

        @Override
        boolean isArray() {
            return true;
        }

        @Override
        JSONArray asArray() {
            return this;
        }

        int size() {
            return node.size();
        }

        List<JSONValue> values() {
            final List<JSONValue> values = new ArrayList<>();
            for (JsonNode value : node) {
                values.add(wrap(value));
            }
            return values;
        }
    }
}
