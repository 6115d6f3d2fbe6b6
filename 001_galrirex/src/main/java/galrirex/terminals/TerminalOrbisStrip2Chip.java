/*
 * Passes chip reads from a strip reader on to registered listeners instead of checking rights
 * itself. doAction clears the previous read and runs the base frame check. It treats a repeated
 * frame that carries the same chip as old data, and for command H it hands the chip to fireChip on
 * a new thread. Listeners are kept and called in the order they were added.
 */
package galrirex.terminals;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import galrirex.termutils.ChipEvent;
import galrirex.termutils.ChipListener;
import galrirex.termutils.Display;
import galrirex.termutils.MealOrder;

public class TerminalOrbisStrip2Chip extends TerminalBase implements TerminalCommonInterface
{
	private static final String terminalName = "OrbisStrip2Chip";
	/**
	 * Listeners registered through addChipListener; duplicates are kept and each copy is called,
	 * while removeChipListener drops only the first copy.
	 */
	List<ChipListener> chipListeners = new LinkedList<ChipListener>();
	
    public TerminalOrbisStrip2Chip(int adr, int type, boolean hasTerminalGraphicalDisplay, 
            int placeID, int mode, int id, int ra, String vol)
    {
    	setHasAnswer(false);

        this.adress = adr;
        this.type = type;
        this.hasTerminalGraphicalDisplay = hasTerminalGraphicalDisplay;
        this.placeID = placeID;
        this.terminal_id = id;
        this.resetLockedTerminalAfter = ra;
        this.setMealOrder(new MealOrder(0,0));
        this.setDisplay(new Display());
        this.setVolume(vol);
        
        LOGGER.info("Pridavam TerminalOrbisStrip2Chip s nastavenim: " +
        							"adress=" + adr + ", " +
                                    "type=" + type + ", " +
                                    "hasTerminalGraphicalDisplay=" + hasTerminalGraphicalDisplay + ", " +
                                    "placeID=" + placeID + ", " +
                                    "terminal_id=" + id + ", " +
                                    "resetLockedTerminalAfter=" + resetLockedTerminalAfter + ", " +
                                    "volume=" + vol);
    }

    public int doAction(byte[] byteBuffer)
    {
    	// Read before nullData sets the chip code to null, so the repeat check below can compare
    	// the new read with the previous one.
    	String lastChip = getChipCode();
    	nullData();
    	int pchk = basePrimaryCheck(byteBuffer);
        if(pchk != 1)
        {
        	return pchk;
        }
        
        boolean repeated=false;
        // A repeated frame with the same chip as before returns -4 without firing listeners; with
        // a different chip it is handled as a fresh read even if isForMe would reject it.
        if(this.sendedTwice(adr)){
			repeated=true;
			if(getChipCode().equals(lastChip)){
				//cipy se rovnaji, opravdu poslat stara data
				LOGGER.debug("Cipy se rovnaji, opravdu poslat stara data");
				return -4;
			}else{
				LOGGER.debug("Cipy se nerovnaji, Neprijata data");
			}
		}
        
        if(repeated || this.isForMe(adr))
		{
			if(this.command.compareTo("H")==0)//H je cip otevrit
			{
				// Listeners run on a new thread, so doAction returns 1 without waiting for them.
				// They are not called on the caller's thread. The chip read now is handed over, as
				// the next frame may change the field before the thread runs.
				final String chipCode = getChipCode();
				new Thread() {
					public void run() {
						fireChip(new ChipEvent(TerminalOrbisStrip2Chip.this, 0, chipCode));
					}
				}.start();
				LOGGER.info("Cip " + getChipCode() + " predan do GUI, strReader je "+getStrReader());
				return 1;
			}
			else
			{
				// Any command other than H sets segment 14, clears the read data and returns -1.
				this.setSegment((byte)14);
				this.nullData();
				LOGGER.error("Neznamy prikaz: " + this.command);
				return -1;
			}
		}
        else
        {
			// Frames for another terminal return -2 and leave the data that nullData cleared
			// above.
			return -2;
       	}
    }

    public void nullData()
    {
        try
        {
            this.setHasAnswer(false);
            this.setChipCode(null);
            this.setStrReader(null);
            this.setUser(null);
        }
        catch(Exception e)
        {
            System.out.println("Chyba nulovani dat terminalu");
        }
    }

	public void addChipListener(ChipListener l) 
	{
		this.chipListeners.add(l);
	}

	public void removeChipListener(ChipListener l)
	{
		this.chipListeners.remove(l);
	}

	public List<ChipListener> getChipListeners()
	{
        // Read-only view of the live list, so later add or remove calls show through it.
        return Collections.unmodifiableList(this.chipListeners);
    }
	
	public void fireChip(ChipEvent chipEvent)
	{
        for (ChipListener chipListener : chipListeners)
        {
        	chipListener.dispatchChip(chipEvent);
        }
    }
	
	public String getTerminalName()
	{
		return terminalName;
	}
}
