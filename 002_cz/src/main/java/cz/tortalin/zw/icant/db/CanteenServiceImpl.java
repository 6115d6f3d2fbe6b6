/*
 * Books, adds to, reduces, cancels and moves a diner's meal orders in tobjednavky through Spring's
 * JdbcTemplate, passes unserved pieces between diners through the Burza flag, and reports prices,
 * balances and period sums. makeOrder, plusOrder, minusOrder and deleteOrder parse datumSQL with a
 * clone of FORMATTER, get a limit from getLimit and check its deadline before writing. makeOrder,
 * plusOrder and getBurza price the piece with getCenaChodu and deduct it from the CanteenUser
 * balance in memory before writing. After a change they call donationFunction.rewritePrices for
 * the diner, refresh monthly usage when enabled and write an audit record.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.functions.AuditFunction;
import cz.tortalin.zw.icant.functions.DonationFunction;

import java.math.BigDecimal;
import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.transaction.annotation.Transactional;

import galrirex.comm.OrderLimit;

/**
 * Implementace hlavního modulu pro knihování obědů.
 */
public class CanteenServiceImpl extends JdbcDaoSupport implements CanteenService {

    private static final Log LOGGER = LogFactory.getLog(CanteenServiceImpl.class);
    /**
     * Parses the yyyy-MM-dd strings passed as datumSQL. A string in another form makes the callers
     * return false before any write. SimpleDateFormat is not thread-safe, so each use takes its own
     * clone.
     */
    public static final SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Cesta k AuditFunction.
     */
    @Autowired
    private AuditFunction auditFunction;
    /**
     * Cesta k DonationFunction.
     */
    @Autowired
    private DonationFunction donationFunction;
    /**
     * Cesta k globálním nastavením.
     */
    @Autowired
    private CanteenSetting globalSetting;

    /**
     * Uzamknout tabulku burzy, zkontrolovat kredit, snizit pocet dostupnych kusu v burze a zvysit pocet kusu uzivateli.
     *
     * @param user uzivatel
     * @param datumSQL datum objednavky
     * @return true pokud se prevzeti z burzy povedlo
     */
    @Transactional
    @Override
    public synchronized boolean getBurza(CanteenUser user, java.lang.Object datumSQL, int chodId, int vydejnaId) {
        // synchronized serializes calls on this instance, and @Transactional keeps the count,
        // insert, donor update and delete in one transaction. Type 1 prices chodId directly, and
        // the price is taken before any write, so the diner's piece count used by getCenaChodu is
        // the one before this take.
        double cenaChodu = getCenaChodu(user, (String) datumSQL, chodId, 1);

        // Passes when the balance covers the price, or, for a user whose credit is not checked,
        // when the balance reaches the price plus getMaxKredit(). Example: balance 30, price 40,
        // getMaxKredit() of -50: the first test fails, the second holds because 30 >= -10. With
        // getMaxKredit() at 0 the second test is no looser than the first.
        if (user.getZustatekKreditu() >= cenaChodu || (!user.isKontrolovatKredit() && user.getZustatekKreditu() >= cenaChodu + user.getMaxKredit())) {
            // Only the in-memory balance is reduced here. actualizeZustatekKreditu below replaces
            // it with the value computed from the database; a refusal gives it back.
            user.setZustatekKreditu(user.getZustatekKreditu() - cenaChodu);
        } else {
            LOGGER.info("Nedostatek kreditu pro prevzeti chodId:" + chodId + " z burzy na den: " + datumSQL + ". Cena: " + cenaChodu + user.getInfoForDebug());
            return false;
        }

        // vybrat jen objednavky, ktere odpovidaji velikosti porce, pokud se ji pouziva
        String sql = "SELECT IFNULL(SUM(kusu),0) as pocetKs FROM tobjednavky "
                + "JOIN tstravnici ON tobjednavky.stravnik_id = tstravnici.stravnik_id "
                + "JOIN tkategorie ON tstravnici.kategorie_id=tkategorie.kategorie_id "
                + "WHERE datum = ? AND chod_id = ? AND Kusu > VydanoKusu AND Burza = 1 AND (tkategorie.velikostPorce is null OR tkategorie.velikostPorce = 0 OR tkategorie.velikostPorce = ?) ";
        // vybrat jen objednavky pro kteryz je jidelna fixni
        Object[] args;
        // For a user with a fixed vydejna only pieces offered at vydejnaId are counted; otherwise
        // pieces at any vydejna count, while the donor search further down always filters by
        // vydejnaId.
        if (user.isFixVydejna()) {
            sql = sql + "AND tobjednavky.vydejna_id = ? ";
            args = new Object[]{datumSQL.toString(), chodId, user.getVelikostPorce(), vydejnaId};
        } else {
            args = new Object[]{datumSQL.toString(), chodId, user.getVelikostPorce()};
        }
        // SUM over no rows is NULL, so IFNULL turns an empty Burza into 0 and queryForObject
        // always gets one integer. Only rows with unserved pieces (Kusu > VydanoKusu) that are
        // offered (Burza = 1) and whose diner's category has a portion size that is unset, 0 or
        // equal to the user's are counted.
        int pocetKs = getJdbcTemplate().queryForObject(sql, Integer.class, args);

        if (pocetKs == 0) {
            LOGGER.warn("Chyba pri prevzeti chodId:" + chodId + " z burzy na den: " + datumSQL + ". Cena: " + cenaChodu + user.getInfoForDebug() + " jidlo jiz neexistuje");
            // Nothing is taken, so the price deducted above is given back.
            user.setZustatekKreditu(user.getZustatekKreditu() + cenaChodu);
            return false;
        } else {
            LOGGER.info("++BURZA++ pocet dostupnych kusu: " + pocetKs + " den: " + datumSQL + " chodId:" + chodId + " " + user.getInfoForDebug());
        }

        //kontrola mozna jen kdyz je nastaveno ze pravidlem muze mit jen jedno jidlo na vydejne
        if (user.isOnlyOneMessPerMeal() && !user.isHromadny()) {

            // Counts the pieces this diner already has of chodId that day at vydejnaId, whether
            // offered or not; any piece at all refuses the take.
            pocetKs = getJdbcTemplate().queryForObject("SELECT IFNULL(SUM(kusu),0) as pocetKs FROM tobjednavky  WHERE vydejna_id=? AND datum=? AND chod_id=?  AND stravnik_id = ?", Integer.class, vydejnaId, datumSQL.toString(), chodId, user.getId()); // kolik takových objednávek stravník má
            if (pocetKs > 0) {
                LOGGER.error("Chyba pri prevzeti chodId:" + chodId + " z burzy na den: " + datumSQL + ". Cena: " + cenaChodu + user.getInfoForDebug() + " stravnik jiz ma objednavku");
                user.setZustatekKreditu(user.getZustatekKreditu() + cenaChodu);
                return false;
            } else {
                LOGGER.info("++BURZA++ pocet objednanych kusu: " + pocetKs + " den: " + datumSQL + " chodId:" + chodId + " " + user.getInfoForDebug());

                // With the one-per-meal rule a duplicate key sets Kusu to 1 instead of adding to
                // it, so a zero-piece row of this diner comes back as exactly one piece and is
                // taken off the Burza.
                sql = "insert into tobjednavky (Stravnik_Id, Jidelna_Id, Vydejna_Id, Datum, Chod_Id, Kusu, CasObj, DatumObj, ZdrojObj_Id) "
                        + "values (?, 0, ?, ?, ?, 1, CURTIME(),CURDATE(), 3) ON DUPLICATE KEY UPDATE Kusu=1, Burza = 0, BurzaDatumCas = null"; // update pokud byl objednán 0 kusů

            }
        } else {
            // Without the rule a duplicate key adds one piece to the diner's existing row and
            // takes it off the Burza. Example: an existing Kusu of 2 becomes 3.
            sql = "insert into tobjednavky (Stravnik_Id, Jidelna_Id, Vydejna_Id, Datum, Chod_Id, Kusu, CasObj, DatumObj, ZdrojObj_Id) "
                    + "values (?, 0, ?, ?, ?, 1, CURTIME(),CURDATE(), 3) ON DUPLICATE KEY UPDATE Kusu=Kusu + 1, Burza = 0, BurzaDatumCas = null"; // update pokud byl objednán 0 kusů
        }

        // The taker's row is written before the donor is looked up, with source ZdrojObj_Id 3 and
        // Jidelna_Id 0 as in makeOrder. On a duplicate key the row gets Burza = 0, which keeps the
        // taker's own row out of the donor search that follows.
        getJdbcTemplate().update(sql, user.getId(), vydejnaId, datumSQL.toString(), chodId);

        // najit stravnika jehoz jidlo prijimam
        int stravnikId = getJdbcTemplate().queryForObject("SELECT tobjednavky.stravnik_id FROM tobjednavky "
                + " JOIN tstravnici ON tobjednavky.stravnik_id = tstravnici.stravnik_id"
                + " JOIN tkategorie ON tstravnici.kategorie_id=tkategorie.kategorie_id "
                + " WHERE tobjednavky.vydejna_id=? AND datum=? AND chod_id=?  "
                + "AND Kusu > VydanoKusu AND Burza = 1 AND (tkategorie.velikostPorce is null OR tkategorie.velikostPorce = 0 OR tkategorie.velikostPorce = ?) ORDER BY BurzaDatumCas LIMIT 1 FOR UPDATE", Integer.class, vydejnaId, datumSQL.toString(), chodId, user.getVelikostPorce());

        // The donor came from the query above: the offered row at vydejnaId with matching portion
        // size and the oldest BurzaDatumCas, which plusBurza stamps when a piece is offered, so
        // the earliest offer is served first. FOR UPDATE locks that row for the transaction; with
        // no match queryForObject throws EmptyResultDataAccessException and Spring rolls the
        // transaction back. This update takes one piece from that donor's oldest offered row.
        getJdbcTemplate().update("UPDATE tobjednavky SET Kusu=Kusu-1 WHERE vydejna_id=? AND datum=? AND chod_id=?  "
                + "AND Kusu > VydanoKusu AND Burza = 1 AND stravnik_id = ? ORDER BY BurzaDatumCas LIMIT 1", vydejnaId, datumSQL.toString(), chodId, stravnikId);

        // The delete that follows removes at most one offered row at vydejnaId, date and chodId
        // that has fallen below one piece and never had a piece served, oldest BurzaDatumCas
        // first; it matches on those columns only.
        LOGGER.info("++BURZA++ snizuji pocet kusu u objednavkek  den: " + datumSQL + " chodId:" + chodId + " " + user.getInfoForDebug());
        // zrusit nulove objednavky
        getJdbcTemplate().update("DELETE FROM tobjednavky WHERE Vydejna_Id=? AND datum=? AND chod_id=? AND Kusu < 1 AND VydanoKusu = 0 AND Burza = 1 ORDER BY BurzaDatumCas LIMIT 1",
                vydejnaId, datumSQL.toString(), chodId);

        // nastaveni cen
        if (!donationFunction.rewritePrices(user.getId(), datumSQL)) {
            // Both diners' piece counts changed, so rewritePrices runs for the taker here and for
            // the donor in the next check.
            LOGGER.error("Nepovedlo se prepsat ceny pro prevzeti z burzy na den: " + datumSQL + ". Cena: " + cenaChodu + user.getInfoForDebug());
            return false;
        }

        if (!donationFunction.rewritePrices(stravnikId, datumSQL)) {
            LOGGER.error("Nepovedlo se prepsat ceny pro prevzeti z burzy na den: " + datumSQL + ". Cena: " + cenaChodu + " strID: " + stravnikId);
            return false;
        }

        actualizeZustatekKreditu(user);

        // Monthly usage is recomputed from the database only when the global setting enables it.
        if (globalSetting.isSpotrebaAvailable()) {
            actualizeMesicniSpotreba(user);
        }

        // AuditFunction
        String log = "***OBJEDNANO+BURZA*** Prevzeto jidlo chodId:" + chodId + "od uzivatele strId: " + stravnikId + " na den:" + datumSQL + ". Cena: " + cenaChodu + " uzivatelem:"
                + user.getInfoForDebug();
        LOGGER.info(log);
        // The audit record goes in last, only after every step above has passed, under the BURZA
        // type and the taker's id; the donor gets no audit record here.
        auditFunction.audit(user.getId(), AuditFunction.AuditType.BURZA.getTypeId(), log);

        return true;
    }

