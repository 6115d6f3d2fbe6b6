/*
 * Ordering terminal that adds printing around the inherited order handling, with terminalType
 * always set to 7. doAction clears print, runs the parent, and prints the display text with
 * datumObjednavky only if the parent set print. A chip with a known user takes the special path
 * instead, which shows getSummedOrders and prints it. printReceipt writes each copy straight to
 * printerDevice as a file.
 */
package galrirex.terminals;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import galrirex.util.StringConvertor;

/**
 * Ordering terminal of type 7. After a successful order it prints a receipt on the server printer,
 * and the order key with no meal chosen shows and prints the user's summed orders.
 */
public class TerminalObjednavkaPrinter extends TerminalObjednavka implements TerminalCommonInterface {

	private static final String terminalName = "ObjTisk";
	private static final int TERMINAL_TYPE = 7;

	public TerminalObjednavkaPrinter(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID, int id, int ra, String vol) {
		super(adr, type, hasTerminalGraphicalDisplay, placeID, id, ra, vol);
		terminalType = TERMINAL_TYPE;
	}

	public int doAction(byte[] byteBuffer) {
		// Reset before the parent runs so a flag left over from an earlier frame cannot print
		// again. It is cleared once more before printing.
		print = false;
		int result = super.doAction(byteBuffer);
		if (print) {
			print = false;
			printReceipt(getTempDisplayText(), datumObjednavky);
		}
		return result;
	}

	public boolean isSpecialChip() {
		// Any identified user counts as special, so doSpecialChipAction can rely on getUser being
		// non-null.
		return getUser() != null;
	}

	public void doSpecialChipAction() {
		String suma = getSummedOrders();
		LOGGER.info(this.getTerminalID() + " *Obj* StrID: " + getUser().getId() + " || Souhrn " + suma);
		setTempDisplayText(suma);
		printReceipt(suma, null);
	}

	/**
	 * Prints one receipt per count in printer, so 0 prints none. A failed copy is logged.
	 */
	private void printReceipt(String text, Date orderDate) {
		// Each copy opens printerDevice again. If one copy fails, the error is logged and the loop
		// goes on to the next.
		for (int i = 0; i < this.printer; i++) {
			LOGGER.debug(this.getTerminalID() + " Zahajuji tisk účtenky objednávky");
			try {
				PrintStream ps = new PrintStream(new FileOutputStream(this.printerDevice));
				ps.println("-----------------");
				Calendar cal = Calendar.getInstance();
				DateFormat df = DateFormat.getDateInstance(DateFormat.FULL);
				// Time fields are not zero-padded, so 9:05:03 prints as 9:5:3.
				ps.println(StringConvertor.internationalToEnglish(df.format(cal.getTime()) + " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND)));
				ps.println(StringConvertor.internationalToEnglish(this.getUser().getName() + " " + this.getUser().getId()));
				ps.println(StringConvertor.internationalToEnglish(text));
				// The summary path passes null, so its receipt has no "Na den" line.
				if (orderDate != null) {
					ps.println(StringConvertor.internationalToEnglish("Na den: " + df.format(orderDate)));
				}
				ps.println(". ");
				ps.println(". ");
				ps.println(". ");
				ps.close();
			} catch (Exception e) {
				LOGGER.error("Nebylo mozne tisknout", e);
			}
		}
	}

	public String getTerminalName() {
		return terminalName;
	}
}
