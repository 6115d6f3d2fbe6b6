/*
 * Dispensing terminal that also reports whether the last action may be printed: printable is true
 * only after the inherited doAction returns 1.
 */
package galrirex.terminals;

public class TerminalVydejPrint extends TerminalVydej
{
    private static final String terminalName = "VýdejníTisk";
    private boolean printable=false;
    public TerminalVydejPrint(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID,
                         int id, int ra, String vol)
    {	                
    	super(adr,  type,  hasTerminalGraphicalDisplay,  placeID,
                 						  id,  ra,  vol);
        
    }
    public void nullData()
    {
        super.nullData();
        printable=false;
    }
    public int doAction(byte[] byteBuffer)
    {	
    	// Cleared first so a rejected or failed frame never keeps the previous success printable.
    	printable=false;
    	int result = super.doAction(byteBuffer);
    	if(result==1)
    	{
    		printable=true;
    	}
    	return result;
    }
    
    public boolean isPrinteable()
    {
    	return printable;
    }

    public String getTerminalName()
    {
        return terminalName;
    }
    
}
