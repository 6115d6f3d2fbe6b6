/*
 * Turns the two-character button codes of an alternative key layout into button numbers, day
 * numbers and course numbers, and decides which presses go on to the ordering step.
 * decodeLastButtonTouched must run before processMealButtons for each press, because it sets the
 * last button touched together with the inherited requestedDayNumber, chodNumber and weekNumber
 * fields, which stay set for later calls. In the button numbers the tens digit gives the row and
 * the units digit the weekday, so codes 0a–0e, 1a–1e and 2a–2e become 11–15, 21–25 and 31–35 for
 * courses 1 to 3 on days 1 to 5.
 */
package galrirex.terminals;

import java.util.Calendar;

import galrirex.util.StringConvertor;

/**
 * Varianta terminálu TerminalClassical s alternativním rozložením tlačítek.
 */
public class TerminalClassicalAlternativeMask extends TerminalClassical {

    private static final String terminalName = "ClassicalAlt";

    /**
     * Konstruktor alternativní masky třídy TerminalClassical
     *
     * @param terminalAddr adresa terminálu
     * @param terminalType typ terminálu
     * @param hasTerminalGraphicalDisplay zda ma terminal graficky displej
     * @param placeID cislo vydejny, ktere terminal slouzi
     * @param userWeek implicitni tyden
     * @param terminalID id terminalu
     * @param reset predava se nadrazene tride
     * @param volume predava se nadrazene tride
     * @param configuration konfigurace terminalu
     */
    public TerminalClassicalAlternativeMask(final int terminalAddr,
            final int terminalType,
            final boolean hasTerminalGraphicalDisplay,
            final int placeID,
            final int userWeek,
            final int terminalID,
            final int reset, final String volume, final String configuration) {
        // All settings go unchanged to TerminalClassical; this class only changes how buttons are
        // decoded and handled.
        super(terminalAddr, terminalType, hasTerminalGraphicalDisplay, placeID, userWeek, terminalID, reset, volume, configuration);
    }