    /**
     * Uzamknout burzovni tabulku, odebrat z burzy a odmitnout tim pridelit z burzy (odebrat pouze burza priznak).
     *
     * @param user uzivatel
     * @param datumSQL datum
     * @param objednavkaId id objednavky
     */
    @Transactional
    @Override
    public boolean minusBurza(CanteenUser user, java.lang.Object datumSQL, int objednavkaId) {
        // Clears the Burza flag on the diner's own order and restamps BurzaDatumCas; the
        // stravnik_id filter means another diner's objednavkaId changes no row, yet the method
        // still returns true and audits. datumSQL only feeds the log text.
        getJdbcTemplate().update("update tobjednavky SET Burza=0, BurzaDatumCas=NOW() WHERE Objednavka_Id=? AND stravnik_id = ?", objednavkaId, user.getId());
        String log = new StringBuilder().append("***BURZA*** Objednavka ObjId:").append(objednavkaId).append(" na den:")
                .append(datumSQL).append(" ").append("odebrana z burzy ").append("uzivatelem:").append(user.getInfoForDebug())
                .toString();
        LOGGER.info(log);
        auditFunction.audit(user.getId(), AuditFunction.AuditType.BURZA.getTypeId(), log);
        return true;
    }

    /**
     * Uzamknout burzovni tabulku, pridat na burzu s aktualni datum.
     *
     * @param user uzivatel
     * @param datumSQL datum
     * @param objednavkaId id objednavky
     */
    @Transactional
    @Override
    public boolean plusBurza(CanteenUser user, java.lang.Object datumSQL, int objednavkaId) {

        // Sets Burza = 1 with BurzaDatumCas = NOW(); getBurza takes donors by oldest
        // BurzaDatumCas, so an order offered again joins the back of the queue. Only a row of this
        // diner matches, no limit, credit or price check runs, and datumSQL only feeds the log.
        getJdbcTemplate().update("update tobjednavky SET Burza=1, BurzaDatumCas=NOW() WHERE Objednavka_Id=? AND stravnik_id = ?", objednavkaId, user.getId());

        String log = new StringBuilder().append("***BURZA*** Objednavka ObjId:").append(objednavkaId).append(" na den:")
                .append(datumSQL).append(" ").append("dana do burzy ").append("uzivatelem:").append(user.getInfoForDebug())
                .toString();
        LOGGER.info(log);
        auditFunction.audit(user.getId(), AuditFunction.AuditType.BURZA.getTypeId(), log);
        return true;
    }

    /**
     * Uzamkne tabulku objednávek, zkontroluje limit a smaze objednavku. Do tabulky plateb prida vratku u objednavek se zdrojem 8.
     *
     * @param user uzivatel
     * @param datumSQL datum
     * @param objednavkaId id objednavky
     */
    @Transactional
    @Override
    public boolean deleteOrder(CanteenUser user, java.lang.Object datumSQL, int objednavkaId) {

        // zkontrolovat limity objednavek
        Date datum;
        try {
            // SimpleDateFormat is lenient by default, so an out-of-range field such as a month of
            // 13 is rolled forward into a valid date rather than raising ParseException.
            datum = ((SimpleDateFormat) FORMATTER.clone()).parse((String) datumSQL);
        } catch (ParseException ex) {
            LOGGER.error("Chyba při rušení (delete) objednávky. Nebylo možné Parsovat datum. Datum: " + datumSQL + " ObjId: " + objednavkaId + " . " + user.getInfoForDebug());
            return false;
        }

        // Type 2 reaches the rtr_sablony template through the order row: its chod_id, Vydejna_Id
        // and date, further filtered by user.getVydejna(), the weekday of datum and the user's
        // category. A null limit means no template row or a lookup error.
        OrderLimit limit = getLimit(user, datum, objednavkaId, 2);
        if (limit == null) {
            LOGGER.error("Chyba při rušení (delete) objednávky. Nebyl vytvořen objekt limitu Datum: " + datumSQL + " ObjId: " + objednavkaId + " . " + user.getInfoForDebug());
            return false;
        }

        // Cancelling checks the cancel deadline, whereas makeOrder and plusOrder check the order
        // deadline; globalSetting.isWeekends() is passed through to OrderLimit.
        if (limit.isLimitTimeCancelExceeded(datum, globalSetting.isWeekends())) {
            LOGGER.info("Nebylo možné zrušit (delete) objedávku. Vypršel časový limit. Datum: " + datumSQL + " ObjId: " + objednavkaId + " . " + user.getInfoForDebug());
            return false;
        }

        // načíst typ objednávky
        if (getTypObjednavky(objednavkaId) == 8) {
            // Orders whose ZdrojObj_Id is 8 get a refund row in tplatby, priced before the delete
            // below because the type 2 price lookup reads chod_id from the order row.
            // actualizeZustatekKreditu leaves source 8 orders out of its order sum, so for them
            // the balance moves only through tplatby rows such as this one.
            double cenaChodu = 0;
            // For a user on the whole-day or fixed-order rule the refund is getOrdersSum for the
            // single day from datum to datum, matching the delete below, which then covers every
            // unserved order of that day.
            if (!user.isSpecCelyDen() && !user.isSpecPevneObjednavky()) {
                cenaChodu = getCenaChodu(user, (String) datumSQL, objednavkaId, 2);
            } else {
                // odecist celodenni predpis
                cenaChodu = getOrdersSum(user, datum, datum);
            }

            // přidat vratku
            String sql = "INSERT INTO tplatby (Stravnik_Id, Castka, DatumPlatby, ZpusobPlatby_Id, DruhPlatby_Id) values (?, ?, CURDATE(), 9, 1)";

            // The refund is dated CURDATE() with ZpusobPlatby_Id 9 and DruhPlatby_Id 1;
            // actualizeZustatekKreditu counts it only if that payment kind has DruhPlatbyKonto >
            // 0.
            getJdbcTemplate().update(sql, user.getId(), cenaChodu);
        }

        String sql;
        // With usePlatne the row is kept and marked Platne = -1, which the price, balance and
        // usage queries here skip through their Platne >= 0 filters; otherwise it is deleted, but
        // only while it still has pieces. Both forms require VydanoKusu = 0, so an order with a
        // served piece is never touched.
        if (globalSetting.isUsePlatne()) {
            sql = "UPDATE tobjednavky SET Platne = -1 WHERE VydanoKusu=0 AND stravnik_id = ? AND vydejna_id = ? and datum = ?";
        } else {
            sql = "DELETE FROM tobjednavky WHERE VydanoKusu=0 AND kusu > 0 AND stravnik_id = ? AND vydejna_id = ? and datum = ? ";
        }

        // Without the whole-day or fixed-order rule only objednavkaId is affected; with either
        // rule every unserved order of the diner that day at user.getVydejna() goes, and
        // objednavkaId only chooses the limit and the refund check.
        if (!user.isSpecCelyDen() && !user.isSpecPevneObjednavky()) {
            sql = sql + "  AND Objednavka_Id=?"; // omezit jen na jednu objednavku
        }

        // The positional list lets the value count follow the condition above: three values, or
        // four with the order id.
        List args = new ArrayList();
        args.add(0, user.getId());
        args.add(1, user.getVydejna());
        args.add(2, datumSQL);

        if (!user.isSpecCelyDen() && !user.isSpecPevneObjednavky()) {
            args.add(3, objednavkaId);
        }

        getJdbcTemplate().update(sql, args.toArray());

        // nastaveni cen
        if (!donationFunction.rewritePrices(user.getId(), datumSQL)) {
            LOGGER.error("Nepovedlo se prepsat ceny pro zruseni (delete) objednavky na den: " + datumSQL + user.getInfoForDebug());
            return false;
        }

        // The balance is reloaded from the database, so the refund row and the removed order both
        // show in it; unlike makeOrder, nothing was deducted in memory first.
        actualizeZustatekKreditu(user);

        if (globalSetting.isSpotrebaAvailable()) {
            actualizeMesicniSpotreba(user);
        }

        // AuditFunction
        String log = new StringBuilder().append("***ZRUSENO*** (delete) Objednavka ObjId:").append(objednavkaId).append(" na den:")
                .append(datumSQL).append(" ").append("uzivatelem:")
                .append(user.getInfoForDebug()).toString();
        LOGGER.info(log);
        auditFunction.audit(user.getId(), AuditFunction.AuditType.DELETE.getTypeId(), log);
        return true;
    }

