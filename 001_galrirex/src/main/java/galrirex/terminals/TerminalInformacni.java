/*
 * Information terminal that keeps the whole TerminalVydej flow but overrides the issuing step. A
 * found order is therefore displayed, but this class writes nothing for it.
 */
package galrirex.terminals;

/**
 * Informacni terminal (typ 3): projde vydej jako TerminalVydej a ukaze otevrenou objednavku
 * uzivatele v dobe vydeje, ale nic nevyda.
 */
public class TerminalInformacni extends TerminalVydej implements TerminalCommonInterface
{
    private static final String terminalName = "Informační";

    public TerminalInformacni(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID,
                              int id, int ra, String vol)
    {
        super(adr, type, hasTerminalGraphicalDisplay, placeID, id, ra, vol);
    }

    /**
     * Objednavka zustava nevydana.
     */
    @Override
    public int requestMeal(int hasUserSpecifiedOrdered)
    {
        // The argument is logged as the order id. Returning 1 without any database call leaves the
        // order as it was.
        LOGGER.info(this.getTerminalID() + " *Info* ObjId:" + hasUserSpecifiedOrdered + " jen zobrazena, nevydava se");
        return 1;
    }

    @Override
    public String getTerminalName()
    {
        return terminalName;
    }
}
