package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.auth.CanteenUser;

import java.util.Date;

import org.springframework.transaction.annotation.Transactional;

/**
 * Methods returning boolean report true when an error occurred and false on success.
 */
public interface CanteenService {

    /**
     * Metoda provede přepočet aktuálního zůstatku z historie plateb a agregovanou
     * spotřebou pro signalizaci zůstatku
     *
     * @param user uživatel, jehož zůstatek se přepočítává
     * @return vypočítaný zůstatek
     */
    double actualizeZustatekKreditu(CanteenUser user);

    /**
     * Metoda provede přepočet aktuální spotřeby a agregované spotřeby
     * a signalizace celkové spotřeby za aktuální období
     *
     * @param user uživatel, jehož spotřeba se přepočítává
     * @return vypočítaná spotřeba
     */
    double actualizeMesicniSpotreba(CanteenUser user);

    @Transactional
    boolean getBurza(CanteenUser user, Object order, int serveryId, int chod);

    /**
     * Provede zrušení objednávky. Delete zároveň kontroluje default situace a
     * vyhodí true s chybou pouze v případě, kdy je ze strany SQL chyba nebo při vyjímce
     *
     * @return true s errorem nebo při chybě, jinak false
     */
    @Transactional
    boolean deleteOrder(CanteenUser user, Object o, int serveryId);

    /**
     *  Plus objednávka klepnutím na znaménko plus, provede Make order
     *
     * @return true s errorem, false ok
     */
    @Transactional
    boolean plusOrder(CanteenUser user, Object o, int serveryId);

    /**
     * Minus objednávka klepnutím na znaménko mínus, odděleno od delete, provede
     * Update korekce na 0
     *
     * @return true s errorem, false ok
     */
    @Transactional
    boolean minusOrder(CanteenUser user, Object obj, int serveryId);

    /**
     * Zvýšení objednávky klepnutím na znaménko plus v modálním okně
     *
     * @return true s errorem, false ok
     */
    @Transactional
    boolean plusBurza(CanteenUser user, Object o, int serveryId);

    /**
     * Snížení objednávky klepnutím na znaménko mínus v modalním okne
     *
     * @return true s errorem, false ok
     */
    @Transactional
    boolean minusBurza(CanteenUser user, Object o, int serveryId);

    /**
     * Vytvoření objednávky proti danému modulu
     *
     * @param o objednávkový objekt pro vytvoření
     * @param count počet objednaných kusů
     * @param serveryId id dané výdejny
     * @param weekends true pokud se jedná o objednávku v době víkendu
     *
     * @return true s errorem, false ok
     */
    @Transactional
    boolean makeOrder(CanteenUser user, Object o, int count, int serveryId, boolean weekends);

    /**
     * Vytvoření volby z poslední objednávky
     *
     * @return true s errorem, false ok
     */
    @Transactional
    boolean makeAllDayOrder(CanteenUser user, Object obj, int serveryId);

    /**
     * Sums orders between the two dates for the user.
     */
    @Transactional
    public double getOrdersSum(CanteenUser user, Date dateFromSql, Date dateToSql);

    public double getZustatekObdobi(CanteenUser user, String string);

    /**
     * Returns true on error, as the other boolean methods here do.
     */
    @Transactional
    boolean changeServery(CanteenUser user, int fromServeryId, int toServeryId);

    public boolean hasUserTypeOrdered(CanteenUser user, Date date, int typeId, boolean weekends);

    public double getOthersSum(CanteenUser user, String string);

    public double getCenaChodu(CanteenUser user, String chod, int time, int serveryId);

    public double getCenaObjednavky(CanteenUser user, String chod, int orderTimes, int serveryId);

    public CanteenLimit getLimit(CanteenUser user, Date date, int vydejna, int chodId);

    public Long getUserTypeOrdered(CanteenUser user, Date date, int typeId, boolean weekends);

}