    /**
     * Objedná zadaný chod a k němu po jednom chodu z každého dalšího typu chodu na daný den.
     *
     * @param user uzivatel
     * @param datumSQL datum
     * @param chodId id chodu
     */
    @Transactional
    @Override
    public boolean makeAllDayOrder(CanteenUser user, java.lang.Object datumSQL, int chodId) {
        // The requested course is ordered first at the user's own vydejna; its result is not
        // checked, so the query below runs even if that order was refused.
        makeOrder(user, datumSQL, chodId, user.getVydejna(), false);

        // The requested course's typChodu is excluded, so the query adds only courses of other
        // types.
        int excludeTypChodu = getTypChodu(chodId);
        String strDt = datumSQL.toString();

        // For each other typChodu, picks the lowest cid that is shown, approved and priced for the
        // user's category on the day, whose template at that vydejna is valid and is the
        // top-priority one for the weekday, that still has capacity (jidel_max above the summed
        // pieces of valid orders), and for which the diner has no zero-piece row. GROUP BY
        // typchodu yields one cid per type.
        String sql = "SELECT MIN(cid)"
                + " FROM jidlo"
                + " JOIN tchody ON jidlo.cid = tchody.chod_id"
                + " JOIN tcenik ON jidlo.cid  = tcenik.chod_id"
                + " JOIN rtr_sablony ON jidlo.cid  = rtr_sablony.variant AND rtr_sablony.id_misto = jidlo.id_misto "
                + " WHERE typChodu <> ? AND tchody.zobrazitchod = 1 AND jidlo.datum = ? AND jidlo.schvaleno = 1"
                + " AND cid NOT IN (SELECT chod_id FROM tobjednavky AS tobj WHERE jidlo.cid = tobj.chod_id AND jidlo.datum = tobj.datum AND jidlo.id_misto = tobj.vydejna_id AND tobj.stravnik_id = ? AND kusu = 0)"
                + " AND tcenik.kategorie_id = ? AND (tcenik.platnostcenyod <= ?) AND ((tcenik.platnostcenydo >= ?) OR (tcenik.platnostcenydo IS NULL))"
                + " AND rtr_sablony.platiOd <= ? AND rtr_sablony.platiDo >= ?  AND ((rtr_sablony.id_kategorie = 0) or (rtr_sablony.id_kategorie is null) or (rtr_sablony.id_kategorie = ?))"
                + " AND rtr_sablony.priority = (SELECT priority FROM rtr_sablony AS sabl WHERE sabl.variant = jidlo.cid AND sabl.id_misto = jidlo.id_misto AND sabl.platiOd <= ? AND sabl.platiDo >= ? "
                + "AND ((sabl.id_kategorie = 0) or (sabl.id_kategorie is null) or (sabl.id_kategorie = ?)) AND (sabl.dayOfWeek IS NULL OR sabl.dayOfWeek = (WEEKDAY(?) +1)) ORDER BY Priority DESC, dayOfWeek IS NULL LIMIT 1)"
                + " AND (rtr_sablony.id_kategorie = 0 OR rtr_sablony.id_kategorie IS NULL OR rtr_sablony.id_kategorie = ?) AND jidlo.jidel_max > IFNULL((SELECT SUM(Kusu) FROM tobjednavky WHERE tobjednavky.platne >= 0 AND tobjednavky.vydejna_id = jidlo.id_misto AND tobjednavky.datum=jidlo.datum and tobjednavky.chod_id = jidlo.cid),0)"
                + " GROUP BY typchodu";

        // Fourteen values in placeholder order: excluded type, date, diner, category, then the
        // dates and categories of the price and template conditions, ending with the weekday date
        // and the category.
        Object[] args = new Object[]{excludeTypChodu, strDt, user.getId(), user.getKategorie(), strDt, strDt, strDt, strDt, user.getKategorie(), strDt, strDt, user.getKategorie(), strDt, user.getKategorie()};

        List<Integer> cids = getJdbcTemplate().queryForList(sql, args, Integer.class);

        // Each extra course goes through makeOrder in full, with its own limit, credit check and
        // audit; a refused one is passed over and the method still returns true.
        for (Integer cid : cids) {
            makeOrder(user, datumSQL, cid, user.getVydejna(), false);
        }

        return true;
    }

