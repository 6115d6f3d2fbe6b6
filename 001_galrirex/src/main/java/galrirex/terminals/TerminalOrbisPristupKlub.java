package galrirex.terminals;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Access check for the club. isPermitted decides each chip from its clovek row.
 */
public class TerminalOrbisPristupKlub extends TerminalOrbisPristup implements TerminalCommonInterface
{
    private static final String terminalName = "Pristup Klub";

    public TerminalOrbisPristupKlub(int adr, int type, boolean hasTerminalGraphicalDisplay,
            int placeID, int mode, int id, int ra, String vol)
    {
        super(adr, type, hasTerminalGraphicalDisplay, placeID, mode, id, ra, vol);

        LOGGER.info("Pridavam TerminalOrbisPristupKlub s nastavenim: " +
                              "mode=" + mode +
                              ", adress=" + adr +
                              ", type=" + type +
                              ", hasTerminalGraphicalDisplay=" + hasTerminalGraphicalDisplay +
                              ", placeID=" + placeID +
                              ", terminal_id=" + id +
                              ", resetLockedTerminalAfter=" + resetLockedTerminalAfter +
                              ", volume=" + vol);
    }

    /**
     * A negative vstup_do_arealu denies; otherwise only a positive vstup_do_klubu allows.
     */
    @Override
    protected boolean isPermitted(String chipCode)
    {
        ResultSet rs = null;
        //kod cipu se predava jako parametr
        PreparedStatement pstm = dbmanager.getPreparedStatement("SELECT id, prezdivka, jmeno, prijmeni, vstup_do_arealu, " +
                                      "vstup_do_klubu FROM clovek WHERE chip = ?");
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
            if (rs.getInt("vstup_do_arealu") < 0)
            {
                log(clovekId, "Vstup do klubu pro " + celeJmeno + " explicitne zakazan atributem \"vstup_do_arealu\"", false);
                return false;
            }
            if (rs.getInt("vstup_do_klubu") > 0)
            {
                log(clovekId, "Vstup do klubu pro " + celeJmeno + " povolen atributem \"vstup_do_klubu\"", true);
                return true;
            }
            log(clovekId, "Vstup do klubu pro " + celeJmeno + " zakazan, chybi atribut \"vstup_do_klubu\"", false);
            return false;
        }
        catch (SQLException ex)
        {
            LOGGER.error("Neznama chyba pri vyhledavani prikazu v databazi.", ex);
            return false;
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

    public String getTerminalName()
    {
        return terminalName;
    }
}
