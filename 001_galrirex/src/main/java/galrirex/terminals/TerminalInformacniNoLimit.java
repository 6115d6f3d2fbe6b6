/*
 * Information terminal that differs from TerminalInformacni only in the one-argument
 * hasUserOrdered. That method always delegates to the three-argument form with false and 0.
 */
package galrirex.terminals;

/**
 * Informacni terminal (typ 31) bez omezeni na dobu vydeje.
 */
public class TerminalInformacniNoLimit extends TerminalInformacni implements TerminalCommonInterface
{
    private static final String terminalName = "InfoNoLimit";

    public TerminalInformacniNoLimit(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID,
                                     int id, int ra, String vol)
    {
        super(adr, type, hasTerminalGraphicalDisplay, placeID, id, ra, vol);
    }

    @Override
    protected boolean hasUserOrdered(int chipCode)
    {
        return hasUserOrdered(chipCode, false, 0);
    }

    @Override
    public String getTerminalName()
    {
        return terminalName;
    }
}
