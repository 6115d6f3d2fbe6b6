/*
 * A Minutka terminal that reports itself as "MinPrivate" and changes only how the status line at
 * display position 3 is built; all ordering, issuing and printing logic is inherited.
 */
package galrirex.terminals;

import galrirex.util.StringConvertor;

public class TerminalMinutkaPrivate extends TerminalMinutka implements TerminalCommonInterface{
    
     private final static String terminalName = "MinPrivate";
    
    public TerminalMinutkaPrivate(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID,int id, int ra, String vol, boolean orderType) {
        
        super(adr, type, hasTerminalGraphicalDisplay, placeID, id, ra, vol, orderType);        

    }     
    
    
    @Override 
    protected void setInformationDisplay(){

        this.getDisplay().nullDisplay();                
        // The character after the 14-column text is '0' shifted by the segment number, so segment
        // 5 gives '5' and segment 11 gives ';'. The meal beep follows the '0'.
        String displayText = StringConvertor.addWhiteSpacesTo14(this.getTempDisplayText()) + (char) (48 + this.getSegment()) + '0' + this.getMealBeep();
        this.getDisplay().setEXPosition(displayText, 3);
        LOGGER.debug(this.getTerminalID() + " *Display* dpos:3 " + displayText);
    }

    @Override
    public String getTerminalName() {
        return terminalName;
    }
   
}
