/*
 * Plain mutable bean: every field starts null and is filled through setters, and the amount is
 * kept as BigDecimal so money sums avoid binary rounding.
 */
package cz.tortalin.zw.icant.db;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Jedna položka historie konta: platba nebo objednávka.
 */
public class HistoryDto {

    /**
     * Null until setDate is called; nothing here checks its range or order.
     */
    private Date date;
    private String description;
    private BigDecimal price;

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }
}
