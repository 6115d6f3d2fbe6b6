/*
 * Decides whether a scanned chip may pass the organizers' access point. It loads the chip owner's
 * row from clovek and applies its rules in a fixed order. The area-wide ban in vstup_do_arealu is
 * checked first, then vstup_k_orgum, which can deny or grant outright, and typ_cloveka decides
 * only when vstup_k_orgum is 0. Every decision goes through log with the person's id and the
 * outcome, and any SQL failure denies entry.
 */
package galrirex.terminals;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class TerminalOrbisPristupOrganizatori extends TerminalOrbisPristup implements TerminalCommonInterface
{
    private static final String terminalName = "Pristup Organizatori";

    public TerminalOrbisPristupOrganizatori(int adr, int type, boolean hasTerminalGraphicalDisplay,
            int placeID, int mode, int id, int ra, String vol)
    {
        super(adr, type, hasTerminalGraphicalDisplay, placeID, mode, id, ra, vol);

        // Logs the resetLockedTerminalAfter field as it stands after the super constructor
        // returns, not the ra argument itself.
        LOGGER.info("Pridavam TerminalOrbisPristupOrganizatori s nastavenim: " +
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
     * Returns true only for a known chip whose attributes or type allow entry; an unknown chip is
     * logged with id 0 and refused.
     */
    @Override
    protected boolean isPermitted(String chipCode)
    {
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        PreparedStatement pstm = null;
        try
        {
            //kod cipu se predava jako parametr, ne primo do textu dotazu
            pstm = stm.getConnection().prepareStatement("SELECT id, prezdivka, jmeno, prijmeni, vstup_do_arealu, vstup_k_orgum, typ_cloveka, " +
                                          "prijezd, odjezd FROM clovek WHERE chip = ?",
                                          stm.getResultSetType(), stm.getResultSetConcurrency());
            pstm.setString(1, chipCode);
            rs = pstm.executeQuery();
            // beforeFirst needs a scrollable result set, and the type and concurrency are copied
            // from the dbmanager statement, so on a forward-only statement this throws and the
            // method returns false.
            rs.beforeFirst();
            if (rs.next()) //ukazovatko na prvni radek vysledku
            {
                //nalezen chip v databazi
                LOGGER.info(getTerminalID() + " Cip: " + chipCode + " nalezen v databazi, kontroluju prava");
                // Builds the log label as id, nickname, then first and last name, for example "12,
                // nick: first last".
                String celeJmeno = rs.getInt("id") + ", " + rs.getString("prezdivka") + ": " + rs.getString("jmeno") + " " + rs.getString("prijmeni");

                // A negative vstup_do_arealu wins over everything else: with vstup_do_arealu -1
                // and vstup_k_orgum 1 the person is still refused.
                if (rs.getInt("vstup_do_arealu") < 0)
                {
                    //zakazal ucastnikovi vstup do cele areny
                    log(rs.getInt("id"), "Vstup/Vychod do/z organizatorske casti pro " + celeJmeno + " explicitne zakazan atibutem \"vstup_do_arealu\"", false);
                    return false;
                }

                if (rs.getInt("vstup_k_orgum") < 0)
                {
                    //zakazal ucastnikovi vstup k organizatorum
                    log(rs.getInt("id"), "Vstup/Vychod do/z organizatorske casti pro " + celeJmeno + " explicitne zakazan atibutem \"vstup_k_orgum\"", false);
                    return false;
                }
                if (rs.getInt("vstup_k_orgum") > 0)
                {
                    //povolil ucastnikovi vstup k organizatorum
                    log(rs.getInt("id"), "Vstup/Vychod do/z organizatorske casti pro " + celeJmeno + " explicitne povolen atibutem \"vstup_k_orgum\"", true);
                    return true;
                }

                //opravneni nijak neovlivneno, rozhoduje typ_cloveka
                int t = rs.getInt("typ_cloveka");
                if(t==1||t==2||t==6){
                    log(rs.getInt("id"), getTerminalID() + " Vstup do do organizatorske casti pro " + celeJmeno + " povolen", true);
                    return true;
                }else{
                    log(rs.getInt("id"), getTerminalID() + " Vstup do do organizatorske casti pro " + celeJmeno + " zakazan, neodpovidaji casove udaje nebo typ_cloveka", false);
                    return false;
                }
            }
            else
            {
                //nebyla nalezena neexistující id
                log(0, "Cip: " + chipCode + " nebyl nalezen v databazi", false);
                return false;
            }
        }
        catch(SQLException ex)
        {
            LOGGER.error("Neznama chyba pri vyhledavani prikazu v databazi.", ex);
            return false;
        }
        finally
        {
            // Each resource is closed in its own try so a failing close does not skip the others:
            // first the result set, then the prepared statement, then the statement taken from
            // dbmanager, which was used only for its connection and settings.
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
