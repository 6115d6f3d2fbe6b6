/*
 * Holds the state of one menu entry for a fixed date: its order, reorder and exchange limits, the
 * serveries still open for ordering, and the text, colour and flags used to render its action
 * button. Setting the order limit also derives the exchange limit. The deadline helpers and
 * isVydejTimeExceeded all read that order limit, so setOrderLimit must be called before them.
 * Deadline strings come from DateFunction, which picks an absolute or relative variant from the
 * limit's flags.
 */
package cz.tortalin.zw.icant.db;

import cz.telroto.galrirex.utility.DateFunction;

import java.io.Serializable;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import galrirex.comm.OrderLimit;

public class CanteenItem implements Serializable {
    private CanteenLimit orderLimit;
    private CanteenLimit reorderLimit;
    /**
     * Derived in setOrderLimit from the order limit's burzaDo time.
     */
    private OrderLimit burzaLimit;
    /**
     * Maps a servery id, as a string, to its name. It holds only serveries whose ordering time had
     * not passed when they were added.
     */
    private Map<String, String> allowedServeries = new HashMap<String, String>();

    private String btOdkaz = "";
    private String btText = "";
    private boolean printMore = false;
    private boolean printBurza = false;
    private boolean printChangeServery = false;
    private boolean printButton = false;
    /**
     * Stays "unknown" until a caller sets a colour.
     */
    private String btColor = "unknown";
    private int btReason;
    private String warningText = "";
    private boolean ordered = false;

    /**
     * Stays -1 until setItemId is called.
     */
    private int itemId = -1;

    /**
     * Fixed at construction. The deadline strings, the serving check and the formatted date all
     * use this day.
     */
    private final Date date;

    private Double price;

    public CanteenItem(Date date) {
        this.date = date;
    }

    /**
     * The date parameter is checked, not the item's own date. A limit with zero days and
     * non-absolute flags is built from makeOrderTo and cancelTo, and the servery is added only if
     * its order time on that date has not passed. An exceeded servery is left out silently, and
     * adding the same id again replaces its name.
     */
    public void addAllowedServery(Date date, Time makeOrderTo, Time cancelTo, Long serveryId, String serveryName, boolean weekends) {
        OrderLimit limit = new OrderLimit(0, 0, makeOrderTo, cancelTo, false, false);
        boolean timeExceeded = limit.isLimitTimeOrderExceeded(date, weekends);
        if (!timeExceeded) {
            allowedServeries.put(serveryId.toString(), serveryName);
        }
    }

    /**
     * With an absolute order limit, the absolute helper gets daysObjednat, makeOrderTimeTo and the
     * item date, without the weekends flag. Otherwise the relative helper also receives the
     * weekends flag.
     */
    public String getLastTimeOrderAbsoluteAsString(boolean weekends) {
        if (orderLimit.isAbsoluteLimitObjednat()) {
            return DateFunction.getLastTimeOrderAbsoluteAsString(orderLimit.getDaysObjednat(),
                    orderLimit.getMakeOrderTimeTo(), date);
        }
        return DateFunction.getLastTimeOrderAsString(orderLimit.getDaysObjednat(),
                orderLimit.getMakeOrderTimeTo(), date, weekends);
    }

    /**
     * Makes the same choice as for ordering but uses the cancel flag, daysZrusit and cancelTimeTo.
     * Both branches call the order-named helpers of DateFunction.
     */
    public String getLastTimeCancelAbsoluteAsString(boolean weekends) {
        if (orderLimit.isAbsoluteLimitZrusit()) {
            return DateFunction.getLastTimeOrderAbsoluteAsString(orderLimit.getDaysZrusit(),
                    orderLimit.getCancelTimeTo(), date);
        }
        return DateFunction.getLastTimeOrderAsString(orderLimit.getDaysZrusit(),
                orderLimit.getCancelTimeTo(), date, weekends);
    }

