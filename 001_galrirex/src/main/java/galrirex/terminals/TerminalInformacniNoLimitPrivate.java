package galrirex.terminals;

import galrirex.util.StringConvertor;

/**
 * Informacni terminal (typ 311) bez omezeni na dobu vydeje, ktery posila jen radek 3 displeje.
 */
public class TerminalInformacniNoLimitPrivate extends TerminalInformacniNoLimit implements TerminalCommonInterface
{
    private static final String terminalName = "InfoNLPriv";

    public TerminalInformacniNoLimitPrivate(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID,
                                            int id, int ra, String vol)
    {
        super(adr, type, hasTerminalGraphicalDisplay, placeID, id, ra, vol);
    }

    @Override
    protected void setInformationDisplay()
    {
        this.getDisplay().nullDisplay();
        String str = StringConvertor.addWhiteSpacesTo14(this.getTempDisplayText()) + (char)(this.getSegment() + '0') + '0' + this.getMealBeep();
        this.getDisplay().setEXPosition(str, 3);
        LOGGER.debug(this.getTerminalID() + " *Display* dpos:3 " + str);
    }

    @Override
    public String getTerminalName()
    {
        return terminalName;
    }
}
