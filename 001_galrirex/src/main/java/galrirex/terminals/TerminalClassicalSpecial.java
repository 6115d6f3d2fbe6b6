package galrirex.terminals;

import java.util.Calendar;

import galrirex.termutils.TerminalData;

/**
 * TerminalClassicalSpecial includes Classical terminal functionality plus added
 * Chod Button. This button causes that when you press it and then press any of
 * student buttons you received you the meal depending on the selection of the
 * Chod button. This functionality will work only if the user specsial rule is
 * set on number 10.
 */
public class TerminalClassicalSpecial extends TerminalClassical implements TerminalCommonInterface {

    /**
     * Enum which has values as Chod Button values
     */
    enum Chod {

        /**
         * VSE is the value the field starts with and the one nullData returns to, so a new session
         * begins with every meal flag set.
         */
        VSE, SNIDANE, OBEDY, VECERE, ZAKUSKY, SVACINY
    }

    /**
     * Chod button value selected
     */
    private Chod selectedChod = Chod.VSE;

    /**
     * {@inheritDoc }
     */
    @Override
    public void nullData() {
        // The selection is reset before the base data are cleared, so a logged-off terminal never
        // keeps the previous user's Chod choice.
        selectedChod = Chod.VSE;
        super.nullData();
    }

    /**
     * Simple Constructor just call superclass constructor
     */
    public TerminalClassicalSpecial(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID,
            int impliciteWeek, int id, int ra, String vol, String configuration) {
        super(adr, type, hasTerminalGraphicalDisplay, placeID, impliciteWeek, id, ra, vol, configuration);
    }

    /**
     * This method is overriden here only to redefine the Chod Button
     * functionality when user selected none of the Meals and when it depends on
     * the Chod button selection also to which Meals depends. And in the end
     * call the super class method to finish the task
     *
     * @param result for super method
     * @param interval for super method
     * @param cal for super method
     * @return result of the super method
     */
    @Override
    protected int deleteOrderAndChcekButton(int result, int interval, Calendar cal) {

        // Only buttons 1 to 6, and only for users whose special rule is 10. In every other case
        // the five flags from the last init call are left as they are, and the base class decides.
        if (getLastButtonTouched() > 0 && getLastButtonTouched() <= 6 && getUser().getSpecialniPravidlo() == TerminalData.SPEC_VIKENDARI) {
            // Calendar.DAY_OF_WEEK counts from SUNDAY = 1, so 2 to 6 are Monday to Friday.
            // Saturday (7) and Sunday (1) always fall through to the last branch.
            if (cal.get(Calendar.DAY_OF_WEEK) == 2 && (selectedChod.equals(Chod.VSE) || selectedChod.equals(Chod.SNIDANE))) {
                // The init flags follow the order used in checkAndMakeOrder: SNIDANE, SVACINY,
                // OBEDY, ZAKUSKY, VECERE. Here that means the first two.
                init("true", "true", "false", "false", "false");
            } else if (cal.get(Calendar.DAY_OF_WEEK) == 3) {
                // Tuesday and Thursday clear all five flags whatever Chod is selected.
                init("false", "false", "false", "false", "false");
            } else if (cal.get(Calendar.DAY_OF_WEEK) == 4 && (selectedChod.equals(Chod.VSE) || selectedChod.equals(Chod.VECERE))) {
                init("false", "false", "false", "true", "true");
            } else if (cal.get(Calendar.DAY_OF_WEEK) == 5) {
                init("false", "false", "false", "false", "false");
            } else if (cal.get(Calendar.DAY_OF_WEEK) == 6 && selectedChod.equals(Chod.VSE)) {
                init("false", "false", "true", "true", "true");
            } else if (cal.get(Calendar.DAY_OF_WEEK) == 6 && selectedChod.equals(Chod.OBEDY)) {
                init("false", "false", "true", "true", "false");
            } else if (cal.get(Calendar.DAY_OF_WEEK) == 6 && selectedChod.equals(Chod.VECERE)) {
                init("false", "false", "false", "false", "true");
            } else {
                // Any day and selection not listed above clears all five flags.
                init("false", "false", "false", "false", "false");
            }
        }

        return super.deleteOrderAndChcekButton(result, interval, cal);
    }