    /**
     * Combines the item's date with the hour, minute and second of vydejDo. For example, vydejDo
     * at 13:30:00 gives 13:30:00 on the item's day, and the method returns true once the current
     * time is past that moment.
     */
    public boolean isVydejTimeExceeded() {
        Calendar limitCal = Calendar.getInstance();
        limitCal.setTime(orderLimit.getVydejDo());
        Calendar vydejCal = Calendar.getInstance();
        vydejCal.setTime(date);
        vydejCal.set(Calendar.HOUR_OF_DAY, limitCal.get(Calendar.HOUR_OF_DAY));
        vydejCal.set(Calendar.MINUTE, limitCal.get(Calendar.MINUTE));
        vydejCal.set(Calendar.SECOND, limitCal.get(Calendar.SECOND));
        return vydejCal.before(Calendar.getInstance());
    }

    // GETTERS AND SETTERS

    public String getBtOdkaz() {
        return btOdkaz;
    }

    public void setBtOdkaz(String btOdkaz) {
        this.btOdkaz = btOdkaz;
    }

    public CanteenLimit getOrderLimit() {
        return orderLimit;
    }

    public void setOrderLimit(CanteenLimit orderLimit) {
        this.orderLimit = orderLimit;
        // A null limit leaves the previous exchange limit in place. Otherwise burzaDo must be
        // non-null, and its time is used for both the order and cancel cut-offs, with zero days
        // and non-absolute flags.
        if (orderLimit != null) {
            setBurzaLimit(new OrderLimit(0, 0, new Time(orderLimit.getBurzaDo().getTime()), new Time(orderLimit.getBurzaDo().getTime()), false, false));
        }
    }

    public CanteenLimit getReorderLimit() {
        return reorderLimit;
    }

    public void setReorderLimit(CanteenLimit reorderLimit) {
        this.reorderLimit = reorderLimit;
    }

    public OrderLimit getBurzaLimit() {
        return burzaLimit;
    }

    public void setBurzaLimit(OrderLimit burzaLimit) {
        this.burzaLimit = burzaLimit;
    }

    public String getBtText() {
        return btText;
    }

    public void setBtText(String btText) {
        this.btText = btText;
    }

    public boolean isPrintMore() {
        return printMore;
    }

    public void setPrintMore(boolean printMore) {
        this.printMore = printMore;
    }

    public boolean isPrintBurza() {
        return printBurza;
    }

    public void setPrintBurza(boolean printBurza) {
        this.printBurza = printBurza;
    }

    public boolean isPrintButton() {
        return printButton;
    }

    public void setPrintButton(boolean printButton) {
        this.printButton = printButton;
    }

    public String getBtColor() {
        return btColor;
    }

    public void setBtColor(String btColor) {
        this.btColor = btColor;
    }

    public int getBtReason() {
        return btReason;
    }

    public void setBtReason(int btReason) {
        this.btReason = btReason;
    }

    public String getWarningText() {
        return warningText;
    }

    public void setWarningText(String warningText) {
        this.warningText = warningText;
    }

    public boolean isOrdered() {
        return ordered;
    }

    public void setOrdered(boolean ordered) {
        this.ordered = ordered;
    }

    public boolean isPrintChangeServery() {
        return printChangeServery;
    }

    public void setPrintChangeServery(boolean printChangeServery) {
        this.printChangeServery = printChangeServery;
    }

    public Map<String, String> getAllowedServeries() {
        return allowedServeries;
    }

    public void setAllowedServeries(Map<String, String> allowedServeries) {
        this.allowedServeries = allowedServeries;
    }

    public Date getDate() {
        return date;
    }

    public String getFormattedDate() {
        // FORMATTER is a shared SimpleDateFormat, which is not thread-safe, so each call formats
        // with its own clone.
        return ((SimpleDateFormat) CanteenServiceImpl.FORMATTER.clone()).format(date);
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }
}