    /**
     * Zkontroluje limit na chodu a kredit uživatele a vytvoří objednávku chodu.
     *
     * @param user user
     * @param datumSQL datum
     * @param chodId id chodu
     * @param reorder smaže dosavadní objednávky stejného typu chodu a nekontroluje kredit
     * @return true pokud je vytvoření objednávky úspěšné
     */
    @Transactional
    @Override
    public boolean makeOrder(CanteenUser user, java.lang.Object datumSQL, int chodId, int vydejnaId, boolean reorder) {
        Date datum;
        try {
            datum = ((SimpleDateFormat) FORMATTER.clone()).parse((String) datumSQL);
        } catch (ParseException ex) {
            LOGGER.error("Chyba při vytváření (create) objednávky. Nebylo možné Parsovat datum. Datum: " + datumSQL + " ObjId: " + chodId + " . " + user.getInfoForDebug());
            return false;
        }

        // Type 1 looks the template up by chodId itself, with platiOd and platiDo checked against
        // datum, so a course can be ordered before any order row for it exists.
        OrderLimit limit = getLimit(user, datum, chodId, 1);
        if (limit == null) {
            LOGGER.error("Chyba při vytváření (create) objednávky. Nebyl vytvořen objekt limitu Datum: " + datumSQL + " ChodId: " + chodId + " . " + user.getInfoForDebug());
            return false;
        }

        if (limit.isLimitTimeOrderExceeded(datum, globalSetting.isWeekends())) {
            LOGGER.info("Nebylo možné objednat (create) objedávku. Vypršel časový limit. Datum: " + datumSQL + " ObjId: " + chodId + " . " + user.getInfoForDebug());
            return false;
        }

        // Priced as one more piece: getCenaChodu adds one to the day's counts unless the user is
        // limited.
        double cenaChodu = getCenaChodu(user, (String) datumSQL, chodId, 1);
        if (!reorder) {
            // A user with SpecialniPravidlo 8 or 9 is never refused for credit, and the in-memory
            // balance may go below zero. In reorder mode the price is neither checked nor
            // deducted.
            if (user.getZustatekKreditu() >= cenaChodu || (!user.isKontrolovatKredit() && user.getZustatekKreditu() >= cenaChodu + user.getMaxKredit())
                    || 9 == user.getSpecialniPravidlo() || 8 == user.getSpecialniPravidlo()) {
                user.setZustatekKreditu(user.getZustatekKreditu() - cenaChodu);
            } else {
                LOGGER.info("Nedostatek kreditu pro objednání (create). Datum: " + datumSQL + " ChodId: " + chodId + " . " + user.getInfoForDebug());
                return false;
            }
        }

        // typ objednávaného chodu
        int typChodu = getTypChodu(chodId);

        // Reorder first removes every order of the diner that day whose course has this typChodu,
        // at any vydejna, so the one-per-type check below no longer sees them. With typchodu in
        // the WHERE, the LEFT JOIN keeps only orders that have a course row.
        if (reorder) {
            //přeíst objednávky kterým je nahrazen typ chodu a smazat je
            String sql = "SELECT objednavka_id FROM tobjednavky LEFT JOIN tchody ON tobjednavky.chod_id = tchody.chod_id "
                    + "WHERE datum = ? and stravnik_id = ? and tchody.typchodu = ?";
            List<Integer> objednavky = getJdbcTemplate().queryForList(sql, new Object[]{datumSQL.toString(), user.getId(), typChodu}, Integer.class);

            for (Integer objednavka : objednavky) {
                // načíst typ objednávky
                if (getTypObjednavky(objednavka) == 8) {
                    // Priced before its delete, since type 2 reads chod_id from the order row.
                    double cenaRusenehoChodu = getCenaChodu(user, (String) datumSQL, objednavka, 2);
                    // přidat vratku
                    String vratkaSql = "INSERT INTO tplatby (Stravnik_Id, Castka, DatumPlatby, ZpusobPlatby_Id, DruhPlatby_Id) values (?, ?, CURDATE(), 9, 1)";

                    getJdbcTemplate().update(vratkaSql, user.getId(), cenaRusenehoChodu);
                }

                sql = "DELETE FROM tobjednavky WHERE objednavka_id = ?";
                getJdbcTemplate().update(sql, objednavka);
            }
        }

        // zkontrolovat zda uzivatel jiz nema jidlo daneho typu objednane
        if ((user.isSpecJenJednoJidloDenne() || user.isOnlyOneMessPerMeal()) && !user.isHromadny() && hasUserTypeOrdered(user, datum, typChodu, false)) {
            // hasUserTypeOrdered is true only when exactly one valid order with pieces of this
            // typChodu exists that day; see getUserTypeOrdered.
            LOGGER.info("Uživatel již má objednávku není možné objednat (create). Datum: " + datumSQL + " ChodId: " + chodId + " . " + user.getInfoForDebug());
            // No order is made, so the price deducted above is given back.
            if (!reorder) {
                user.setZustatekKreditu(user.getZustatekKreditu() + cenaChodu);
            }
            return false;
        } else {
            // A new row gets Kusu 1, source 3, and Platne 0 when usePlatne is set or 1 otherwise.
            // On a duplicate key only CasObj, Platne and ZdrojObj_Id are updated, so an existing
            // row keeps its Kusu.
            String sql = "insert into tobjednavky "
                    + "(Stravnik_Id, Jidelna_Id, Vydejna_Id, Datum, Chod_Id,Kusu, CasObj, DatumObj, ZdrojObj_Id, platne, VlastChodu_Id, BurzaDatumCas) "
                    + "values (?, 0, ?, ?, ?, 1, CURTIME(),CURDATE(), 3, ?, ?, null) ON DUPLICATE KEY UPDATE CasObj=CURTIME(), Platne = 1, ZdrojObj_Id = 3";	// update pokud byl objednán 0 kusů

            Object[] args = {user.getId(), vydejnaId, datumSQL.toString(), chodId, !globalSetting.isUsePlatne(), user.getVlastnostChodu()};

            getJdbcTemplate().update(sql, args);

            // nastaveni cen
            if (!donationFunction.rewritePrices(user.getId(), datumSQL)) {
                LOGGER.error("Nepovedlo se prepsat ceny pro vytvoreni (create)  objednavky na den: " + datumSQL + user.getInfoForDebug());
                return false;
            }

            actualizeMesicniSpotreba(user);
            if (globalSetting.isSpotrebaAvailable()) {
                actualizeMesicniSpotreba(user);
            }

            // AuditFunction
            String log = new StringBuilder().append("***OBJEDNANO*** (create) Objednavka ChodId:").append(chodId).append(" na den:")
                    .append(datumSQL).append(" ").append("uzivatelem:").append(user.getInfoForDebug())
                    .toString();
            LOGGER.info(log);
            auditFunction.audit(user.getId(), AuditFunction.AuditType.MAKE.getTypeId(), log);

            return true;
        }
    }

    /**
     * Objedná další kus stejného chodu.
     *
     * @param user uzivatel
     * @param datumSQL datum
     * @param objednavkaId id objednavky
     */
    @Transactional
    @Override
    public boolean plusOrder(CanteenUser user, java.lang.Object datumSQL, int objednavkaId) {
        // Type 2 prices the course of objednavkaId as one more piece, and the credit test is the
        // same as in getBurza. The deduction comes before the date and limit checks, so each later
        // refusal has to give it back.
        double cenaChodu = getCenaChodu(user, (String) datumSQL, objednavkaId, 2);
        if (user.getZustatekKreditu() >= cenaChodu || (!user.isKontrolovatKredit() && user.getZustatekKreditu() >= cenaChodu + user.getMaxKredit())) {
            user.setZustatekKreditu(user.getZustatekKreditu() - cenaChodu);
        } else {
            LOGGER.info("Nedostatek kreditu pro objednání (+1). Datum: " + datumSQL + " ChodId: " + objednavkaId + " . " + user.getInfoForDebug());
            return false;
        }

        // zkontrolovat limity objednavek
        // Each refusal below gives the deducted price back, as no piece is added.
        Date datum;
        try {
            datum = ((SimpleDateFormat) FORMATTER.clone()).parse((String) datumSQL);
        } catch (ParseException ex) {
            user.setZustatekKreditu(user.getZustatekKreditu() + cenaChodu);
            return false;
        }

        OrderLimit limit = getLimit(user, datum, objednavkaId, 2);
        if (limit == null) {
            LOGGER.error("Chyba při vytváření (+1) objednávky. Nebyl vytvořen objekt limitu Datum: " + datumSQL + " ObjId: " + objednavkaId + " . " + user.getInfoForDebug());
            user.setZustatekKreditu(user.getZustatekKreditu() + cenaChodu);
            return false;
        }

        // Adding a piece checks the order deadline, not the cancel deadline used by minusOrder and
        // deleteOrder.
        if (limit.isLimitTimeOrderExceeded(datum, globalSetting.isWeekends())) {
            LOGGER.info("Nebylo možné vytvořit (+1) objedávku. Vypršel časový limit. Datum: " + datumSQL + " ObjId: " + objednavkaId + " . " + user.getInfoForDebug());
            user.setZustatekKreditu(user.getZustatekKreditu() + cenaChodu);
            return false;
        }

        // Only a row of this diner matches. Platne is set to 1, so a row marked -1 by deleteOrder
        // under usePlatne becomes valid again with one more piece.
        String sql = "update tobjednavky SET Kusu=Kusu+1, platne = 1 WHERE Objednavka_Id=?  AND stravnik_id = ?";
        getJdbcTemplate().update(sql, objednavkaId, user.getId());

        // nastaveni cen
        if (!donationFunction.rewritePrices(user.getId(), datumSQL)) {
            LOGGER.error("Nepovedlo se prepsat ceny pro pridani (+1) objednavky na den: " + datumSQL + user.getInfoForDebug());
            return false;
        }

        // No balance reload follows, so the in-memory deduction stands as the user's balance until
        // actualizeZustatekKreditu next runs.
        if (globalSetting.isSpotrebaAvailable()) {
            actualizeMesicniSpotreba(user);
        }

        // AuditFunction
        String log = new StringBuilder().append("***OBJEDNANO*** (+1) ObjId:").append(objednavkaId).append(" na den:")
                .append(datumSQL).append(" ").append("uzivatelem:")
                .append(user.getInfoForDebug()).toString();
        LOGGER.info(log);
        auditFunction.audit(user.getId(), AuditFunction.AuditType.PLUS.getTypeId(), log);
        return true;
    }

