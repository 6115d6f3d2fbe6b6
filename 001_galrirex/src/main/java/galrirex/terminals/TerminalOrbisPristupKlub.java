/*
 * Access terminal for the club. It asks isPermittedByClovek for the extra vstup_do_klubu column
 * and decides from that column alone; stay dates play no part. The constructor only logs its
 * settings.
 */
package galrirex.terminals;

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
        // "klubu" only fills the text of the base class's own denial messages.
        return isPermittedByClovek(chipCode, "vstup_do_klubu", "klubu", new ClovekRule()
        {
            public boolean decide(ResultSet rs, int clovekId, String celeJmeno) throws SQLException
            {
                // The base has already denied a negative vstup_do_arealu, so here a vstup_do_klubu
                // of 0, NULL (read as 0) or any negative value denies. Example: vstup_do_arealu 0
                // with vstup_do_klubu 1 allows entry.
                if (rs.getInt("vstup_do_klubu") > 0)
                {
                    log(clovekId, "Vstup do klubu pro " + celeJmeno + " povolen atributem \"vstup_do_klubu\"", true);
                    return true;
                }
                log(clovekId, "Vstup do klubu pro " + celeJmeno + " zakazan, chybi atribut \"vstup_do_klubu\"", false);
                return false;
            }
        });
    }

    public String getTerminalName()
    {
        return terminalName;
    }
}
