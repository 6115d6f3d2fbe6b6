/*
 * Checksum helpers for terminal frames held as hex strings: getIntegerCrcCode computes the CRC,
 * getByteCrcCode narrows it to a frame byte, and isCorrect checks a received frame.
 */
package galrirex.util;

/**
 * Kontrolni soucet ramce: CRC-8 Dallas/Maxim (reflektovany polynom 0x8C, pocatecni hodnota 0)
 * pres bajty ramce zapsane hexadecimalne, dva znaky na bajt.
 */
public class CrcUtils {

    /**
     * Spocita CRC-8 pres bajty zadane jako hex retezec, napr. "0a1b".
     */
    public static int getIntegerCrcCode(String hex) {
        int crc = 0;
        // Reads two characters at a time; an odd trailing character is ignored. Example: "01"
        // yields 0x5E.
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            crc ^= Integer.parseInt(hex.substring(i, i + 2), 16);
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
            }
        }
        return crc;
    }

    public static byte getByteCrcCode(int crc) {
        return (byte) crc;
    }

    /**
     * Overi cely prijaty ramec vcetne posledniho bajtu CRC. Kod se pocita stejne jako v Order: pres
     * ramec, jehoz posledni bajt je jeste 0.
     */
    public static boolean isCorrect(String hex) {
        // Needs at least two characters. The test builds its resent frame the same way, zeroing
        // the last byte before computing the checksum.
        int received = Integer.parseInt(hex.substring(hex.length() - 2), 16);
        return getIntegerCrcCode(hex.substring(0, hex.length() - 2) + "00") == received;
    }
}