    /**
     * Uzamkne tabulku objednávek, zkontroluje limit, smaze objednavku.
     *
     * @param user uzivatel
     * @param datumSQL datum
     * @param objednavkaId id objednavky
     */
    @Transactional
    @Override
    public boolean minusOrder(CanteenUser user, java.lang.Object datumSQL, int objednavkaId) {

        Date datum;
        try {
            datum = ((SimpleDateFormat) FORMATTER.clone()).parse((String) datumSQL);
        } catch (ParseException ex) {
            LOGGER.error("Chyba při rušení (-1) objednávky. Nebylo možné Parsovat datum. Datum: " + datumSQL + " ObjId: " + objednavkaId + " . " + user.getInfoForDebug());
            return false;
        }

        OrderLimit limit = getLimit(user, datum, objednavkaId, 2);
        if (limit == null) {
            LOGGER.error("Chyba při rušení (-1) objednávky. Nebyl vytvořen objekt limitu Datum: " + datumSQL + " ObjId: " + objednavkaId + " . " + user.getInfoForDebug());
            return false;
        }

        if (limit.isLimitTimeCancelExceeded(datum, globalSetting.isWeekends())) {
            LOGGER.info("Nebylo možné zrušit (-1) objedávku. Vypršel časový limit. Datum: " + datumSQL + " ObjId: " + objednavkaId + " . " + user.getInfoForDebug());
            return false;
        }

        // Kusu > VydanoKusu keeps the count from going below the served pieces: with Kusu 2 and
        // VydanoKusu 2 no row changes and zmeneno is 0.
        String sql = "update tobjednavky SET Kusu=Kusu-1, platne = 1 WHERE Objednavka_Id=? AND Kusu>VydanoKusu AND stravnik_id = ?";
        int zmeneno = getJdbcTemplate().update(sql, objednavkaId, user.getId());

        // nastaveni cen
        if (!donationFunction.rewritePrices(user.getId(), datumSQL)) {
            LOGGER.error("Nepovedlo se prepsat ceny pro odebrani (-1) objednavky na den: " + datumSQL + user.getInfoForDebug());
            return false;
        }

        // The row is not deleted at zero pieces, so the type 2 lookup of its course still works
        // here. The price is given back only when a piece was removed.
        double cenaChodu = getCenaChodu(user, (String) datumSQL, objednavkaId, 2);
        if (zmeneno > 0) {
            user.setZustatekKreditu(user.getZustatekKreditu() + cenaChodu);
        }

        if (globalSetting.isSpotrebaAvailable()) {
            actualizeMesicniSpotreba(user);
        }

        // AuditFunction
        String log = "***ZRUSENO*** (-1). ObjId:" + objednavkaId + " na den:" + datumSQL + " uzivatelem:" + user.getInfoForDebug();
        LOGGER.info(log);
        auditFunction.audit(user.getId(), AuditFunction.AuditType.MINUS.getTypeId(), log);
        return true;
    }

    /**
     * Pro uzivatele objednavku zjistit cenu - zohledneni chodu co se dotuje.
     *
     * @param user uzivatel
     * @param datumSQL datum
     * @param id id predmetu (zaloyi na type)
     * @param type rozliseni zda je to id objednavka_id (2), nebo typ chodu (4)
     * @return vraci cenu
     */
    @Override
    public double getCenaObjednavky(CanteenUser user, String datumSQL, int id, int type) {

        // Twenty values: diner and five dates for each of the two count subqueries, diner and four
        // dates for the price row, then diner, date and id for the outer order filter.
        Object[] args = {user.getId(), datumSQL, datumSQL, datumSQL, datumSQL, datumSQL,
            user.getId(), datumSQL, datumSQL, datumSQL, datumSQL, datumSQL,
            user.getId(), datumSQL, datumSQL, datumSQL, datumSQL,
            user.getId(), datumSQL, id};

        // Unlike getCenaChodu, each order row is priced by its own split: Cena1VcetneDPH times
        // kusuC1 plus Cena2VcetneDPH times kusuC2, from the tcenik row of its course for the
        // user's category valid on the day. The ks and ks1 counts only order candidate price rows.
        // Example: kusuC1 1 and kusuC2 1 at prices 40 and 60 give 100.
        String sql = "SELECT (SELECT Cena1VcetneDPH*tobjednavky.kusuC1+Cena2VcetneDPH*tobjednavky.kusuC2 FROM tcenik "
                + "LEFT JOIN (SELECT SUM(Kusu) as kus, tcenik.kategorie_id FROM tobjednavky LEFT JOIN tstravnici ON tobjednavky.stravnik_id = tstravnici.stravnik_id "
                + "LEFT JOIN tcenik ON tobjednavky.chod_id  = tcenik.chod_id "
                + "WHERE tobjednavky.platne >= 0 AND tobjednavky.stravnik_id = ? AND "
                + "(tobjednavky.datum BETWEEN ? AND ?) "
                + "AND ((tcenik.platnostcenydo >=  ?) OR (tcenik.platnostcenydo IS NULL)) "
                + "AND tstravnici.platnostOd <= ? "
                + "AND ((tstravnici.platnostdo >= ?) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) "
                + "AND tcenik.kategorie_id = tstravnici.kategorie_id "
                + "AND tcenik.dotchod = 1 "
                + "GROUP BY tcenik.dotChod, tcenik.kategorie_id) As ks  "
                + "on (tcenik.kategorie_id = ks.kategorie_id) "
                + "LEFT JOIN tchody as tc ON (tcenik.chod_id = tc.chod_id) "
                + "LEFT JOIN (SELECT SUM(Kusu) as kus, tchody.typChodu FROM tobjednavky LEFT JOIN tstravnici ON tobjednavky.stravnik_id = tstravnici.stravnik_id "
                + "LEFT JOIN tcenik ON tobjednavky.chod_id  = tcenik.chod_id "
                + "LEFT JOIN tchody ON tobjednavky.chod_id = tchody.chod_id "
                + "WHERE tobjednavky.stravnik_id = ? AND "
                + "(tobjednavky.datum BETWEEN ? AND ?) "
                + "AND ((tcenik.platnostcenydo >=  ?) OR (tcenik.platnostcenydo IS NULL)) "
                + "AND tobjednavky.platne >= 0 "
                + "AND tstravnici.platnostOd <= ? "
                + "AND ((tstravnici.platnostdo >= ?) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) "
                + "AND tcenik.kategorie_id = tstravnici.kategorie_id "
                + "AND tcenik.dotchod = 1 "
                + "AND tstravnici.Stravnik_id = tobjednavky.stravnik_id "
                + "GROUP BY tchody.typChodu) As ks1  "
                + "on (ks1.typChodu = tc.typChodu) "
                + "LEFT JOIN tkategorie ON tcenik.kategorie_ID = tkategorie.kategorie_id "
                + "LEFT JOIN tchody ON tcenik.chod_id = tchody.chod_id "
                + "LEFT JOIN tstravnici ON (tcenik.kategorie_id=tstravnici.kategorie_id) "
                + "WHERE tcenik.chod_id = tobjednavky.chod_id "
                + "AND tstravnici.stravnik_id = ? "
                + "AND (tcenik.platnostcenyod <= ?) "
                + "AND ((tcenik.platnostcenydo >= ?) OR (tcenik.platnostcenydo IS NULL)) "
                + "AND tstravnici.platnostOd <= ? "
                + "AND ((tstravnici.platnostdo >=  ?) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) "
                + "ORDER BY ks1.kus DESC, ks.kus DESC LIMIT 1) as CenaVcetneDPH "
                + "FROM tobjednavky JOIN tchody ON tobjednavky.chod_id = tchody.chod_id AND tobjednavky.platne >= 0 AND Stravnik_Id= ? AND Datum = DATE(?) AND Kusu > 0 ";

        // Type 2 narrows to one order and type 4 to a typChodu. queryForObject needs exactly one
        // row, so a type 4 day with two valid orders of that type throws
        // IncorrectResultSizeDataAccessException, and no matching order throws
        // EmptyResultDataAccessException.
        switch (type) {
            case 2:
                sql = sql + " AND tobjednavky.objednavka_id = ? ";
                break;
            case 4:
                sql = sql + " AND typChodu=? ";
                break;
            default:
                sql = sql + " ? ";
                break;
        }

        return getJdbcTemplate().queryForObject(sql, args, Double.class);
    }

