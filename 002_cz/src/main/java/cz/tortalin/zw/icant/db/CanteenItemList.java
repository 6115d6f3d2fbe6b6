/*
 * Collects CanteenItem entries built from date strings and remembers the date of the most recently
 * added one.
 */
package cz.tortalin.zw.icant.db;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CanteenItemList {

    private List<CanteenItem> canteenItems = new ArrayList<CanteenItem>();
    private Date date;

    public CanteenItemList() {}

    public List<CanteenItem> getCanteenItems() {
        return canteenItems;
    }

    public void setCanteenItems(List<CanteenItem> canteenItems) {
        this.canteenItems = canteenItems;
    }

    /**
     * Parses a yyyy-MM-dd string, stores it as the list date and inserts a new item for it at
     * index, shifting later items right. The index must be between 0 and the list size. An
     * unparsable string raises a RuntimeException before anything is stored or inserted.
     */
    public void addItem(int index, String date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        try {
            setDate(formatter.parse(date));
        } catch (ParseException e) {
            throw new RuntimeException("Není možné zpracovat datum");
        }

        getCanteenItems().add(index, new CanteenItem(this.date));
    }

    public CanteenItem getItem(int index) {
        return getCanteenItems().get(index);
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

}
