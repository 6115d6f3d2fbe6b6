/*
 * Holds one statement parameter as text plus a type label and parses the text only when a typed
 * getter is called. The label is just returned by getDataType, so the caller must pick the getter
 * that matches it.
 */
package galrirex.database;

/**
 * Parametr pro DBManager.doPreparedStatement: hodnota jako text a nazev typu ("int", "string"...),
 * podle ktereho se hodnota prevede a navaze. Jmeno jen popisuje parametr u volajiciho.
 */
public class SQLParam {

    private final String value;
    private final String dataType;

    public SQLParam(String name, String value, String dataType) {
        this.value = value;
        this.dataType = dataType;
    }

    public String getDataType() {
        return dataType;
    }

    public boolean getBooleanValue() {
        // Returns true only for "true" in any letter case; any other text, including null, gives
        // false.
        return Boolean.parseBoolean(value);
    }

    /**
     * The numeric getters throw NumberFormatException for text that does not parse or is out of
     * range, for example "200" as a byte.
     */
    public byte getByteValue() {
        return Byte.parseByte(value);
    }

    public String getStringValue() {
        return value;
    }

    public short getShortValue() {
        return Short.parseShort(value);
    }

    public int getIntValue() {
        return Integer.parseInt(value);
    }

    public long getLongValue() {
        return Long.parseLong(value);
    }

    public float getFloatValue() {
        return Float.parseFloat(value);
    }

    public double getDoubleValue() {
        return Double.parseDouble(value);
    }
}
