/*
 * Records each accepted chip pass as a row in tRequests. doAction runs the base frame check and
 * confirms the chip exists in tChips. It then inserts the chip number, the database's current
 * time, a type code derived from mode and the reader code. The outcome is shown through the
 * segment value: 14 for an unknown chip, 8 after the insert, 29 when the insert fails. mode can be
 * changed at any time with setMode and is read again on every action.
 */
package galrirex.terminals;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import galrirex.database.SQLParam;
import galrirex.termutils.Display;
import galrirex.termutils.MealOrder;

public class TerminalPevi extends TerminalBase implements TerminalCommonInterface
{
    private static final String terminalName = "Pevi";
    /**
     * Read on every doAction; 1 becomes "01", 2 becomes "02", and any other value inserts an empty
     * Type.
     */
    private int mode;

    public TerminalPevi(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID,
                        int mode, int id, int ra, String vol)
    {
    	setHasAnswer(false);
        this.mode = mode;
        this.adress = adr;
        this.type = type;
        this.hasTerminalGraphicalDisplay = hasTerminalGraphicalDisplay;
        this.placeID = placeID;
        this.terminal_id = id;
        this.resetLockedTerminalAfter = ra;
        this.setMealOrder(new MealOrder(0,0));
        this.setDisplay(new Display());
        this.setVolume(vol);
    }

    /**
     * Clears the answer flag, chip code, reader and user between frames; an exception from a
     * setter is printed to standard output instead of being thrown.
     */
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
    
    public void setMode(int mode){
        this.mode = mode;
    }
    
    public int getMode(){
        return this.mode;
    }

    public int doAction(byte[] byteBuffer)
    {
        int pchk = basePrimaryCheck(byteBuffer);
        if(pchk != 1)
        {
        	return pchk;
        }

        LOGGER.info(this.getTerminalID() + " Overuji cip");
        // -1 also comes back when the lookup throws, so a database error shows segment 14 and
        // returns 0, just like an unknown chip.
        if (this.isPeviChipInDatabase(this.getChipCode()) == -1)
        {
            this.setSegment((byte)14);
            //pokud cip není nalezen v seznamu, zobrazit odpovídající hlášku
            return 0;
        }
        LOGGER.info(this.getTerminalID() + " Cip overen");
        //pro mode vytvorim string odpovidajici pouziti v databazi
        String strTerminalMode = "";
        switch(this.getMode()){
            case 1: strTerminalMode = "01";break;
            case 2: strTerminalMode = "02";break;
        }

        try{
            // The list follows the placeholder order ChipNumber, Type, Reader; Date is filled by
            // NOW() on the database side.
            List<SQLParam> params = new ArrayList<SQLParam>();
            params.add(new SQLParam("ChipNumber", this.getChipCode(), "string"));
            params.add(new SQLParam("Type", strTerminalMode, "string"));
            params.add(new SQLParam("Reader", this.getStrReader(), "string"));
            this.dbmanager.doPreparedStatement("INSERT INTO tRequests (ChipNumber, Date, Type, Reader) Values (?,NOW(),?,?)",
                    params);

            this.setSegment((byte)8); //prepnu segment
            LOGGER.info(this.getTerminalID() + " Pridavam pruchod do pozadavku");

        }catch(SQLException ex){
            LOGGER.error("Chyba v prepared statementu", ex);
            this.setSegment((byte)29);
            return -1;
        }

        // Reached only when the insert did not throw.
        this.setSegment((byte)8); //prepnu segment
        return 1;
    }

    //vraci 1 pokud je cip v databazi, -1 pokud ne
    private int isPeviChipInDatabase(String chipCode){
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        PreparedStatement pstm = null;
            try
            {
                //kod cipu se predava jako parametr, ne primo do textu dotazu
                pstm = stm.getConnection().prepareStatement("SELECT ID FROM tChips WHERE ChipNumber = ?",
                        stm.getResultSetType(), stm.getResultSetConcurrency());
                pstm.setString(1, chipCode);
                rs = pstm.executeQuery();
                // beforeFirst requires a scrollable result set, and the type and concurrency come
                // from the dbmanager statement, so a forward-only one makes this throw and the
                // method return -1.
                rs.beforeFirst();
                if (rs.next()) //ukazovatko na prvni radek vysledku
                {
                    //cip nalezen v databazi
                        rs.getInt("Id");
                    return 1;
                }
                else
                {
                    //neni v databazi
                    LOGGER.info(this.getTerminalID() + " Cip: " + chipCode + " nebyl nalezen v databazi");
                    return -1;
                }

            }
            catch(SQLException ex)
            {
                LOGGER.error("Neznama chyba pri vyhledavani prikazu v databazi.", ex);
                return -1;
            }
            finally
            {
                // Closes the result set, the prepared statement and the dbmanager statement, each
                // in its own try so one failed close does not stop the rest.
                try
                {
                    if (rs != null)
                    {
                        rs.close();
                    }
                }
                catch (SQLException e)
                {
                }
                rs = null;
                try
                {
                    if (pstm != null)
                    {
                        pstm.close();
                    }
                }
                catch (SQLException e)
                {
                }
                pstm = null;
                try
                {
                    stm.close();
                }
                catch (SQLException e)
                {
                }
                stm = null;
            }
    }
    public String getTerminalName()
    {
        return terminalName;
    }
}
