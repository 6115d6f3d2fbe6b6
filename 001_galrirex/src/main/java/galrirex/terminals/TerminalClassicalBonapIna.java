/*
 * Variant terminal that starts with only the first flag set and a filter that toggles between
 * OBEDY and VECERE. Repeated course presses here go up to course 9.
 */
package galrirex.terminals;

public class TerminalClassicalBonapIna extends TerminalClassicalBonap {

    private static final String terminalName = "Ina Graf.";

    public TerminalClassicalBonapIna(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID, int impliciteWeek, int id, int ra, String vol, String configuration) {
        super(adr, type, hasTerminalGraphicalDisplay, placeID, impliciteWeek, id, ra, vol, configuration);
    }
    
    @Override
    public void init() {
        super.init();
        // Overrides the DEFAULT state and flags left by the base init, so the first filter press
        // goes to VECERE.
        zvoleneJidlo = TerminalClassicalBonap.MEALS.OBEDY;
        //napevno nastavene vychozi aktivni jidla
        init("true", "false", "false", "false", "false");
    }
    
    /**
     * Any state other than OBEDY or VECERE is left unchanged.
     */
    @Override
    protected void switchZvoleneJidlo(){
        switch(zvoleneJidlo){
            case OBEDY: 
                init("false", "false", "true", "false", "false");
                setTempDisplayText("Večeře");
                zvoleneJidlo = TerminalClassicalBonap.MEALS.VECERE;
                break;
            case VECERE:
                init("true", "false", "false", "false", "false");
                setTempDisplayText("Obědy");
                zvoleneJidlo = TerminalClassicalBonap.MEALS.OBEDY;
                break;
        }
    }

    @Override
    public String getTerminalName(){
        return terminalName;        
    }
    
    /**
     * Caps repeated course-button presses at 9 before they wrap back to 2.
     */
    @Override
    protected int getMaxChodNumber(){
        return 9;
    }
}
