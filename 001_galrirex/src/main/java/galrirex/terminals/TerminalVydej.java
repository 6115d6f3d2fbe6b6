/*
 * Dispenses meals. After the base frame check, the message step and the extended check, it looks
 * up the user's order and reacts to the order status. Statuses -1, ORDER_EXPENDED,
 * ORDER_NOT_ALLOWED and -99 each set a segment, a display text and a long beep, and stop there.
 * Any other status, including 1 and 0, leaves the switch and goes on to requestMeal. The beep for
 * a dispensed meal comes from the database for each order and terminal.
 */
package galrirex.terminals;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import galrirex.termutils.Display;
import galrirex.termutils.MealOrder;
import galrirex.util.StringConvertor;

public class TerminalVydej extends TerminalBase implements TerminalCommonInterface
{
    private static final String terminalName = "Výdejní";

    public TerminalVydej(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID,
                         int id, int ra, String vol)
    {
    	setHasAnswer(false);

        this.adress = adr;
        this.type = type;
        this.hasTerminalGraphicalDisplay = hasTerminalGraphicalDisplay;
        this.placeID = placeID;
        this.terminal_id = id;
        this.resetLockedTerminalAfter = ra;
        this.setMealBeep(BEEP_SHORT);
        this.setMealOrder(new MealOrder(0, 0));
        this.setDisplay(new Display());
        this.setVolume(vol);
    }

    /**
     * Resets the per-frame state, including a short beep and meal order status 0, so a later frame
     * never sees the previous user's result; failures are logged as fatal, not thrown.
     */
    public void nullData()
    {
        try
        {
            this.setHasAnswer(false);
            this.setChipCode(null);
            this.setStrReader(null);
            this.setTempDisplayText(null);
            this.setUser(null);
            this.setMealBeep(BEEP_SHORT);
            this.getMealOrder().setStatus(0);
            this.getDisplay().nullDisplay();
        }
        catch(Exception e)
        {
            LOGGER.fatal("!!!!! Chyba nulovani dat terminalu !!!!!");
        }
    }

    public int doAction(byte[] byteBuffer)
    {
    	int pchk = basePrimaryCheck(byteBuffer);
        if(pchk != 1)
        {
        	return pchk;
        }
        
        int smess = this.sendMessesIgnoreVolume();
        // A -2 from the message step ends the action only when the reader is "01"; other readers
        // carry on.
        if(smess==-2&&this.getStrReader().compareTo("01")==0)
        {
        	return smess;
        }

        int echk = extendedPrimaryCheck();
        if(echk != 1)
        {
        	return echk;
        }

        // The switch below decides from the meal order status as it stands after this lookup.
        this.hasUserOrdered(this.getChipID());
		switch(this.getMealOrder().getStatus())
		{
			case 1: break;
			case 0: break;
			case -1:
				this.setSegment((byte)0);
				this.setTempDisplayText("NEOBJEDNÁNO");
				LOGGER.info(this.getTerminalID() + " *Vydej* StrID: " + this.getUser().getId() + " || NEOBJEDNANO");
				this.setMealBeep(BEEP_LONG);
				this.setInformationDisplay();
				return 0;
			case ORDER_EXPENDED:
				this.setSegment((byte)15); //15
				this.setTempDisplayText("Už vydáno");
				LOGGER.info(this.getTerminalID() + " *Vydej* StrID: " + this.getUser().getId() + " || Uz vydano");
				this.setMealBeep(BEEP_LONG);
				this.setInformationDisplay();
				// Also puts the name of the meal already dispensed, padded to 16 characters, at
				// display position 1.
				this.getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(this.getMealOrder().getMealName()), 1);
				return 0;
			case ORDER_NOT_ALLOWED:
				this.setSegment((byte)11); //11
				LOGGER.info(this.getTerminalID() + " *Vydej* StrID: " + this.getUser().getId() + " || Jiny terminal");
				this.setTempDisplayText("Jiný terminál");
				this.setMealBeep(BEEP_LONG);
				this.setInformationDisplay();
				return 0; //nalezen ustouplek na jinem terminalu
			case -99:
				this.setSegment((byte)29); //29
				LOGGER.info(this.getTerminalID() + " *Vydej* StrID: " + this.getUser().getId() + " || Syst. chyba");
				this.setTempDisplayText("Syst. chyba");
				this.setMealBeep(BEEP_LONG);
				this.setInformationDisplay();
				return -1;
		}

        LOGGER.info(this.getTerminalID() + " *Vydej* StrID: " + this.getUser().getId() + " || Vydavam ObjId:" + this.getMealOrder().getOrderNumber());
		// The beep is set before setInformationDisplay, so a display built there, as in
		// TerminalVydejPrivate, can include it.
		this.setMealBeep(getMealBeep(this.getMealOrder().getOrderNumber()));
        this.requestMeal(this.getMealOrder().getOrderNumber()); //ve funkci je nastavovani segmentu
        this.setInformationDisplay();
        return 1; //jde uzivateli jidlo
    }
    
    /**
     * Returns the beep count as a character: a moreBeep of 2 for this order on this terminal gives
     * '2', no matching row gives '1', and an SQL error gives 'F'.
     */
    protected char getMealBeep(int objednavka) { //kolikrat písknout
		ResultSet rs = null;
		Statement stm = this.dbmanager.getStatement();
		try
		{
			// Only rows of rtr_meals for this terminal count, and the first row returned decides.
			rs = stm.executeQuery("SELECT moreBeep FROM " +
                    "rtr_meals LEFT JOIN tobjednavky ON rtr_meals.meal_id = tobjednavky.chod_id " +
                    "WHERE Objednavka_Id = " + objednavka + " AND rtr_meals.terminal_id= " + this.getTerminalID());
			if (rs.next())
                return (char)(rs.getInt("moreBeep") + '0'); //vratim vice pisknuti jako ascii znak '0' - '9'
			else{ //jinak 1
		    	LOGGER.info(this.getTerminalID() + " Nezjisten pocet piskani-nastavuje se na 1");
		    	rs.close();
		    	return '1';
			}
		}
		catch(SQLException ex)
        {
            LOGGER.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
            return 'F';
        }
		finally
		{
			try
			{
				if (rs != null)
				{
					rs.close();
				}
			}
			catch (SQLException sqlEx)
			{
			}
	
			try
			{
				stm.close();
			}
			catch (SQLException sqlEx)
			{
			}
		}
	}

	public String getTerminalName()
	{
		return terminalName;
	}
}
