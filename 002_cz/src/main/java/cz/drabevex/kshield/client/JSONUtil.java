package cz.drabevex.kshield.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Small JSON reader for the KeyShield SSO Server answers.
 */
final class JSONUtil {

    /**
     * Parses a JSON text. An empty text gives {@code null}.
     *
     * @throws KShieldParserException when the text is not valid JSON
     */
    static JSONValue parse(String s) throws KShieldParserException {
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        final Parser parser = new Parser(s);
        final JSONValue value = parser.value();
        parser.skipWhitespace();
        if (parser.pos < s.length()) {
            throw parser.error();
        }
        return value;
    }

    /**
     * A JSON value: string, number, boolean or null; objects and arrays are the subclasses.
     */
    static class JSONValue {

        static final JSONValue NULL = new JSONValue(null);

        /** String, Boolean, the number's text, or null for JSON null and for objects and arrays. */
        private final Object value;

        JSONValue(Object value) {
            this.value = value;
        }

        boolean isNull() {
            return this == NULL;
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
            if (value == null && !isNull()) {
                throw new IllegalStateException("JSON string expected");
            }
            return value == null ? null : value.toString();
        }

        /**
         * true for JSON true or the string "true", otherwise false.
         */
        boolean asBoolean() {
            return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
        }
    }

    /**
     * A JSON object.
     */
    static final class JSONHash extends JSONValue {

        private final Map<String, JSONValue> hash = new LinkedHashMap<>();

        JSONHash() {
            super(null);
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
            final JSONValue value = hash.get(key);
            return value != null ? value : NULL;
        }

        Map<String, JSONValue> hash() {
            return Collections.unmodifiableMap(hash);
        }
    }

    /**
     * A JSON array.
     */
    static final class JSONArray extends JSONValue {

        private final List<JSONValue> values = new ArrayList<>();

        JSONArray() {
            super(null);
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
            return values.size();
        }

        List<JSONValue> values() {
            return Collections.unmodifiableList(values);
        }
    }

    private static final class Parser {

        private final String s;
        private int pos;

        Parser(String s) {
            this.s = s;
        }

        JSONValue value() throws KShieldParserException {
            skipWhitespace();
            if (pos >= s.length()) {
                throw error();
            }
            final char c = s.charAt(pos);
            switch (c) {
                case '{':
                    return hash();
                case '[':
                    return array();
                case '"':
                    return new JSONValue(string());
                case 't':
                    literal("true");
                    return new JSONValue(Boolean.TRUE);
                case 'f':
                    literal("false");
                    return new JSONValue(Boolean.FALSE);
                case 'n':
                    literal("null");
                    return JSONValue.NULL;
                default:
                    if (c == '-' || (c >= '0' && c <= '9')) {
                        return new JSONValue(number());
                    }
                    throw error();
            }
        }

        private JSONHash hash() throws KShieldParserException {
            final JSONHash result = new JSONHash();
            pos++;
            skipWhitespace();
            if (peek() == '}') {
                pos++;
                return result;
            }
            while (true) {
                skipWhitespace();
                if (peek() != '"') {
                    throw error();
                }
                final String key = string();
                skipWhitespace();
                expect(':');
                result.hash.put(key, value());
                skipWhitespace();
                if (peek() == ',') {
                    pos++;
                } else {
                    expect('}');
                    return result;
                }
            }
        }

        private JSONArray array() throws KShieldParserException {
            final JSONArray result = new JSONArray();
            pos++;
            skipWhitespace();
            if (peek() == ']') {
                pos++;
                return result;
            }
            while (true) {
                result.values.add(value());
                skipWhitespace();
                if (peek() == ',') {
                    pos++;
                } else {
                    expect(']');
                    return result;
                }
            }
        }

        private String string() throws KShieldParserException {
            final StringBuilder sb = new StringBuilder();
            pos++;
            while (pos < s.length()) {
                final char c = s.charAt(pos++);
                if (c == '"') {
                    return sb.toString();
                } else if (c == '\\') {
                    if (pos >= s.length()) {
                        break;
                    }
                    final char e = s.charAt(pos++);
                    switch (e) {
                        case '"':
                        case '\\':
                        case '/':
                            sb.append(e);
                            break;
                        case 'b':
                            sb.append('\b');
                            break;
                        case 'f':
                            sb.append('\f');
                            break;
                        case 'n':
                            sb.append('\n');
                            break;
                        case 'r':
                            sb.append('\r');
                            break;
                        case 't':
                            sb.append('\t');
                            break;
                        case 'u':
                            if (pos + 4 > s.length()) {
                                throw error();
                            }
                            try {
                                sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                            } catch (NumberFormatException ex) {
                                throw error();
                            }
                            pos += 4;
                            break;
                        default:
                            throw error();
                    }
                } else if (c < 0x20) {
                    throw error();
                } else {
                    sb.append(c);
                }
            }
            throw error();
        }

        private String number() throws KShieldParserException {
            final int start = pos;
            if (peek() == '-') {
                pos++;
            }
            if (digits() == 0) {
                throw error();
            }
            if (peek() == '.') {
                pos++;
                if (digits() == 0) {
                    throw error();
                }
            }
            if (peek() == 'e' || peek() == 'E') {
                pos++;
                if (peek() == '+' || peek() == '-') {
                    pos++;
                }
                if (digits() == 0) {
                    throw error();
                }
            }
            return s.substring(start, pos);
        }

        private int digits() {
            final int start = pos;
            while (pos < s.length() && s.charAt(pos) >= '0' && s.charAt(pos) <= '9') {
                pos++;
            }
            return pos - start;
        }

        private void literal(String word) throws KShieldParserException {
            if (!s.startsWith(word, pos)) {
                throw error();
            }
            pos += word.length();
        }

        private void expect(char c) throws KShieldParserException {
            if (peek() != c) {
                throw error();
            }
            pos++;
        }

        private char peek() {
            return pos < s.length() ? s.charAt(pos) : 0;
        }

        void skipWhitespace() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        KShieldParserException error() {
            return new KShieldParserException("Invalid JSON at position " + pos);
        }
    }

    private JSONUtil() {
    }
}
