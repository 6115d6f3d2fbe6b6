package galrirex.util;

/**
 * Tato třída obsahuje statické metody pro převod a formátování řetězců.
 *
 */
public class StringConvertor {
    private static char[] hexChar = {'0', '1', '2', '3', '4', '5',
        '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    // jak vypadá vstupní a výstupní tabulka
    private static final String tab00c0
            = "AAAAAAACEEEEIIIIDNOOOOO\u00d7\u00d8UUUUYI\u00dfaaaaaaaceeeeiiii\u00f0nooooo\u00f7\u00f8uuuuy\u00fey"
            + "AaAaAaCcCcCcCcDdDdEeEeEeEeEeGgGgGgGgHhHhIiIiIiIiIiJjJjKkkLlLlLlLlLl"
            + "NnNnNnnNnOoOoOoOoRrRrRrSsSsSsSsTtTtTtUuUuUuUuUuUuWwYyYZzZzZzF";

    /**
     * The result is always twice as long as the input, and an empty array gives an empty string.
     */
    public static String hexToString(byte[] bytes) {
        StringBuffer sb = new StringBuffer(bytes.length * 2);

        try {
            for (int i = 0; i < bytes.length; i++) {
                // Masking before the shift stops a negative byte from sign-extending. For example,
                // byte 0xAB (-85) gives "a" and then "b".
                sb.append(hexChar[(bytes[i] & 0xf0) >>> 4]);
                sb.append(hexChar[bytes[i] & 0x0f]);
            }

            return sb.toString();

        } finally {
            sb = null;
            bytes = null;
        }
    }

    public static byte[] stringToHex(String base) {
        //lengts je o polovinu menší než base.length
        byte[] result = new byte[base.length() / 2];
        int value;
        for (int i = 0; i < base.length() / 2; i++) {
            // The text is read in pairs, so a trailing odd character is ignored. A pair that is
            // not hex throws NumberFormatException.
            value = Integer.parseInt(base.substring(i * 2, i * 2 + 2), 16);

            // Values 128 to 255 do not fit a signed byte, so they are stored as value - 256. For
            // example, "ff" becomes -1, which has the same bit pattern that hexToString turns back
            // into "ff".
            if (value < 128) {
                result[i] = Byte.decode(String.valueOf(value));
            } else {
                //TODO - ani nevím jestli to tak má být
                result[i] = Byte.decode(String.valueOf(value - 256));
                System.out.println("POZOR!!! Nemohli jsme převést '" + value + "' na jeden byte");
            }
        }
        return result;
    }


    /**
     * tato metoda naformátuje zadaný string na délku - max. 4 znaky - doplnění nulami nebo seřezání...
     * @param addableString - string vstupní, který chceme sečíst, dát na míru pro zobrazení.
     */
    public static String addZerosToFourChars(String addableString) {
        return addZeros(addableString, 4);
    }

    /**
     * tato metoda naformátuje zadaný string na délku zadanou číslem - doplnění nulami,
     * delší string je nahrazen devítkami...
     * @param addableString - string vstupní, který chceme sečíst, dát na míru pro zobrazení.
     * @param length - délka strigu, na kterou chceme dosáhnout...
     */
    public static String addZeros(String addableString, int length) {
        try {
            // Input longer than length is replaced by that many nines, so ("123456", 4) gives
            // "9999". Shorter input is left-padded with zeros, so ("12", 4) gives "0012". A null
            // input throws NullPointerException.
            if (addableString.length() > length) {
                addableString = "";
                for (int i = 0; i < length; i++) {
                    addableString = "9" + addableString;
                }
            }
            for (int i = addableString.length(); i < length; i++) {
                addableString = "0" + addableString;
            }

        } catch (Throwable e) {
            addableString = null;
            throw e;
        }
        return addableString;
    }


    /**
     * tato metoda naformátuje zadaný string na délku 5 znaků.
     * @param addableString - string vstupní, který chceme sečíst, dát na míru pro zobrazení.
     */
    public static String addKredit(String addableString) {
        try {
            // The first five characters are kept, then the text is left-padded with spaces, so
            // "12" becomes "   12".
            if (addableString.length() > 5) {
                addableString = addableString.substring(0, 5);
            }
            for (int i = addableString.length(); i < 5; i++) {
                addableString = " " + addableString;
            }


        } catch (Throwable e) {
            addableString = null;
            throw e;
        }
        return addableString;
    }

    /**
     * Tato metoda doplní zadaný string z obou stran nulami na délku 2.
     */
    public static String addZerosTo2(String addableString) {
        return addSpecifiedChars(addableString, 2, "0");
    }

    /**
     * Tato metoda doplní zadaný string z obou stran mezerami na délku 14.
     */
    public static String addWhiteSpacesTo14(String addableString) {
        return addSpecifiedChars(addableString, 14, " ");
    }

    /**
     * Tato metoda doplní zadaný string z obou stran mezerami na délku 16.
     */
    public static String addWhiteSpacesTo16(String addableString) {
        return addSpecifiedChars(addableString, 16, " ");
    }

    /**
     * Tato metoda doplní zadaný string střídavě zleva a zprava konkrétními znaky (vycentruje ho).
     * Delší string zkrátí a ukončí tečkou.
     *
     * @param hlasenaDelka - na jakou délku má být text naformátován
     */
    public static String addSpecifiedChars(String addableString, int hlasenaDelka, String addedString) {
        // Null is treated as empty, so the result is hlasenaDelka pad characters.
        if (addableString == null) {
            addableString = "";
        }

        // Truncated text keeps hlasenaDelka - 1 characters plus a dot. For example, ("abcdef", 4)
        // gives "abc.".
        if (addableString.length() > hlasenaDelka) {
            addableString = addableString.substring(0, hlasenaDelka - 1) + ".";
        }
        // Padding alternates left then right, starting on the left, so an odd gap puts the extra
        // character on the left: ("ab", 5, "0") gives "00ab0". The counter i adds one per pad, so
        // addedString is expected to be a single character.
        int i = addableString.length();
        while (i < hlasenaDelka) {
            i++;
            addableString = addedString + addableString;
            if (addableString.length() < hlasenaDelka) {
                addableString = addableString + addedString;
                i++;
            }
        }

        return addableString;
    }

    /**
     * tato metoda naformátuje zadaný string na zadanou délku - mezery..
     * POZN.: max délka je nastavena = zadané přes parametr.
     */
    public static String addWSToLeft(String addableString, int max) {
        // Truncation keeps the leftmost max characters. Padding goes on the left, so the text ends
        // up right-aligned.
        if (addableString.length() > max) {
            addableString = addableString.substring(0, max);
        }
        for (int i = addableString.length(); i < max; i++) {
            addableString = " " + addableString;
        }

        return addableString;
    }

    /**
     * Metoda, která převede jakýkoliv vstupní String na jeho anglický ekvivaletn,
     * aby nedocházelo při tisku k problémům s některými znaky..
     */
    public static String internationalToEnglish(String source) {
        //buffer pro výstup  
        char[] vysl = new char[source.length()];
        //proměný pro zpracování stringu
        String vysledek;
        //proměný pro zpracování jednoho charu
        char one;

        for (int i = 0; i < source.length(); i++) {
            one = source.charAt(i);
            // Only characters from U+00C0 to U+017F are looked up, and the table index is the
            // character minus 0x00C0. The table therefore needs one entry for every character in
            // that range. All other characters pass through, and the output is as long as the
            // input.
            if ((one >= 0x00c0) & (one <= 0x017f)) {
                //character mapping, index and lookup in string above
                one = tab00c0.charAt(one - 0x00c0);
            }
            vysl[i] = one;
        }


        vysledek = new String(vysl);
        return vysledek;
    }

    public static String latin1ToUTF(String source) {
        String vysledek;
        // A null source makes source.length() throw, and the catch turns that into an empty
        // string.
        try {
            //proměný pro zpracování jednoho charu
            char one;
            //buffer pro výstup  
            char[] vysl = new char[source.length()];

            for (int i = 0; i < source.length(); i++) {
                one = source.charAt(i);
                // Only these four code points are replaced. Every other character is copied
                // unchanged.
                switch (one) {
                    case 232:
                        one = "č".charAt(0);
                        break;
                    case 236:
                        one = "ě".charAt(0);
                        break;
                    case 242:
                        one = "ň".charAt(0);
                        break;
                    case 248:
                        one = "ř".charAt(0);
                        break;
                }
                vysl[i] = one;
            }

            vysledek = new String(vysl);

        } catch (NullPointerException ex) {
            vysledek = "";
        } finally {
            source = null;
        }
        return vysledek;
    }
}
