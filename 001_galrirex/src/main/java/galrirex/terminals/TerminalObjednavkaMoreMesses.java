/*
 * Ordering terminal that changes only how repeated key presses are counted; everything else comes
 * from TerminalObjednavka. The constructor always sets terminalType to 6, whatever type was
 * passed.
 */
package galrirex.terminals;

/**
 * Ordering terminal of type 6. Pressing the same meal key again (11-15, 21-25) does not add a piece
 * but steps to the next meal slot on that key: 11 -> 111 -> 121 -> 11, 21 -> 211 -> 221 -> 21.
 */
public class TerminalObjednavkaMoreMesses extends TerminalObjednavka implements TerminalCommonInterface {

	private static final String terminalName = "ObjVicJidel";
	private static final int TERMINAL_TYPE = 6;

	public TerminalObjednavkaMoreMesses(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID, int id, int ra, String vol) {
		super(adr, type, hasTerminalGraphicalDisplay, placeID, id, ra, vol);
		terminalType = TERMINAL_TYPE;
	}

	/**
	 * @param lbt tlacitko (slot) stisknute pred timto stiskem
	 */
	@Override
	public void countMoreMealsButton(int lbt) {
		// key is the button just pressed and lbt the one stored before it. For meal keys the
		// stored button is rewritten to a slot code and the repeat count is reset.
		int key = getLastButtonTouched();
		if ((key >= 11 && key <= 15) || (key >= 21 && key <= 25)) {
			// Dalsi sloty klavesy: 11 -> 111, 121; 25 -> 215, 225.
			int slot = (key / 10) * 100 + key % 10;
			// Example for key 23: slot is 203, so a second press stores 213 and a third stores
			// 223. A fourth press matches neither branch and keeps 23.
			if (lbt == key) {
				setLastButtonTouched(slot + 10);
			} else if (lbt == slot + 10) {
				setLastButtonTouched(slot + 20);
			}
			setNumberOfButtonTouched(0);
		} else if (key == lbt) {
			incrementNumberOfButtonTouched();
		} else {
			setNumberOfButtonTouched(0);
		}
	}

	public String getTerminalName() {
		return terminalName;
	}
}
