/*
 * Declares the operations on the signed-in diner. Most take untyped Object arguments and return a
 * boolean, so callers get no exception detail from this contract.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.auth.CanteenUser;

import java.util.Date;
import java.util.List;

/**
 * Operace přihlášeného strávníka volané z pohledů a z listenerů přihlášení.
 */
public interface UserController {

    boolean getBurza(Object date, Object id, Object sId, Object vId);

    boolean minusBurza(Object date, Object id);

    boolean plusBurza(Object date, Object id);

    boolean changeServery(Object vydejna, Object id);

    boolean deleteOrder(Object date, Object id);

    boolean makeOrder(Object date, Object id);

    /**
     * The overloads extend the same call, first by adding vydejna and then by adding a reorder
     * flag.
     */
    boolean makeOrder(Object date, Object id, int vydejna);

    boolean makeOrder(Object date, Object id, int vydejna, boolean reorder);

    boolean plusOrder(Object date, Object id);

    boolean minusOrder(Object date, Object id);

    double getZustatekKreditu(Date endDate);

    /**
     * This overload takes an explicit diner id and both ends of the range, while the one above
     * takes only an end date.
     */
    double getZustatekKreditu(int stravnikId, Date startDate, Date endDate);

    /**
     * Přepočte zůstatek kreditu uživatele z databáze.
     */
    double actualizeZustatekKreditu(CanteenUser user);

    /**
     * Přepočte měsíční spotřebu uživatele z databáze.
     */
    double actualizeMesicniSpotreba(CanteenUser user);

    /**
     * This is the only order check that takes a long id; the other order methods take Object.
     */
    boolean hasNeplatneOrder(Object date, long id);

    String getVydejnaName(Object id);

    boolean saveRating(Object id, Object rate);

    boolean hasUserTypeOrdered(String date, int typChodu, boolean onlyNotReceived);

    boolean makeAllDayOrder(Object date, Object id);

    CanteenUser getUser();

    String userSaveSettingAction();

    String passwordSaveSettingAction();

    double getOrdersSum(Date dateFrom, Date dateTo);

    /**
     * Adds two String range bounds to the date pair that getOrdersSum takes.
     */
    double getPaymentsSum(Date dateFrom, Date dateTo, String startRange, String endRange);

    Double getMealPrice(String datum, int chodId);

    double getMealSumPrice(String datum, int typ);

    double getMealSumPriceByOrder(String datum, int orderId);

    double getZustatekObdobi(String zustatekObd);

    double getOthersSum(String zustatekObd);

    CanteenLimit getLimitByObjednavka(String date, int id);

    CanteenLimit getLimitByChod(String date, int id);

    Date getLastOrderDate();

    String saveLocaleAction(String locale);

    String saveNotificationsAction();

    String saveAlergensAction();

    boolean isStatusBlocked();

    List<Allergen> getAllergens();

    String getOperationHash(int orderId, String orderDate, String orderStatus);

    /**
     * Takes the same three values as getOperationHash, except that the order id is a String here
     * rather than an int.
     */
    boolean isOperationHashEquals(String operationHash, String orderId, String orderDate, String orderStatus);
}
