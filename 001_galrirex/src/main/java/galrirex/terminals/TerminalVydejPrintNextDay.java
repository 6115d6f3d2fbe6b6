/*
 * Dispenses meals for the next day that has a menu instead of today. doAction repeats the parent's
 * checks and status handling but looks the order up with a day offset computed by
 * getNextSpecifiedJidelnicek. That method also stores the date of that day in dateNext. printable
 * is cleared at the start of each action and by nullData, and is set only when the meal is
 * requested and 1 is returned.
 */
package galrirex.terminals;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;

import galrirex.util.StringConvertor;

public class TerminalVydejPrintNextDay extends TerminalVydej
{
    private static final String terminalName = "VýdejníTisk";
    private boolean printable=false;
    /**
     * Date of the menu day from the last lookup, as returned by the database, or "2000-01-01" when
     * none was found or the query failed.
     */
    private String dateNext;

    public TerminalVydejPrintNextDay(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID,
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
    	printable=false;

        // The checks run in the same order as TerminalVydej.doAction; super.doAction is not called
        // because the order lookup differs.
        int pchk = basePrimaryCheck(byteBuffer);
        if(pchk != 1)
        {
            return pchk;
        }

        int smess = this.sendMessesIgnoreVolume();
        if(smess==-2&&this.getStrReader().compareTo("01")==0)
        {
            return smess;
        }

        int echk = extendedPrimaryCheck();
        if(echk != 1)
        {
            return echk;
        }

        // Arguments are evaluated left to right, so getNextSpecifiedJidelnicek runs and updates
        // dateNext before hasUserOrdered looks up the order for that offset.
        this.hasUserOrdered(this.getChipID(),false,this.getNextSpecifiedJidelnicek());
        switch(this.getMealOrder().getStatus())
        {
            case 1: break;
            // Statuses 1 and 0, and any status not listed, go on to dispensing as in
            // TerminalVydej.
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
        this.setMealBeep(getMealBeep(this.getMealOrder().getOrderNumber()));
        this.requestMeal(this.getMealOrder().getOrderNumber()); //ve funkci je nastavovani segmentu
        this.setInformationDisplay();
        
        // Set only here, after requestMeal, so every early return leaves printable false.
        printable=true;
        return 1; //jde uzivateli jidlo
    	
    }
    
    /**
     * Returns the number of days between today and the earliest later date that has shown,
     * approved meals, for example 2 when today is Monday and the next menu is Wednesday; returns
     * 1000 when there is no such date or the query fails.
     */
    protected int getNextSpecifiedJidelnicek()
    {
        ResultSet rs = null;
        Statement stm = this.dbmanager.getStatement();
        try
        {
            // Meals are grouped by date and only the earliest date after today is kept; the count
            // is only logged.
            String sql = "select count(*) as pocetJidel, datum from jidlo " +
                    " LEFT JOIN tchody ON jidlo.cid=tchody.Chod_Id " +
                    " where datum > curdate() AND ZobrazitChod=1 AND schvaleno = 1 " +
                    "group by datum " +
                    "order by datum limit 1;";
            rs = stm.executeQuery(sql);
            if (rs.next())
            {
                LOGGER.debug(this.getTerminalID() + " V jidelnicku nalezeno " + rs.getInt("pocetJidel") + " jidel na výdejní den: " + rs.getDate("datum"));
                // Today is cut to midnight so the difference counts calendar days: at 15:30 with a
                // menu tomorrow, the raw gap is 8.5 hours, which would round to 0 days instead of
                // 1.
                Calendar now = Calendar.getInstance();
                now.set(Calendar.MINUTE, 0);
                now.set(Calendar.HOUR_OF_DAY, 0);
                now.set(Calendar.SECOND, 0);
                now.set(Calendar.MILLISECOND, 0);

                // Rounded to whole days, as a daylight saving change in between makes the
                // difference an hour shorter or longer; 86,400,000 fits in an int.
                int diffInDays = (int) Math.round((rs.getDate("datum").getTime() - now.getTimeInMillis()) / (1000.0 * 60 * 60 * 24));
                this.setDateNext(rs.getString("datum"));
                return diffInDays;
            }
            else
            {
                LOGGER.debug(this.getTerminalID() + " Neni vypsan jidelnicek na následující dny");
                this.setDateNext("2000-01-01");
                return 1000;
            }
        }
        catch(SQLException ex)
        {
            LOGGER.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
            this.setDateNext("2000-01-01");
            return 1000;
        }
        finally
        {
            // Each close sits in its own try so a failing result set close does not keep the
            // statement open.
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
    
    
    
    public boolean isPrinteable()
    {
    	return printable;
    }

    public String getTerminalName()
    {
        return terminalName;
    }

    public String getDateNext() {
        return dateNext;
    }

    public void setDateNext(String dateNext) {
        this.dateNext = dateNext;
    }
    
}
