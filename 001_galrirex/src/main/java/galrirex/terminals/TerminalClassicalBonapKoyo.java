/*
 * Same behaviour as its parent, with its own name label and course cycling capped at 5, so
 * repeated course presses give 2, 3, 4, 5 and then 2 again.
 */
package galrirex.terminals;

public class TerminalClassicalBonapKoyo extends TerminalClassicalBonapIna {

    private static final String terminalName = "Koyo Graf.";

    public TerminalClassicalBonapKoyo(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID, int impliciteWeek, int id, int ra, String vol, String configuration) {
        super(adr, type, hasTerminalGraphicalDisplay, placeID, impliciteWeek, id, ra, vol, configuration);
    }

    
    @Override
    public String getTerminalName(){
        return terminalName;        
    }
    
    @Override
    protected int getMaxChodNumber(){
        return 5;
    }
}
