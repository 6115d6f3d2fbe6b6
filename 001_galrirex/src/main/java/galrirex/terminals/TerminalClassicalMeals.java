/*
 * Decodes button codes for a terminal whose keys differ from the Bonap family: days 1-5, a sixth
 * day gated by gs.isWeekends(), course cycling, a week toggle and direct meal-filter buttons. Each
 * code records a button number and, depending on the button, sets requestedDayNumber, chodNumber
 * or weekNumber. Filter buttons pass five flags to init and set the temp display text. Only button
 * decoding and the terminal name are overridden here.
 */
package galrirex.terminals;

public class TerminalClassicalMeals extends TerminalClassical
{
    private static final String terminalName = "ClassicalMl";
    
    public TerminalClassicalMeals(int adr, int type,
                                  boolean hasTerminalGraphicalDisplay,
                                  int placeID, int impliciteWeek,
                                  int id, int ra, String vol, String configuration)
    {
        super(adr, type, hasTerminalGraphicalDisplay,
              placeID, impliciteWeek, id, ra, vol, configuration);
    }
    
    @Override
    protected void decodeLastButtonTouched(String lastButtonTouched)
    {
        // An unknown code leaves the recorded button number and all state unchanged; "00" records
        // 0.
        if (lastButtonTouched.equalsIgnoreCase("00")) {
            setLastButtonTouched(0);
        } else if (lastButtonTouched.equalsIgnoreCase("01")) {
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
            // Day 6 can be chosen only when gs.isWeekends() is true. Otherwise "06" has no effect,
            // not even on the recorded button number.
            if (gs.isWeekends()) {
                setLastButtonTouched(6);
                requestedDayNumber = 6;
                chodNumber = 1;
            }   	
        } else if (lastButtonTouched.equalsIgnoreCase("0a")) {
            // Buttons 11-15 select the same days and course 1 as buttons 1-5 but record a
            // different number.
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
            // The week index wraps within 2 when impliciteWeek is below 10, otherwise within 4.
            weekNumber++;
            if (impliciteWeek < 10) {
                weekNumber %= 2;
            } else {
                weekNumber %= 4;
            }   	
        } else if (lastButtonTouched.equalsIgnoreCase("1a")) {
            requestedDayNumber = 1;
            // Pressing the same course button again advances chodNumber while it is below
            // getMaxChodNumber() and existsCenikByNumber(chodNumber+1) holds. Otherwise, or after
            // a different button, it restarts at 2. The previous button number must be read before
            // setLastButtonTouched replaces it.
            if (chodNumber > 1 && chodNumber<getMaxChodNumber() && getLastButtonTouched() == 21
                && existsCenikByNumber(chodNumber+1)) {
                chodNumber++;
            }else
                chodNumber = 2;
            
            setLastButtonTouched(21);
        } else if (lastButtonTouched.equalsIgnoreCase("1b")) {
            requestedDayNumber = 2;
            if (chodNumber > 1 && chodNumber<getMaxChodNumber() && getLastButtonTouched() == 22
                && existsCenikByNumber(chodNumber+1)) {
                chodNumber++;
            }else
                chodNumber = 2;
            
            setLastButtonTouched(22);
        } else if (lastButtonTouched.equalsIgnoreCase("1c")) {
            requestedDayNumber = 3;
            if (chodNumber > 1 && chodNumber<getMaxChodNumber() && getLastButtonTouched() == 23
                && existsCenikByNumber(chodNumber+1)) {
                chodNumber++;
            }else
                chodNumber = 2;
            setLastButtonTouched(23);
        } else if (lastButtonTouched.equalsIgnoreCase("1d")) {
            requestedDayNumber = 4;
            if (chodNumber > 1  && chodNumber<getMaxChodNumber() && getLastButtonTouched() == 24
                && existsCenikByNumber(chodNumber+1)) {
                chodNumber++;
            }else
                chodNumber = 2;
            
            setLastButtonTouched(24);
        } else if (lastButtonTouched.equalsIgnoreCase("1e")) {
            requestedDayNumber = 5;
            if (chodNumber > 1 && chodNumber<getMaxChodNumber() && getLastButtonTouched() == 25
                && existsCenikByNumber(chodNumber+1)) {
                chodNumber++;
            }else
                chodNumber = 2;
            
            setLastButtonTouched(25);
        } else if (lastButtonTouched.equalsIgnoreCase("1f")) {
            setLastButtonTouched(26);
        } else if (lastButtonTouched.equalsIgnoreCase("2a")) {
            // Filter buttons 31-34 set the init flags directly: 31 sets all five, 32 the first, 33
            // the third and 34 the fifth. Each also sets a matching name as temp display text.
            setLastButtonTouched(31);
            init("true","true","true","true","true");
            setTempDisplayText("Vse");
        } else if (lastButtonTouched.equalsIgnoreCase("2b")) {
            setLastButtonTouched(32);
            init("true","false","false","false","false");
            setTempDisplayText("Snidane");
        } else if (lastButtonTouched.equalsIgnoreCase("2c")) {
            setLastButtonTouched(33);
            init("false","false","true","false","false");
            setTempDisplayText("Obedy");
        } else if (lastButtonTouched.equalsIgnoreCase("2d")) {
            setLastButtonTouched(34);
            init("false","false","false","false","true");
            setTempDisplayText("Vecere");
        } else if (lastButtonTouched.equalsIgnoreCase("2e")) {
            // Button 35 alternates between two filters. A first press, or any press after a
            // different button, selects the second flag (Svaciny) and sets numberOfButtonTouched
            // to 1. A second consecutive press selects the fourth flag (Zakusky) and resets it to
            // 0, so a third press returns to Svaciny.
            if(getLastButtonTouched() == 35 && numberOfButtonTouched ==1 ){
                init("false","false","false","true","false");
                setTempDisplayText("Zakusky");
                numberOfButtonTouched = 0;
            }else{
                init("false","true","false","false","false");
                setTempDisplayText("Svaciny");
                numberOfButtonTouched = 1;
            }            
            setLastButtonTouched(35);
        } else if (lastButtonTouched.equalsIgnoreCase("2f")) {
            // Button 36 is only recorded.
            setLastButtonTouched(36);
        }
    }
    
    @Override
    public String getTerminalName(){
        return terminalName;        
    }
}
