/*
 * Keeps ten text slots for a terminal display, plus clear and logout flags that callers set and
 * read. Slots are filled by setEXPosition or setEXPositionBig, which put a marker derived from the
 * slot index in front of the text. getFinalizedEXPosition reads a slot back as Windows-1250 bytes
 * ending in 0x04, so a slot must hold text before it is finalized.
 */
package galrirex.termutils;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

import galrirex.util.StringConvertor;

public class Display {

    private int displaySize = 10;
    private boolean clear;
    private boolean logout;
    /**
     * Sized once from displaySize, so valid indexes are 0 to 9; any other index throws
     * ArrayIndexOutOfBoundsException in the methods that take one.
     */
    private String[] displayValues = new String[displaySize];

    public Display() {
    }

    public void nullDisplayPosition(int i) {
        this.displayValues[i] = null;
    }

    public void nullDisplay() {
        for (int i = 0; i < this.displayValues.length; i++) {
            nullDisplayPosition(i);
        }
    }

    public void setLogout(boolean lgo) {
        this.logout = lgo;
    }

    public boolean getLogout() {
        return this.logout;
    }

    public void setClear(boolean clr) {
        this.clear = clr;
    }

    public boolean getClear() {
        return this.clear;
    }

    public String getEXPosition(int x) {
        return displayValues[x];
    }

    public void setEXPosition(String Ex, int x) {
        setEXPosition(Ex, x, false);
    }

    /**
     * With oneByOne false the decimal index goes in front, so "ABC" at slot 3 becomes "3ABC";
     * otherwise the single character chosen by the switch goes in front.
     */
    public void setEXPosition(String Ex, int x, boolean oneByOne) {
        if (!oneByOne) {
            this.displayValues[x] = x + Ex;
        } else {
            char position;
            // Slots 1 to 8 get consecutive codes 65 to 72; slots 0 and 9 fall to the default 51.
            switch (x) { // conver to ascii
                case 1:
                    position = (char) 65;
                    break;
                case 2:
                    position = (char) 66;
                    break;
                case 3:
                    position = (char) 67;
                    break;
                case 4:
                    position = (char) 68;
                    break;
                case 5:
                    position = (char) 69;
                    break;
                case 6:
                    position = (char) 70;
                    break;
                case 7:
                    position = (char) 71;
                    break;
                case 8:
                    position = (char) 72;
                    break;
                default:
                    position = (char) 51;
                    break;
            }
            this.displayValues[x] = position + Ex;
        }
    }

    public void setEXPositionBig(String Ex, int x) {
        char position;
        // Only slots 1 to 4 get their own codes, 59 to 62; every other slot takes 51, and the
        // result is stored in slot x.
        switch (x) { // conver to ascii
            case 1:
                position = (char) 59;
                break;
            case 2:
                position = (char) 60;
                break;
            case 3:
                position = (char) 61;
                break;
            case 4:
                position = (char) 62;
                break;
            default:
                position = (char) 51;
                break;
        }

        this.displayValues[x] = position + Ex;
    }

    /**
     * An unsupported charset is logged and gives null, so callers must handle a null array; with
     * localChars true a nulled slot throws NullPointerException.
     */
    public byte[] getFinalizedEXPosition(int x, boolean localChars) {

        try {
            if (localChars) {
                return finalizeByteArray(displayValues[x].getBytes("Windows-1250"));
            } else {
                return finalizeByteArray(StringConvertor.internationalToEnglish(displayValues[x]).getBytes("Windows-1250"));
            }
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(Display.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * Copies b into an array one byte longer and sets the last byte to 0x04, so 3 input bytes give
     * 4 output bytes; b itself is left as it was.
     */
    public static byte[] finalizeByteArray(byte b[]) {
        byte b1[] = {0x04};

        byte b2[] = new byte[b.length + 1];
        try {
            System.arraycopy(b, 0, b2, 0, b.length);
            System.arraycopy(b1, 0, b2, b.length, b1.length);
            return b2;
        } finally {
            b = null;
            b2 = null;
        }
    }

    /**
     * Returns 9, the last valid slot index, not the slot count.
     */
    public int getDisplaySize() {
        return this.displaySize - 1;
    }
}