    /**
     * Pro uzivatele cenu chodu, zohlednit chody co se dotuji.
     *
     * @param user uzivatel
     * @param datumSQL datum
     * @param id id (= objednavka_id pro typ 2)
     * @param type rozliseni zda je to id chod_id (1), nebo objednavka_id (2)
     * @return vraci cenu chodu
     */
    @Override
    public double getCenaChodu(CanteenUser user, String datumSQL, int id, int type) {

        // For a limited user the SQL compares the counts the diner already has that day; otherwise
        // it compares each count plus one, the piece being priced. Bulk (hromadny) and whole-day
        // users are never limited.
        boolean limited = (user.isOnlyOneMessPerMeal() || user.isSpecNemoznostOdhlasek()) && !user.isHromadny() && !user.isSpecCelyDen();

        // Eighteen values: diner and five dates for ks, diner and five dates for ks1, then id,
        // then diner and four dates for the final filters. Both BETWEEN bounds are datumSQL, so
        // each count covers that one day.
        Object[] args = {user.getId(), datumSQL, datumSQL, datumSQL, datumSQL, datumSQL,
            user.getId(), datumSQL, datumSQL, datumSQL, datumSQL, datumSQL, id,
            user.getId(), datumSQL, datumSQL, datumSQL, datumSQL};

        // Subsidized courses (DotChod = 1) take Cena2VcetneDPH if the diner's pieces of this
        // typChodu (ks1) exceed PocetKusuDo, else Cena2 if the subsidized pieces in the category
        // (ks) exceed tkategorie.pocetdot, else Cena1; other courses always take Cena2. Example,
        // pocetdot 1, ks 1, ks1 passing: not limited, 1+1 = 2 > 1 gives Cena2; limited, 1 > 1
        // fails and gives Cena1. With no orders the counts are NULL, MySQL IF takes the else
        // branch, and Cena1 results.
        String sql = "SELECT IF (DotChod = 1,IF (ks1.kus" + (limited ? "" : "+1") + " > PocetKusuDo,Cena2VcetneDPH, "
                + "if (ks.kus" + (limited ? "" : "+1") + " > tkategorie.pocetdot,Cena2VcetneDPH,Cena1VcetneDPH)),Cena2VcetneDPH) as CenaVcetneDPH "
                + "FROM tcenik "
                + "LEFT JOIN (SELECT SUM(Kusu) as kus, tcenik.kategorie_id FROM tobjednavky LEFT JOIN tstravnici ON tobjednavky.stravnik_id = tstravnici.stravnik_id "
                + "LEFT JOIN tcenik ON tobjednavky.chod_id  = tcenik.chod_id "
                + "WHERE tobjednavky.platne >= 0 AND tobjednavky.stravnik_id = ? AND "
                + "(tobjednavky.datum BETWEEN ? AND ?) "
                + "AND ((tcenik.platnostcenydo >=  ?) OR (tcenik.platnostcenydo IS NULL)) "
                + "AND tstravnici.platnostOd <= ? "
                + "AND ((tstravnici.platnostdo >= ?) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) "
                + "AND tcenik.kategorie_id = tstravnici.kategorie_id "
                + "AND tcenik.dotchod = 1 "
                + "GROUP BY tcenik.dotChod, tcenik.kategorie_id) As ks "
                + "on (tcenik.kategorie_id = ks.kategorie_id) "
                + "LEFT JOIN tchody as tc ON (tcenik.chod_id = tc.chod_id) "
                + "LEFT JOIN (SELECT SUM(Kusu) as kus, tchody.typChodu FROM tobjednavky LEFT JOIN tstravnici ON tobjednavky.stravnik_id = tstravnici.stravnik_id "
                + "LEFT JOIN tcenik ON tobjednavky.chod_id  = tcenik.chod_id "
                + "LEFT JOIN tchody ON tobjednavky.chod_id = tchody.chod_id "
                + "WHERE tobjednavky.stravnik_id = ? AND "
                + "(tobjednavky.datum BETWEEN ? AND ?) "
                + "AND ((tcenik.platnostcenydo >=  ?) OR (tcenik.platnostcenydo IS NULL)) "
                + "AND tobjednavky.platne >= 0 "
                + "AND tstravnici.platnostOd <= ? "
                + "AND ((tstravnici.platnostdo >= ?) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) "
                + "AND tcenik.kategorie_id = tstravnici.kategorie_id "
                + "AND tcenik.dotchod = 1 "
                + "AND tstravnici.Stravnik_id = tobjednavky.stravnik_id "
                + "GROUP BY tchody.typChodu) As ks1 "
                + "on (ks1.typChodu = tc.typChodu) "
                + "LEFT JOIN tkategorie ON tcenik.kategorie_ID = tkategorie.kategorie_id LEFT JOIN tchody ON tcenik.chod_id = tchody.chod_id "
                + "LEFT JOIN tstravnici ON (tcenik.kategorie_id=tstravnici.kategorie_id) "
                + "WHERE tcenik.chod_id = ";

        // Type 1 binds id as chod_id; type 2 resolves chod_id from the order row, which must still
        // exist. Any other type is bound as type 1.
        switch (type) {
            case 1:
                sql = sql + " ? ";
                break;
            case 2:
                sql = sql + " (SELECT chod_id FROM tobjednavky WHERE Objednavka_Id = ?)";
                break;
            default:
                sql = sql + " ? ";
                break;
        }

        // Among several matching tcenik rows the one with the highest type count, then category
        // count, wins. queryForObject throws EmptyResultDataAccessException when no price row is
        // valid for the user's category on the day.
        sql = sql + "AND tstravnici.stravnik_id = ? "
                + "AND (tcenik.platnostcenyod <= ?) "
                + "AND ((tcenik.platnostcenydo >= ?) OR (tcenik.platnostcenydo IS NULL)) "
                + "AND tstravnici.platnostOd <= ? "
                + "AND ((tstravnici.platnostdo >=  ?) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) "
                + "ORDER BY ks1.kus DESC, ks.kus DESC LIMIT 1";

        return getJdbcTemplate().queryForObject(sql, args, Double.class);
    }

    /**
     * Zjistí spotřebu uživatele za aktuální měsíc a nastaví mu ji.
     *
     * @param user uzivatel
     * @return mesicni spotreba
     */
    @Override
    public double actualizeMesicniSpotreba(CanteenUser user) {
        // Sums KusuC1 times Cena1VcetneDPH plus KusuC2 times Cena2VcetneDPH over the diner's valid
        // orders from the day after the previous month's last day, which is the first of this
        // month, to this month's last day, using price and category rows valid on each order's
        // date. The month follows the database NOW(), not any order date, and the outer IFNULL
        // turns a month without orders into 0.
        String sql = "SELECT IFNULL((SELECT "
                + "SUM(IFNULL(TObj.KusuC1,0) * TCen.Cena1VcetneDPH) + SUM(IFNULL(TObj.KusuC2,0) * TCen.Cena2VcetneDPH) AS CelkemCel "
                + "FROM tcenik AS TCen "
                + "LEFT JOIN tstravnici AS TS ON (TS.Kategorie_Id = TCen.Kategorie_Id) "
                + "LEFT JOIN tobjednavky AS TObj ON (TS.Stravnik_Id = TObj.Stravnik_Id) AND (TCen.Chod_Id = TObj.Chod_Id) AND (TS.Stravnik_Id = ?) "
                + "WHERE TObj.Platne >= 0 AND (TObj.Datum BETWEEN DATE_ADD(LAST_DAY(DATE_SUB(NOW(), INTERVAL 1 MONTH)), INTERVAL 1 DAY) AND LAST_DAY(NOW())) "
                + "and ((TCen.PlatnostCenyOd <= TObj.Datum) and  ((TCen.PlatnostCenyDo >= TObj.Datum) or (TCen.PlatnostCenyDo is null ))) "
                + "AND (((TObj.Datum <=TS.PlatnostDo) OR (TS.PlatnostDo IS NULL) OR (TS.PlatnostDo = '0000-00-00') ) AND (TObj.Datum >=TS.PlatnostOd)) "
                + "group by TS.stravnik_id), 0)";

        double spotreba = getJdbcTemplate().queryForObject(sql, new Object[]{user.getId()}, BigDecimal.class).doubleValue();

        user.setMesicniSpotreba(spotreba);

        return spotreba;
    }