    @Override
    protected int processMealButtons(int result, final int dayCount, final Calendar cal) {
        // Only the meal buttons of the three course rows reach the ordering step; 16, 26 and 36
        // fall outside these ranges, so for example 23 (course 2, day 3) orders but 26 does not.
        if ((getLastButtonTouched() > 10 && getLastButtonTouched() < 16)
                || (getLastButtonTouched() > 20 && getLastButtonTouched() < 26)
                || (getLastButtonTouched() > 30 && getLastButtonTouched() < 36)) {
            result = super.checkAndMakeOrder(result, dayCount, cal);
        }
        // Button 36 skips the order refresh and shows the temporary text, padded to 16 characters,
        // at display position 8.
        if (getLastButtonTouched() == 36) {
            getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(getTempDisplayText()), 8);
        } else {
            refreshDisplayOrders(false);
            // A result of 0 shows the selected week line; any other result shows the temporary
            // text instead, at the same place as for button 36.
            if (result == 0) {
                setDisplayWeekLine(getSelectedWeek(cal));
            } else {
                getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(getTempDisplayText()), 8);
            }
        }
        // When no ordering step ran, this is the value that was passed in.
        return result;
    }

    @Override
    protected void decodeLastButtonTouched(final String lastButtonTouched) {
        // Codes are compared without regard to case, so "0A" and "0a" decode alike; a code that
        // matches no branch leaves every field as it was.
        if (lastButtonTouched.equalsIgnoreCase("00")) {
            setLastButtonTouched(0);
        } else if (lastButtonTouched.equalsIgnoreCase("01")) {//1.chod
            // Codes 01–05 set the same day and course as 0a–0e, but their button numbers 1–5 lie
            // outside the ordering ranges checked in processMealButtons.
            setLastButtonTouched(1);
            requestedDayNumber = 1;
            chodNumber = 1;
        } else if (lastButtonTouched.equalsIgnoreCase("02")) {
            setLastButtonTouched(2);
            requestedDayNumber = 2;
            chodNumber = 1;
        } else if (lastButtonTouched.equalsIgnoreCase("03")) {
            setLastButtonTouched(3);
            requestedDayNumber = 3;
            chodNumber = 1;
        } else if (lastButtonTouched.equalsIgnoreCase("04")) {
            setLastButtonTouched(4);
            requestedDayNumber = 4;
            chodNumber = 1;
        } else if (lastButtonTouched.equalsIgnoreCase("05")) {
            setLastButtonTouched(5);
            requestedDayNumber = 5;
            chodNumber = 1;
        } else if (lastButtonTouched.equalsIgnoreCase("06")) {
            setLastButtonTouched(5);
        } else if (lastButtonTouched.equalsIgnoreCase("0a")) {//1.chod
            setLastButtonTouched(11);
            requestedDayNumber = 1;
            chodNumber = 1;
        } else if (lastButtonTouched.equalsIgnoreCase("0b")) {
            setLastButtonTouched(12);
            requestedDayNumber = 2;
            chodNumber = 1;
        } else if (lastButtonTouched.equalsIgnoreCase("0c")) {
            setLastButtonTouched(13);
            requestedDayNumber = 3;
            chodNumber = 1;
        } else if (lastButtonTouched.equalsIgnoreCase("0d")) {
            setLastButtonTouched(14);
            requestedDayNumber = 4;
            chodNumber = 1;
        } else if (lastButtonTouched.equalsIgnoreCase("0e")) {
            setLastButtonTouched(15);
            requestedDayNumber = 5;
            chodNumber = 1;
        } else if (lastButtonTouched.equalsIgnoreCase("0f")) {
            setLastButtonTouched(16);
            // Button 16 advances the week and wraps it: with an implicit week below 10 it cycles
            // through 0–1, otherwise through 0–3. For example, weekNumber 1 with impliciteWeek 5
            // becomes 2 % 2 = 0, and 3 with impliciteWeek 12 becomes 4 % 4 = 0.
            weekNumber++;
            if (impliciteWeek < 10) {
                weekNumber %= 2;
            } else {
                weekNumber %= 4;
            }
        } else if (lastButtonTouched.equalsIgnoreCase("1a")) {//2.chod
            // Codes 1a–1e map to buttons 21–25 for course 2 on days 1–5; setting the day and
            // course before the button number has the same effect as the other order.
            requestedDayNumber = 1;
            chodNumber = 2;
            setLastButtonTouched(21);
        } else if (lastButtonTouched.equalsIgnoreCase("1b")) {
            requestedDayNumber = 2;
            chodNumber = 2;
            setLastButtonTouched(22);
        } else if (lastButtonTouched.equalsIgnoreCase("1c")) {
            requestedDayNumber = 3;
            chodNumber = 2;
            setLastButtonTouched(23);
        } else if (lastButtonTouched.equalsIgnoreCase("1d")) {
            requestedDayNumber = 4;
            chodNumber = 2;
            setLastButtonTouched(24);
        } else if (lastButtonTouched.equalsIgnoreCase("1e")) {
            requestedDayNumber = 5;
            chodNumber = 2;
            setLastButtonTouched(25);
        } else if (lastButtonTouched.equalsIgnoreCase("1f")) {
            // Codes 1f and 2f set only the button number, so the day, course and week from the
            // previous press stay in place.
            setLastButtonTouched(26);
        } else if (lastButtonTouched.equalsIgnoreCase("2a")) {//3.chod
            // Codes 2a–2e map to buttons 31–35 for course 3 on days 1–5.
            setLastButtonTouched(31);
            requestedDayNumber = 1;
            chodNumber = 3;
        } else if (lastButtonTouched.equalsIgnoreCase("2b")) {
            setLastButtonTouched(32);
            requestedDayNumber = 2;
            chodNumber = 3;
        } else if (lastButtonTouched.equalsIgnoreCase("2c")) {
            setLastButtonTouched(33);
            requestedDayNumber = 3;
            chodNumber = 3;
        } else if (lastButtonTouched.equalsIgnoreCase("2d")) {
            setLastButtonTouched(34);
            requestedDayNumber = 4;
            chodNumber = 3;
        } else if (lastButtonTouched.equalsIgnoreCase("2e")) {
            setLastButtonTouched(35);
            requestedDayNumber = 5;
            chodNumber = 3;
        } else if (lastButtonTouched.equalsIgnoreCase("2f")) {
            setLastButtonTouched(36);
        }
    }

    @Override
    public String getTerminalName() {
        return terminalName;
    }
}
