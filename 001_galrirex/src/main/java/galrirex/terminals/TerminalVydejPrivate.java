/*
 * Dispensing terminal whose information display is a single string at position 3 that combines the
 * status text, segment and beep.
 */
package galrirex.terminals;

import galrirex.util.StringConvertor;

public class TerminalVydejPrivate extends TerminalVydej implements TerminalCommonInterface
{
    private static final String terminalName = "VydPrivate";

    public TerminalVydejPrivate(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID,
    							int id, int ra, String vol)
    {	                
    	super(adr,  type,  hasTerminalGraphicalDisplay,  placeID,
                 						  id,  ra,  vol);
        
    }
    
    protected void setInformationDisplay()
    {
        this.getDisplay().nullDisplay();
        // The text is padded by addWhiteSpacesTo14, followed by the segment as a character, a
        // fixed '0' and the beep character; segment 8 with beep '2' ends the string in "802".
        String str = StringConvertor.addWhiteSpacesTo14(this.getTempDisplayText()) + (char)(this.getSegment() + '0') + '0' + this.getMealBeep();
        this.getDisplay().setEXPosition(str, 3);
        LOGGER.debug(this.getTerminalID() + " *Display* dpos:3 " + str);
    }  
	
	public String getTerminalName()
	{
		return terminalName;
	}
}