    /**
     * Komunikace s databazi - pro daneho uzivatele zjistit zustatek kreditu, nastavi mu kredit.
     *
     * @param user uzivatel
     */
    @Override
    public double actualizeZustatekKreditu(CanteenUser user) {
        String sql;
        // Balance is the latest closing balance plus account payments minus priced orders.
        // Example: closing 30, payments 200, orders 120 give 110. With useDonation orders are
        // priced by the KusuC1 and KusuC2 split and rounded to one decimal; otherwise every piece
        // costs Cena1VcetneDPH unrounded. Both leave out orders with Platne below 0 or ZdrojObj_Id
        // 8.
        if (globalSetting.isUseDonation()) {
            sql = "SELECT ROUND(IFNULL(TPohled.Objed1DPH,0)*(-1) + IFNULL(TPlat.Castka,0) + IFNULL(TUzav.ZustatekKontaUz,0),1) AS ZustatekKonta FROM (SELECT DISTINCT TS.Stravnik_Id FROM tstravnici AS TS WHERE stravnik_id= "
                    + user.getId() + ") as TStrav "
                    + "LEFT JOIN (SELECT TS.Stravnik_Id, SUM(IFNULL(TObj.KusuC1,0) * TCen.Cena1VcetneDPH) + SUM(IFNULL(TObj.KusuC2,0) * TCen.Cena2VcetneDPH) AS Objed1DPH "
                    + "FROM tcenik AS TCen "
                    + "LEFT JOIN tobjednavky AS TObj "
                    + "ON (TObj.Stravnik_Id = " + user.getId() + ") AND (TCen.Chod_Id = TObj.Chod_Id) "
                    + "LEFT JOIN tstravnici AS TS "
                    + "ON (TS.Kategorie_Id = TCen.Kategorie_Id) and ((TCen.PlatnostCenyOd <= TObj.Datum) and  ((TCen.PlatnostCenyDo >= TObj.Datum) or (TCen.PlatnostCenyDo is null ))) "
                    + "LEFT JOIN tchody AS TCh "
                    + "ON (TCh.Chod_Id = TObj.Chod_Id) "
                    + "WHERE TObj.Platne >= 0 AND (((TObj.Datum <=TS.PlatnostDo) OR (TS.PlatnostDo IS NULL) OR (TS.PlatnostDo = '0000-00-00')) AND (TObj.Datum >=TS.PlatnostOd)) "
                    + " AND TObj.ZdrojObj_Id <> 8 AND (TS.Stravnik_Id = " + user.getId() + ") "
                    + "GROUP BY TS.Stravnik_Id "
                    + "ORDER BY TS.Stravnik_Id) AS TPohled "
                    + "ON (TStrav.Stravnik_Id = TPohled.Stravnik_Id) "
                    + "LEFT JOIN (SELECT TUz.Stravnik_Id, TUz.ZustatekKontaUz "
                    + "FROM tuzaverka AS TUz "
                    + "WHERE (TUz.DatumUzaverky <= current_date) AND TUz.Stravnik_Id = ? "
                    + "ORDER BY TUz.DatumUzaverky DESC "
                    + "LIMIT 1) AS TUzav "
                    + "ON(TStrav.Stravnik_Id = TUzav.Stravnik_Id) "
                    + "LEFT JOIN (SELECT TPL.Stravnik_Id, SUM(TPL.Castka) AS Castka "
                    + "FROM tplatby AS TPL LEFT JOIN tdruhplatby AS TDP "
                    + "ON (TPL.DruhPLatby_Id = TDP.DruhPlatby_Id) "
                    + "AND TPL.Stravnik_Id =  " + user.getId() + " "
                    + "WHERE (TDP.DruhPlatbyKonto >0) "
                    + "GROUP BY TPL.Stravnik_Id) AS TPlat "
                    + "ON (TStrav.Stravnik_Id = TPlat.Stravnik_Id) ";
        } else {
            // In both branches payments count only where their tdruhplatby kind has
            // DruhPlatbyKonto > 0; the diner filter sits in the join condition, so other diners'
            // payments get a NULL kind and drop out in the WHERE. The closing balance is the
            // newest tuzaverka row dated up to the current date.
            sql = "SELECT IFNULL(TPohled.Objed1DPH,0)*(-1) + IFNULL(TPlat.Castka,0) + IFNULL(TUzav.ZustatekKontaUz,0) AS ZustatekKonta FROM (SELECT DISTINCT TS.Stravnik_Id FROM tstravnici AS TS WHERE stravnik_id="
                    + user.getId() + ") as TStrav "
                    + "LEFT JOIN (SELECT TS.Stravnik_Id, SUM(IFNULL(TObj.Kusu,0) * TCen.Cena1VcetneDPH) AS Objed1DPH "
                    + "FROM tcenik AS TCen LEFT JOIN tstravnici AS TS ON (TS.Kategorie_Id = TCen.Kategorie_Id) "
                    + "LEFT JOIN tobjednavky AS TObj ON (TS.Stravnik_Id = TObj.Stravnik_Id) AND (TCen.Chod_Id = TObj.Chod_Id) "
                    + "LEFT JOIN tchody AS TCh ON (TCh.Chod_Id = TObj.Chod_Id) "
                    + "WHERE TObj.Platne >= 0 AND TObj.ZdrojObj_Id <> 8 AND (((TObj.Datum <=TS.PlatnostDo) OR (TS.PlatnostDo IS NULL) OR (TS.PlatnostDo = \"0000-00-00\")) AND (TObj.Datum >=TS.PlatnostOd)) "
                    + "AND (TS.Stravnik_Id = " + user.getId() + ") and ((TCen.PlatnostCenyOd <= TObj.Datum) and  ((TCen.PlatnostCenyDo >= TObj.Datum) or (TCen.PlatnostCenyDo is null ))) "
                    + "GROUP BY TS.Stravnik_Id ORDER BY TS.Stravnik_Id) AS TPohled ON (TStrav.Stravnik_Id = TPohled.Stravnik_Id) "
                    + "LEFT JOIN (SELECT TUz.Stravnik_Id, TUz.ZustatekKontaUz FROM tuzaverka AS TUz "
                    + "WHERE (TUz.DatumUzaverky <= now()) AND TUz.Stravnik_Id = ? ORDER BY TUz.DatumUzaverky DESC LIMIT 1) AS TUzav "
                    + "ON(TStrav.Stravnik_Id = TUzav.Stravnik_Id) LEFT JOIN (SELECT TPL.Stravnik_Id, SUM(TPL.Castka) AS Castka "
                    + "FROM tplatby AS TPL LEFT JOIN tdruhplatby AS TDP ON (TPL.DruhPLatby_Id = TDP.DruhPlatby_Id) AND TPL.Stravnik_Id = " + user.getId()
                    + " WHERE (TDP.DruhPlatbyKonto >0) GROUP BY TPL.Stravnik_Id) AS TPlat ON (TStrav.Stravnik_Id = TPlat.Stravnik_Id)";
        }

        // TStrav gives one row for an existing diner. If the diner is missing from tstravnici,
        // queryForObject throws EmptyResultDataAccessException. The one placeholder is the diner
        // of the closing (tuzaverka) subquery.
        double zustatek = getJdbcTemplate().queryForObject(sql, BigDecimal.class, user.getId()).doubleValue();
        user.setZustatekKreditu(zustatek);

        return zustatek;

    }

    /**
     * Načte limity objednávek dle nastavení výdejny, chodu a kategorie uživatele.
     *
     * @param user uzivatel
     * @param datum datum
     * @param id identifikátor chodu (typ 1) nebo objednávky (typ 2)
     * @param type rozliseni zda je to id chod_id (1), nebo objednavka_id (2)
     * @return limit, nebo null pokud nebyl nalezen nebo doslo k chybe
     */
    @Override
    public CanteenLimit getLimit(CanteenUser user, Date datum, int id, int type) {
        Map<String, Object> results;
        String sql = null;
        try {
            // Values go in placeholder order: id, the user's vydejna, datum for the weekday, and
            // category; type 1 adds datum twice more for platiOd and platiDo.
            List args = new ArrayList();
            args.add(0, id);
            args.add(1, user.getVydejna());
            args.add(2, datum);
            args.add(3, user.getKategorie());
            switch (type) {
                case 1:
                    // ORDER BY Priority DESC, dayOfWeek IS NULL takes the highest-priority
                    // template and, on a tie, one set for a weekday over a general one. WEEKDAY is
                    // 0 for Monday, so dayOfWeek runs from 1 for Monday to 7 for Sunday.
                    sql = "SELECT maxKusu, TIME(objednatdo) AS limitObjednat, TIME(zrusitdo) AS limitZrusit, daysObjednat, daysZrusit, absoluteLimitObjednat, absoluteLimitZrusit, "
                            + "TIME(objednatdodisplay) AS objednatdodisplay, TIME(zrusitdodisplay) AS zrusitdodisplay, TIME(vydejoddisplay) AS vydejoddisplay, "
                            + "TIME(vydejdodisplay) AS vydejdodisplay, TIME(burzaod) AS burzaod, TIME(burzado) AS burzado, TIME(vydejDo) AS vydejDo, hromadne "
                            + "FROM rtr_sablony WHERE rtr_sablony.variant = ? AND id_misto = ? AND (dayOfWeek IS NULL OR dayOfWeek = (WEEKDAY(?) + 1)) AND "
                            + "(id_kategorie = 0 or id_kategorie is null or id_kategorie = ?) AND platiOd <= DATE(?) AND (platiDo >= DATE(?) OR platiDo is NULL) ORDER BY Priority DESC, dayOfWeek IS NULL LIMIT 1";
                    args.add(4, datum);
                    args.add(5, datum);
                    break;
                case 2:
                    // Type 2 reaches rtr_sablony through the order's chod_id, vydejna and date;
                    // the WHERE also requires the order to be at user.getVydejna(), so an order at
                    // another vydejna yields no limit.
                    sql = "SELECT maxKusu, TIME(objednatdo) AS limitObjednat, TIME(zrusitdo) AS limitZrusit, daysObjednat, daysZrusit, absoluteLimitObjednat, absoluteLimitZrusit, TIME(objednatdodisplay) AS objednatdodisplay,"
                            + " TIME(zrusitdodisplay) AS zrusitdodisplay, TIME(vydejoddisplay) AS vydejoddisplay, TIME(vydejdodisplay) AS vydejdodisplay, TIME(burzaod) AS burzaod, "
                            + "TIME(burzado) AS burzado, TIME(vydejDo) AS vydejDo, rtr_sablony.hromadne FROM tobjednavky LEFT JOIN rtr_sablony "
                            + "ON tobjednavky.chod_id = rtr_sablony.variant AND tobjednavky.Vydejna_Id = rtr_sablony.id_misto AND platiOd <= tobjednavky.datum AND (platiDo >= tobjednavky.datum OR platiDo is NULL) "
                            + "WHERE objednavka_id = ? AND Vydejna_Id = ? AND (dayOfWeek IS NULL OR dayOfWeek = (WEEKDAY(?) + 1)) AND (rtr_sablony.id_kategorie = 0 or rtr_sablony.id_kategorie is null or rtr_sablony.id_kategorie = ?) ORDER BY Priority DESC, dayOfWeek IS NULL "
                            + "LIMIT 1";
                    break;
                default:
                    break;
            }

            // queryForMap throws EmptyResultDataAccessException when no row matches, which the
            // first catch turns into null without logging; map keys are the column aliases.
            results = getJdbcTemplate().queryForMap(sql, args.toArray());
            CanteenLimit limit = null;
            if (results.isEmpty()) {
                LOGGER.fatal("Nebyl nalezen žádný záznam pro zjištění limitů objednávek. chodId: " + id + ", datum: " + datum + user.getInfoForDebug() + "\n" + sql);
            } else {
                // TIME() columns arrive as java.sql.Time, a subclass of java.util.Date, so they
                // pass the Date casts; the absolute-limit flags are true only when their value
                // equals 1.
                limit = new CanteenLimit((Integer) results.get("daysObjednat"),
                        (Integer) results.get("daysZrusit"),
                        (Date) results.get("limitObjednat"),
                        (Date) results.get("limitZrusit"),
                        (Integer) results.get("absoluteLimitObjednat") == 1,
                        (Integer) results.get("absoluteLimitZrusit") == 1,
                        (Date) results.get("objednatdodisplay"),
                        (Date) results.get("zrusitdodisplay"),
                        (Date) results.get("vydejoddisplay"),
                        (Date) results.get("vydejdodisplay"),
                        (Date) results.get("burzaod"),
                        (Date) results.get("burzado"),
                        (Time) results.get("vydejDo"),
                        (Integer) results.get("maxKusu"));
                // hromadne is read with a default of 1, so a map without that key makes the limit
                // hromadny.
                limit.setHromadny(((int) results.getOrDefault("hromadne", 1)) > 0);
            }
            return limit;
        } catch (EmptyResultDataAccessException ex) {
            // just return null
            return null;
        } catch (Exception ex) {
            // Any other Exception, such as a column of an unexpected type, is logged with its
            // stack trace and also yields null.
            LOGGER.error("Chyba při získávání limitu. " + ex, ex);
            return null;
        }
    }

