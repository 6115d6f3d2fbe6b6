/*
 * Mutable result of an order lookup: the order number and status are set together through
 * setOrder, and the meal name and last issue time stay null until set.
 */
package galrirex.termutils;

/**
 * Vysledek hledani objednavky pro vydej: cislo objednavky a stav (1 objednano a povoleno zde,
 * 0 nic nezjisteno, -1 neobjednano, -2 jen vydane, -3 jiny terminal, -99 chyba SQL).
 */
public class MealOrder {

    private int orderNumber;
    private int status;
    private String mealName;
    private String requestTime;

    public MealOrder(int orderNumber, int status) {
        setOrder(orderNumber, status);
    }

    /**
     * Final because the constructor calls it, so no subclass override can run before the
     * subclass's own fields exist.
     */
    public final void setOrder(int orderNumber, int status) {
        this.orderNumber = orderNumber;
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public String getMealName() {
        return mealName;
    }

    public void setMealName(String mealName) {
        this.mealName = mealName;
    }

    /**
     * Cas posledniho vydeje objednavky.
     */
    public void setRequestTime(String requestTime) {
        this.requestTime = requestTime;
    }
}
