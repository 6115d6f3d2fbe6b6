package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.auth.CanteenUser;

import java.util.Date;

import org.springframework.transaction.annotation.Transactional;

/**
 * Methods returning boolean report true on success and false when refused or on an error.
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
    boolean getBurza(CanteenUser user, Object datumSQL, int chodId, int vydejnaId);

    /**
     * Provede zrušení objednávky. Delete zároveň kontroluje default situace a
     * vrátí false, když zrušení kontrolou neprojde, při chybě SQL nebo při vyjímce
     *
     * @return true ok, false při chybě
     */
    @Transactional
    boolean deleteOrder(CanteenUser user, Object datumSQL, int objednavkaId);

    /**
     *  Plus objednávka klepnutím na znaménko plus, provede Make order
     *
     * @return true ok, false s chybou
     */
    @Transactional
    boolean plusOrder(CanteenUser user, Object datumSQL, int objednavkaId);

    /**
     * Minus objednávka klepnutím na znaménko mínus, odděleno od delete, provede
     * Update korekce na 0
     *
     * @return true ok, false s chybou
     */
    @Transactional
    boolean minusOrder(CanteenUser user, Object datumSQL, int objednavkaId);

    /**
     * Zvýšení objednávky klepnutím na znaménko plus v modálním okně
     *
     * @return true ok, false s chybou
     */
    @Transactional
    boolean plusBurza(CanteenUser user, Object datumSQL, int objednavkaId);

    /**
     * Snížení objednávky klepnutím na znaménko mínus v modalním okne
     *
     * @return true ok, false s chybou
     */
    @Transactional
    boolean minusBurza(CanteenUser user, Object datumSQL, int objednavkaId);

    /**
     * Vytvoření objednávky proti danému modulu
     *
     * @param datumSQL datum
     * @param chodId id chodu
     * @param vydejnaId id dané výdejny
     * @param reorder smaže dosavadní objednávky stejného typu chodu a nekontroluje kredit
     *
     * @return true ok, false s chybou
     */
    @Transactional
    boolean makeOrder(CanteenUser user, Object datumSQL, int chodId, int vydejnaId, boolean reorder);

    /**
     * Vytvoření volby z poslední objednávky
     *
     * @return true ok, false s chybou
     */
    @Transactional
    boolean makeAllDayOrder(CanteenUser user, Object datumSQL, int chodId);

    /**
     * Sums orders between the two dates for the user.
     */
    @Transactional
    public double getOrdersSum(CanteenUser user, Date dateFromSql, Date dateToSql);

    public double getZustatekObdobi(CanteenUser user, String obdobi);

    /**
     * Returns true on success, as the other boolean methods here do.
     */
    @Transactional
    boolean changeServery(CanteenUser user, int vydejnaId, int objednavkaId);

    public boolean hasUserTypeOrdered(CanteenUser user, Date datum, int typChodu, boolean jenNevydane);

    public double getOthersSum(CanteenUser user, String obdobi);

    public double getCenaChodu(CanteenUser user, String datumSQL, int id, int type);

    public double getCenaObjednavky(CanteenUser user, String datumSQL, int id, int type);

    public CanteenLimit getLimit(CanteenUser user, Date datum, int id, int type);

    public Long getUserTypeOrdered(CanteenUser user, Date datum, int typChodu, boolean jenNevydane);

}
