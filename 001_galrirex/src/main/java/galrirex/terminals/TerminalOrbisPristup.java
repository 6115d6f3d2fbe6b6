/*
 * Base for access terminals that answer one chip frame with allow or deny. doAction checks the
 * frame with basePrimaryCheck, drops repeats and frames for other addresses, accepts only command
 * H, and then asks the subclass's isPermitted. isPermittedByClovek gives subclasses a shared
 * lookup of the chip in clovek and hands the matching row to a ClovekRule for the final decision.
 * The outcome is reported only through the segment and the return code.
 */
package galrirex.terminals;

import galrirex.termutils.Display;
import galrirex.termutils.MealOrder;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Zaklad pristupovych terminalu: ctecka posle cip, potomek v isPermitted rozhodne, zda je vstup
 * povolen. Povoleni ukaze segment 8, zakaz segment 14.
 */
public abstract class TerminalOrbisPristup extends TerminalBase implements TerminalCommonInterface
{
    public TerminalOrbisPristup(int adr, int type, boolean hasTerminalGraphicalDisplay,
            int placeID, int mode, int id, int ra, String vol)
    {
        // The answer flag starts cleared. MealOrder(0, 0) is an empty placeholder whose status 0
        // MealOrder documents as nothing found.
        setHasAnswer(false);

        this.adress = adr;
        this.type = type;
        this.hasTerminalGraphicalDisplay = hasTerminalGraphicalDisplay;
        this.placeID = placeID;
        this.terminal_id = id;
        this.resetLockedTerminalAfter = ra;
        this.setMealOrder(new MealOrder(0, 0));
        this.setDisplay(new Display());
        this.setVolume(vol);
    }

    /**
     * Rozhodne o vstupu drzitele cipu.
     */
    protected abstract boolean isPermitted(String chipCode);

    /**
     * Rozhodnuti o nalezenem radku clovek; rs stoji na tom radku.
     */
    protected interface ClovekRule
    {
        /**
         * Called while rs is still on the matched row, so implementations can read the extra
         * columns their subclass asked for. Each implementation logs its own decision.
         */
        boolean decide(ResultSet rs, int clovekId, String celeJmeno) throws SQLException;
    }

    /**
     * Vyhleda cip v tabulce clovek (sloupce id, prezdivka, jmeno, prijmeni, vstup_do_arealu a dalsi
     * columns). Neznamy cip nebo zaporny vstup_do_arealu vstup zakaze, jinak rozhodne rule.
     * place ("arealu", "klubu") stoji v textech logu.
     */
    protected boolean isPermittedByClovek(String chipCode, String columns, String place, ClovekRule rule)
    {
        ResultSet rs = null;
        //kod cipu se predava jako parametr
        PreparedStatement pstm = dbmanager.getPreparedStatement("SELECT id, prezdivka, jmeno, prijmeni, vstup_do_arealu, " +
                                      columns + " FROM clovek WHERE chip = ?");
        try
        {
            pstm.setString(1, chipCode);
            rs = pstm.executeQuery();
            if (!rs.next())
            {
                log(0, "Cip: " + chipCode + " nebyl nalezen v databazi", false);
                return false;
            }
            int clovekId = rs.getInt("id");
            String celeJmeno = clovekId + ", " + rs.getString("prezdivka") + ": " + rs.getString("jmeno") + " " + rs.getString("prijmeni");
            // Under JDBC getInt a NULL vstup_do_arealu reads as 0, so it is not a denial here and
            // the rule decides.
            if (rs.getInt("vstup_do_arealu") < 0)
            {
                log(clovekId, "Vstup do " + place + " pro " + celeJmeno + " explicitne zakazan atributem \"vstup_do_arealu\"", false);
                return false;
            }
            return rule.decide(rs, clovekId, celeJmeno);
        }
        catch (SQLException ex)
        {
            // Any database error denies entry.
            LOGGER.error("Neznama chyba pri vyhledavani prikazu v databazi.", ex);
            return false;
        }
        finally
        {
            // The result set and the statement are closed in separate try blocks, so a failure
            // closing one still lets the other close.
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
            try
            {
                pstm.close();
            }
            catch (SQLException e)
            {
            }
        }
    }

    /**
     * Zapise rozhodnuti do logu: povoleni jako info, zakaz jako warn.
     */
    protected void log(int clovekId, String message, boolean permitted)
    {
        if (permitted)
        {
            LOGGER.info(getTerminalID() + " Clovek " + clovekId + ": " + message);
        }
        else
        {
            LOGGER.warn(getTerminalID() + " Clovek " + clovekId + ": " + message);
        }
    }

    /**
     * Returns 1 when access is allowed, 0 when denied, -4 for a repeated frame with the same chip,
     * -2 when the frame is for another terminal, -1 for an unknown command, or the basePrimaryCheck
     * code when that is not 1.
     */
    public int doAction(byte[] byteBuffer)
    {
        // Saved before nullData clears it, so a repeated frame can be compared with the previous
        // chip.
        String lastChip = getChipCode();
        nullData();
        int pchk = basePrimaryCheck(byteBuffer);
        if (pchk != 1)
        {
            return pchk;
        }

        boolean repeated = false;
        // For a repeated frame, the same chip returns -4. A different chip is handled as new, and
        // because it is flagged as repeated it skips the isForMe test.
        if (this.sendedTwice(adr))
        {
            repeated = true;
            if (getChipCode().equals(lastChip))
            {
                LOGGER.debug("Cipy se rovnaji, opravdu poslat stara data");
                return -4;
            }
            LOGGER.debug("Cipy se nerovnaji, Neprijata data");
        }

        if (!repeated && !this.isForMe(adr))
        {
            return -2;
        }
        if (this.command.compareTo("H") != 0)
        {
            // An unknown command shows the deny segment and also clears the chip.
            this.setSegment((byte) 14);
            this.nullData();
            LOGGER.error("Neznamy prikaz: " + this.command);
            return -1;
        }
        // Example: a chip with vstup_do_arealu -1 gets false from isPermittedByClovek before any
        // rule runs, which here means segment 14 and a return of 0.
        if (isPermitted(getChipCode()))
        {
            this.setSegment((byte) 8);
            return 1;
        }
        this.setSegment((byte) 14);
        return 0;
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
        catch (Exception e)
        {
            System.out.println("Chyba nulovani dat terminalu");
        }
    }
}
