/*
 * Combines the position-3-only display inherited from TerminalInformacniPrivate with the
 * hasUserOrdered override from TerminalInformacniNoLimit. Java allows only one superclass, so that
 * override is repeated here.
 */
package galrirex.terminals;

/**
 * Informacni terminal (typ 311) bez omezeni na dobu vydeje, ktery posila jen radek 3 displeje.
 */
public class TerminalInformacniNoLimitPrivate extends TerminalInformacniPrivate implements TerminalCommonInterface
{
    private static final String terminalName = "InfoNLPriv";

    public TerminalInformacniNoLimitPrivate(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID,
                                            int id, int ra, String vol)
    {
        super(adr, type, hasTerminalGraphicalDisplay, placeID, id, ra, vol);
    }

    @Override
    protected boolean hasUserOrdered(int chipCode)
    {
        // Same delegation as in TerminalInformacniNoLimit; keep the two in step.
        return hasUserOrdered(chipCode, false, 0);
    }

    @Override
    public String getTerminalName()
    {
        return terminalName;
    }
}
