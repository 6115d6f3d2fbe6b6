package galrirex.comm;

import cz.telroto.galrirex.utility.DateFunction;

import java.util.Calendar;
import java.util.Date;

/**
 *
 *
 * Trida ktera drzi informaci o povolenosti objendani a zruseni
 */
public class OrderLimit {

    /**
     * Pocet dnu
     */
    private int daysZrusit;
    private int daysObjednat;
    /**
     * Dany den v tomto case
     */
    private Date makeOrderTimeTo;
    private Date cancelTimeTo;
    /**
     * True pro absolutni limit objednavani
     */
    private boolean absoluteLimitObjednat;
    /**
     * True pro absolutni limit ruseni
     */
    private boolean absoluteLimitZrusit;

    /**
     *
     * @param daysObjednat pocet dnu za ktere lze objednat
     * @param daysZrusit pocet dnu do ktere lze zrusit
     * @param makeOrderTo do ktere hodiny lze objednat
     * @param cancelTo do ktere hodiny lze orusit
     * @param absoluteLimitObjednat Zda se ma pouzit absolutni nebo relativni objednavani
     * @param absoluteLimitZrusit Zda se ma pouzit absolutni nebo relativni preruseni objednavky
     */
    public OrderLimit(int daysObjednat, int daysZrusit, Date makeOrderTo, Date cancelTo, boolean absoluteLimitObjednat, boolean absoluteLimitZrusit) {
        // Values are stored without checks. A null date goes straight to DateFunction on the next
        // limit test.
        setDaysObjednat(daysObjednat);
        setDaysZrusit(daysZrusit);
        setMakeOrderTimeTo(makeOrderTo);
        setCancelTimeTo(cancelTo);
        this.absoluteLimitObjednat = absoluteLimitObjednat;
        this.absoluteLimitZrusit = absoluteLimitZrusit;
    }

    /**
     * Zda je limit na objednavani prekrocen
     * @param datumObjednavky
     * @param saturdaySunday
     * @return true = cas je prekrocen
     */
    public boolean isLimitTimeOrderExceeded(Date datumObjednavky, boolean saturdaySunday) {
        // In relative mode, saturdaySunday is passed on to the deadline calculation. Absolute mode
        // ignores it.
        Date lastTimeOrder;
        if (isAbsoluteLimitObjednat()) {
            lastTimeOrder = DateFunction.getLastTimeOrderAbsolute(this.getDaysObjednat(), this.getMakeOrderTimeTo(), datumObjednavky);
        } else {
            lastTimeOrder = DateFunction.getLastTimeOrderRelative(this.getDaysObjednat(), this.getMakeOrderTimeTo(), datumObjednavky, saturdaySunday);
        }
        // Compares against the current system clock, so the answer changes over time. At exactly
        // the deadline the limit is not yet exceeded.
        return Calendar.getInstance().getTime().after(lastTimeOrder);
    }

    /**
     * Zda je limit na zruseni  prekrocen
     * @param datumZruseni
     * @param saturdaySunday
     * @return true = cas je prekrocen
     */
    public boolean isLimitTimeCancelExceeded(Date datumZruseni, boolean saturdaySunday) {
        // Despite its name, this holds the cancel deadline. It is built by the same DateFunction
        // helpers as ordering, but from the cancel days and cancel time.
        Date lastTimeOrder;
        if (isAbsoluteLimitZrusit()) {
            lastTimeOrder = DateFunction.getLastTimeOrderAbsolute(this.getDaysZrusit(), this.getCancelTimeTo(), datumZruseni);
        } else {
            lastTimeOrder = DateFunction.getLastTimeOrderRelative(this.getDaysZrusit(), this.getCancelTimeTo(), datumZruseni, saturdaySunday);
        }
        return Calendar.getInstance().getTime().after(lastTimeOrder);
    }

    public int getDaysZrusit() {
        return daysZrusit;
    }

    public int getDaysObjednat() {
        return daysObjednat;
    }

    /**
     * Returns the stored Date itself. Date is mutable, so changing the returned object changes
     * this limit.
     */
    public Date getMakeOrderTimeTo() {
        return makeOrderTimeTo;
    }

    public Date getCancelTimeTo() {
        return cancelTimeTo;
    }

    public void setDaysZrusit(int daysZrusit) {
        this.daysZrusit = daysZrusit;
    }

    public void setDaysObjednat(int daysObjednat) {
        this.daysObjednat = daysObjednat;
    }

    public void setMakeOrderTimeTo(Date makeOrderTimeTo) {
        this.makeOrderTimeTo = makeOrderTimeTo;
    }

    public void setCancelTimeTo(Date cancelTimeTo) {
        this.cancelTimeTo = cancelTimeTo;
    }

    public boolean isAbsoluteLimitObjednat() {
        return absoluteLimitObjednat;
    }

    public void setAbsoluteLimitObjednat(boolean absoluteLimitObjednat) {
        this.absoluteLimitObjednat = absoluteLimitObjednat;
    }

    public boolean isAbsoluteLimitZrusit() {
        return absoluteLimitZrusit;
    }

    public void setAbsoluteLimitZrusit(boolean absoluteLimitZrusit) {
        this.absoluteLimitZrusit = absoluteLimitZrusit;
    }
}
