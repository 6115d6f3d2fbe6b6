/*
 * Mutable holder of a start date and an end date, both null until set; nothing here checks that
 * the start comes before the end.
 */
package cz.tortalin.zw.icant.db;

import java.util.Date;

/**
 * Rozsah dat pro přehled plateb.
 */
public class PaymentModel {

    private Date startDate;
    private Date endDate;

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
