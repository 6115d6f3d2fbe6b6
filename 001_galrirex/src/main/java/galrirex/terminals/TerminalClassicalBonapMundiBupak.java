/*
 * Variant terminal with a three-way meal filter that also names the current filter on the week
 * row. Starting from the base DEFAULT state, switchZvoleneJidlo cycles through VECERE, BALENE and
 * OBEDY. refreshDisplayOrders rewrites row 7 after the base class has put the week label there.
 */
package galrirex.terminals;

import galrirex.util.StringConvertor;

public class TerminalClassicalBonapMundiBupak extends TerminalClassicalBonap {
    
    private static final String terminalName = "Bupak";

    public TerminalClassicalBonapMundiBupak(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID, int impliciteWeek, int id, int ra, String vol, String configuration) {
        super(adr, type, hasTerminalGraphicalDisplay, placeID, impliciteWeek, id, ra, vol, configuration);
    }
    
    @Override
    protected void switchZvoleneJidlo(){
        // DEFAULT is left on the first press and never returns. The cycle then runs VECERE →
        // BALENE → OBEDY → VECERE, with BALENE using the fourth flag. SNIDANE and VSE have no case
        // and stay as they are.
        switch(zvoleneJidlo){
            case DEFAULT:
                init("false", "false", "true", "false", "false");
                setTempDisplayText("Večeře");
                zvoleneJidlo = TerminalClassicalBonap.MEALS.VECERE;
                break;                
            case VECERE:
                init("false", "false", "false", "true", "false");
                setTempDisplayText("Balené");
                zvoleneJidlo = TerminalClassicalBonap.MEALS.BALENE;
                break;
            case BALENE:
                init("false", "true", "false", "false", "false");
                setTempDisplayText("Obědy");
                zvoleneJidlo = TerminalClassicalBonap.MEALS.OBEDY;
                break;
            case OBEDY:                
                init("false", "false", "true", "false", "false");
                setTempDisplayText("Večeře");
                zvoleneJidlo = TerminalClassicalBonap.MEALS.VECERE;
                break;               
        }
    }
    @Override
    public String getTerminalName(){
        return terminalName;
    }

    @Override
    protected void refreshDisplayOrders(boolean lastLine) {
        super.refreshDisplayOrders(lastLine);        
        //radek 7 doplnen o zvolene jidlo
        
        String lineSeven="";
        // Prefixes the week label on row 7 with the filter name, so VECERE with label "T1" gives
        // "Večeře/T1". DEFAULT shows Obědy, matching the second-position flags the base init sets.
        // States without a case leave a leading slash.
        switch(zvoleneJidlo){
            case DEFAULT: lineSeven="Obědy"; break;
            case VECERE: lineSeven="Večeře"; break;
            case BALENE: lineSeven="Balené"; break;
            case OBEDY: lineSeven="Obědy"; break;
        }
        lineSeven+="/"+this.getDisplay().getEXPosition(7).trim();
        this.getDisplay().setEXPosition(galrirex.util.StringConvertor.addWhiteSpacesTo16(lineSeven), 7, true);                
    }
    
    
}