    /**
     * This method is overriden here only to redefine the Chod Button
     * functionality when user selected specific meals depending on chod button.
     *
     * @param result for super method
     * @param interval for super method
     * @param cal for super method
     * @return result of the super method
     */
    @Override
    protected int checkAndMakeOrder(int result, int interval, Calendar cal) {
        // The flags are rebuilt from selectedChod on every call, so this overrides whatever init
        // state an earlier step left.
        switch (selectedChod) {
            case VSE:
                init("true", "true", "true", "true", "true");
                break;
            case OBEDY:
                init("false", "false", "true", "false", "false");
                break;
            case SNIDANE:
                init("true", "false", "false", "false", "false");
                break;
            case VECERE:
                init("false", "false", "false", "false", "true");
                break;
            case SVACINY:
                init("false", "true", "false", "false", "false");
                break;
            case ZAKUSKY:
                init("false", "false", "false", "true", "false");
                break;
            default:
                break;
        }

        return super.checkAndMakeOrder(result, interval, cal);
    }

    /**
     * This method decode last button touched and through this determine value
     * number for each button. When decoding then it also initialize terminal
     * data structure with some value depending on button value for display
     * purpose and also for later usage during execution.
     *
     * @param lastButtonTouched two character button code sent by the terminal
     */
    @Override
    protected void decodeLastButtonTouched(String lastButtonTouched) {
        // The base decoding runs first, so for codes 2a to 2f the button number and flags set
        // below win.
        super.decodeLastButtonTouched(lastButtonTouched);
        if (lastButtonTouched.equalsIgnoreCase("2a")) {
            setLastButtonTouched(31);
            init("true", "true", "true", "true", "true");
            selectedChod = Chod.VSE;
            setTempDisplayText("Vse");
        } else if (lastButtonTouched.equalsIgnoreCase("2b")) {
            setLastButtonTouched(32);
            init("true", "false", "false", "false", "false");
            selectedChod = Chod.SNIDANE;
            setTempDisplayText("Snidane");
        } else if (lastButtonTouched.equalsIgnoreCase("2c")) {
            setLastButtonTouched(33);
            init("false", "false", "true", "false", "false");
            selectedChod = Chod.OBEDY;
            setTempDisplayText("Obedy");
        } else if (lastButtonTouched.equalsIgnoreCase("2d")) {
            setLastButtonTouched(34);
            init("false", "false", "false", "false", "true");
            selectedChod = Chod.VECERE;
            setTempDisplayText("Vecere");
        } else if (lastButtonTouched.equalsIgnoreCase("2e")) {
            // Pressing 2e twice in a row toggles the selection. The first press gives SVACINY, the
            // next gives ZAKUSKY, and a third gives SVACINY again. Any other button in between
            // restarts at SVACINY.
            if (getLastButtonTouched() == 35 && numberOfButtonTouched == 1) {
                init("false", "false", "false", "true", "false");
                selectedChod = Chod.ZAKUSKY;
                setTempDisplayText("Zakusky");
                numberOfButtonTouched = 0;
            } else {
                init("false", "true", "false", "false", "false");
                selectedChod = Chod.SVACINY;
                setTempDisplayText("Svaciny");
                numberOfButtonTouched = 1;
            }

            // This is set only after the test above, so that test still sees the previous button.
            setLastButtonTouched(35);
        } else if (lastButtonTouched.equalsIgnoreCase("2f")) {
            // 2f records the button only. The selection and flags stay unchanged.
            setLastButtonTouched(36);
        }
    }
}
