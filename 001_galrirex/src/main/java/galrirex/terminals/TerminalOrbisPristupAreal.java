/*
 * Access terminal for the whole area. Its only logic of its own is the ClovekRule passed to
 * isPermittedByClovek, which also requests the prijezd and odjezd columns. The constructor just
 * logs its settings, including mode, which it passes on.
 */
package galrirex.terminals;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Access check for the whole area. isPermitted decides each chip from its clovek row.
 */
public class TerminalOrbisPristupAreal extends TerminalOrbisPristup implements TerminalCommonInterface
{
    private static final String terminalName = "Pristup Areal";

    public TerminalOrbisPristupAreal(int adr, int type, boolean hasTerminalGraphicalDisplay,
            int placeID, int mode, int id, int ra, String vol)
    {
        super(adr, type, hasTerminalGraphicalDisplay, placeID, mode, id, ra, vol);

        LOGGER.info("Pridavam TerminalOrbisPristupAreal s nastavenim: " +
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
     * A negative vstup_do_arealu denies and a positive one allows. When it is 0, entry is allowed
     * only between prijezd and odjezd.
     */
    @Override
    protected boolean isPermitted(String chipCode)
    {
        return isPermittedByClovek(chipCode, "prijezd, odjezd", "arealu", new ClovekRule()
        {
            public boolean decide(ResultSet rs, int clovekId, String celeJmeno) throws SQLException
            {
                // Reached only when vstup_do_arealu is not negative, because the base class has
                // already denied that case. A positive value allows entry without checking dates.
                if (rs.getInt("vstup_do_arealu") > 0)
                {
                    log(clovekId, "Vstup do arealu pro " + celeJmeno + " explicitne povolen atributem \"vstup_do_arealu\"", true);
                    return true;
                }
                //rozhoduje doba pobytu
                Timestamp prijezd = rs.getTimestamp("prijezd");
                Timestamp odjezd = rs.getTimestamp("odjezd");
                Date ted = new Date();
                // Both ends are inclusive and both must be set. With prijezd 10:00 and odjezd
                // 18:00, 18:00 passes but 18:01 does not, and a missing date always denies.
                boolean povolen = prijezd != null && odjezd != null && !ted.before(prijezd) && !ted.after(odjezd);
                // Both timestamps go into the log line and print as null when missing.
                log(clovekId, "Vstup do arealu pro " + celeJmeno + (povolen ? " povolen" : " zakazan, mimo dobu pobytu")
                        + " (" + prijezd + " - " + odjezd + ")", povolen);
                return povolen;
            }
        });
    }

    public String getTerminalName()
    {
        return terminalName;
    }
}