    /**
     * Kontrola zda má uživatel objednávku určitého typu v daný den. Kontrola dle typu chodu oběda.
     *
     * @param user uzvatel
     * @param datum datum
     * @param typChodu typ chodu oběda
     * @param jenNevydane kontrolovat jen nevydana jídla
     * @return true, pokud jídlo tohoto typu je objedněno
     */
    @Override
    public boolean hasUserTypeOrdered(CanteenUser user, Date datum, int typChodu, boolean jenNevydane) {
        // True only when getUserTypeOrdered finds exactly one matching order, whose objednavka_id
        // is positive; none or several give null and so false.
        Number number = getUserTypeOrdered(user, datum, typChodu, jenNevydane);

        return number != null ? number.longValue() > 0 : false;
    }

    /**
     * Returns the objednavka_id of the diner's single matching order of typChodu on datum, or null
     * when there is none or more than one.
     */
    @Override
    public Long getUserTypeOrdered(CanteenUser user, Date datum, int typChodu, boolean jenNevydane) {
        // Only orders with Platne >= 0 and pieces left count, so rows marked -1 by deleteOrder or
        // brought to zero by minusOrder do not; jenNevydane further requires that no piece was
        // served.
        String sql = "SELECT objednavka_id FROM tobjednavky join tchody on tobjednavky.chod_id = tchody.chod_id WHERE tobjednavky.platne >= 0 AND kusu > 0 AND typchodu = ? AND Stravnik_Id=? AND Datum = DATE(?)";

        if (jenNevydane) {
            sql = sql + " AND VydanoKusu = 0 ";
        }

        // datum goes in as java.sql.Date, so only the day is bound, and DATE(?) compares on the
        // day.
        Object[] args = new Object[]{typChodu, user.getId(), new java.sql.Date(datum.getTime())};

        try {
            return getJdbcTemplate().queryForObject(sql, args, Long.class);
        } catch (EmptyResultDataAccessException ex) {
            LOGGER.debug("Nebyly zjištěny žádné objednávky. " + ex, ex);
            return null;
        } catch (IncorrectResultSizeDataAccessException ex) {
            LOGGER.debug("Uživatel má více objednávek. " + ex, ex);
            return null;
        }
    }

    /**
     * Získá součet předpisu za zadané období.
     *
     * @param user uzivatel
     * @param datumOd datum od
     * @param datumDo datum do
     * @return soucet predpisu
     */
    @Override
    public double getOrdersSum(CanteenUser user, Date datumOd, Date datumDo) {
        // The sum comes from the database function getpredpis, called with the diner, the
        // useDonation flag and the two bounds; deleteOrder passes the same day as both bounds.
        String sql = "SELECT getpredpis(?, ?, ?, ?)";

        return getJdbcTemplate().queryForObject(sql, Double.class, user.getId(), globalSetting.isUseDonation(), datumOd, datumDo);
    }

    /**
     * Ostatní platby za zadané období.
     *
     * @param user uzivatel
     * @param obdobi obdobi
     */
    @Override
    public double getOthersSum(CanteenUser user, String obdobi) {
        // Calendar.getInstance() gives the current time, which getCurrentRange turns into the
        // period text compared with obdobi.
        Calendar current = Calendar.getInstance();

        // The current period has no other items yet: they come only with its closing in pavzust,
        // and the live balance holds none. An empty obdobi always goes to pavzust.
        if (!StringUtils.isEmpty(obdobi) && obdobi.equals(HistoryReportServiceImpl.getCurrentRange(current))) {
            return 0;
        }

        // For any other period the value comes from pavzust with oscis bound to user.getId(); a
        // missing row makes queryForObject throw EmptyResultDataAccessException.
        String sql = "select jine from pavzust where oscis = ? and obdobi = ?";
        return getJdbcTemplate().queryForObject(sql, Double.class, user.getId(), obdobi);
    }

    /**
     * Zůstatek za zadané období.
     *
     * @param user uzivatel
     * @param obdobi obdobi
     */
    @Override
    public double getZustatekObdobi(CanteenUser user, String obdobi) {
        Calendar current = Calendar.getInstance();

        // For the current period the balance is computed live by actualizeZustatekKreditu, which
        // also overwrites the user's in-memory balance; other periods read the stored figure from
        // pavzust, and a missing row throws EmptyResultDataAccessException.
        if (!StringUtils.isEmpty(obdobi) && obdobi.equals(HistoryReportServiceImpl.getCurrentRange(current))) {
            return actualizeZustatekKreditu(user);
        }

        String sql = "select zustatek from pavzust where oscis = ? and obdobi = ?";
        return getJdbcTemplate().queryForObject(sql, Double.class, user.getId(), obdobi);
    }

    /**
     * Returns the order's ZdrojObj_Id, which deleteOrder and makeOrder compare with 8 to decide on
     * a refund; an unknown id throws EmptyResultDataAccessException.
     */
    private int getTypObjednavky(int objednavkaId) {
        String sql = "SELECT ZdrojObj_Id FROM tobjednavky WHERE Objednavka_Id = ?";
        return getJdbcTemplate().queryForObject(sql, Integer.class, objednavkaId);
    }

    /**
     * Returns the course's typChodu; an unknown chodId throws EmptyResultDataAccessException
     * instead of returning a value.
     */
    private int getTypChodu(int chodId) {
        String sql = "SELECT typChodu FROM tchody WHERE chod_id = ? ";

        return getJdbcTemplate().queryForObject(sql, Integer.class, chodId);
    }

    /**
     * Změní výdejnu objednávky, pokud je cílová výdejna uživateli dostupná.
     *
     * @param user uzivatel
     * @param vydejnaId id vydejny
     * @param objednavkaId id objednavky
     * @return true pokud se povedla zmena
     */
    @Transactional
    @Override
    public boolean changeServery(CanteenUser user, int vydejnaId, int objednavkaId) {
        // The target counts only when it has verejna = 1 and is not listed in tzakvyd for this
        // diner; for a user with a fixed vydejna it must also equal the user's own vydejna, so
        // such a user can move an order only to that one.
        String sql = "SELECT count(*) from tvydejny WHERE verejna = 1 AND vydejna_id = ? AND vydejna_id NOT IN (select vydejna_id from tzakvyd where stravnik_id = ?) ";

        if (user.isFixVydejna()) {
            sql = sql + "AND vydejna_id = " + user.getVydejna();
        }

        int count = getJdbcTemplate().queryForObject(sql, Integer.class, vydejnaId, user.getId());
        if (count == 0) {
            return false;
        }

        // Apart from the diner filter the move has no limit, deadline, price or served-piece
        // condition, and the method returns true even when objednavkaId matched no row of this
        // diner.
        getJdbcTemplate().update("update tobjednavky SET vydejna_id=? WHERE Objednavka_Id=? AND stravnik_id = ?", vydejnaId, objednavkaId, user.getId());

        // The log names user.getVydejna() as the previous vydejna, not the order's stored
        // Vydejna_Id.
        String log = new StringBuilder().append("***VYDEJNA*** Objednavce ObjId:").append(objednavkaId).append(" ")
                .append("změněna výdejna z VydId: ").append(user.getVydejna()).append(" na VydId:").append(vydejnaId)
                .append(" uzivatelem:").append(user.getInfoForDebug()).toString();
        LOGGER.info(log);
        auditFunction.audit(user.getId(), AuditFunction.AuditType.VYDEJNA.getTypeId(), log);
        return true;
    }
}
