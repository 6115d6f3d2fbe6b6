/*
 * Static lookups turn a weekday number or a meal variant number into a fixed display string, with
 * a fallback string for values outside each range.
 */
package galrirex.termutils;

public class TerminalData {

  /**
   * Days run 1 to 7; 0, 8 or any other value returns "Chyba".
   */
  public static String getWeekDayName(int day) {
    switch (day) {
      case 1:
        return "Pondeli";
      case 2:
        return "Utery";
      case 3:
        return "Streda";
      case 4:
        return "Ctvrtek";
      case 5:
        return "Patek";
      case 6:
        return "Sobota";
      case 7:
        return "Nedele";
      default:
        return "Chyba";
    }

  }

  public final static int SPEC_VIKENDARI = 10;

  /**
   * Variant 0 gives a prompt string, 1 to 3 give names, and any other value gives "Spatne
   * tlacitko".
   */
  public static String getVariantName(int variant) {
    switch (variant) {
      case 0:
        return "Zvolte variantu";

      case 1:
        return "Snidane";

      case 2:
        return "Obed";

      case 3:
        return "Vecere";
      default:
        return "Spatne tlacitko";

    }
  }
}
