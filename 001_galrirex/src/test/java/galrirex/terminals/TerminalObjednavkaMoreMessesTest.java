package galrirex.terminals;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * On the type 6 ordering terminal a repeated meal key steps through its meal slots, while other
 * keys count repeated presses as on type 5.
 */
public class TerminalObjednavkaMoreMessesTest {

    private final TerminalObjednavkaMoreMesses terminal = new TerminalObjednavkaMoreMesses(17, 6, true, 2, 9, 20, "-1");

    @Test
    public void repeatedMealKeyStepsThroughSlots() {
        assertEquals("11 111 121 11 21 211 221 21 211", presses("0a", "0a", "0a", "0a", "1a", "1a", "1a", "1a", "1a"));
        assertEquals(1, terminal.getMessIncrement());
    }

    @Test
    public void otherKeysCountAsOnTypeFive() {
        assertEquals("3 3 3", presses("03", "03", "03"));
        assertEquals(3, terminal.getDayOfWeek());
        assertEquals(2, terminal.getDayIncrement());
        assertEquals("26", presses("1f"));
        assertEquals(0, terminal.getNumberOfButtonTouched());
    }

    /** Presses the keys as doAction does and lists the resulting button (slot) numbers. */
    private String presses(String... keys) {
        StringBuilder slots = new StringBuilder();
        for (String key : keys) {
            int lbt = terminal.getLastButtonTouched();
            terminal.decodeLastButtonTouched(key);
            terminal.countMoreMealsButton(lbt);
            terminal.setObjednavkaTerminal();
            slots.append(slots.length() > 0 ? " " : "").append(terminal.getLastButtonTouched());
        }
        return slots.toString();
    }
}
