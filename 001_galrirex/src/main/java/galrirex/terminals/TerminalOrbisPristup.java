package galrirex.terminals;

import galrirex.termutils.Display;
import galrirex.termutils.MealOrder;

/**
 * Zaklad pristupovych terminalu: ctecka posle cip, potomek v isPermitted rozhodne, zda je vstup
 * povolen. Povoleni ukaze segment 8, zakaz segment 14.
 */
public abstract class TerminalOrbisPristup extends TerminalBase implements TerminalCommonInterface
{
    public TerminalOrbisPristup(int adr, int type, boolean hasTerminalGraphicalDisplay,
            int placeID, int mode, int id, int ra, String vol)
    {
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
        String lastChip = getChipCode();
        nullData();
        int pchk = basePrimaryCheck(byteBuffer);
        if (pchk != 1)
        {
            return pchk;
        }

        boolean repeated = false;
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
            this.setSegment((byte) 14);
            this.nullData();
            LOGGER.error("Neznamy prikaz: " + this.command);
            return -1;
        }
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
