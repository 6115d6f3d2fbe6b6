/*
 * Reads a diner's account balance, the price of one meal on a given day and the diner's spending
 * for the current month, each with a single SQL query that returns one Double through the
 * JdbcTemplate inherited from JdbcDaoSupport, so a DataSource must be configured before any call.
 * Both public price methods hand their work to one private query builder and pass a type constant
 * that says whether the id is a meal (chod) or an order. Those two methods turn an empty result
 * into 99999.9, while getCredit and getMesicniSpotreba let the exception through.
 */
package galrirex.terminals;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class JdbcSelectDao extends JdbcDaoSupport {

    /**
     * Balance = minus the value of the diner's orders, plus payments whose payment type has
     * DruhPlatbyKonto > 0, plus the newest closing balance dated on or before today, with each
     * missing part counted as 0. For example, 3 × 25.0 ordered, 200 paid and a closing of 10 give
     * −75 + 200 + 10 = 135. The outer FROM is the distinct diner id, so an existing diner always
     * yields one row, and an unknown id yields none, which makes queryForObject throw
     * EmptyResultDataAccessException.
     */
    public Double getCredit(int idStravnika, boolean donation) {
        String sqlqry;
        Object[] jdbcParams;

        if (donation) {
            // One value per '?' in the query below, five here and four in the other branch. A
            // placeholder added to either query needs a matching entry here.
            jdbcParams = new Object[]{idStravnika, idStravnika, idStravnika, idStravnika, idStravnika};
            // The donation variant prices KusuC1 at Cena1 and KusuC2 at Cena2, leaves out orders
            // with ZdrojObj_Id 8 and rounds the balance to one decimal place. Each order counts
            // only if it falls inside both the diner's validity window and the price's validity
            // window.
            sqlqry = "SELECT "
                    + "ROUND("
                    + "IFNULL(TPohled.Objed1DPH,0)*(-1) + IFNULL(TPlat.Castka,0)"
                    + " + IFNULL(TUzav.ZustatekKontaUz,0),1) AS ZustatekKonta"
                    + " FROM (SELECT DISTINCT TS.Stravnik_Id FROM tstravnici AS"
                    + " TS WHERE stravnik_id= ?) as TStrav LEFT JOIN"
                    + " (SELECT TS.Stravnik_Id, SUM(IFNULL(TObj.KusuC1,0) *"
                    + " TCen.Cena1VcetneDPH) + SUM(IFNULL(TObj.KusuC2,0) *"
                    + " TCen.Cena2VcetneDPH) AS Objed1DPH FROM tcenik AS TCen"
                    + " LEFT JOIN tobjednavky AS TObj ON (TObj.Stravnik_Id ="
                    + " ?) AND (TCen.Chod_Id = TObj.Chod_Id) LEFT JOIN tstravnici"
                    + " AS TS ON (TS.Kategorie_Id = TCen.Kategorie_Id) and "
                    + "((TCen.PlatnostCenyOd <= TObj.Datum) and  ((TCen.PlatnostCenyDo >= "
                    + "TObj.Datum) or (TCen.PlatnostCenyDo is null ))) "
                    + "LEFT JOIN tchody AS TCh ON (TCh.Chod_Id = TObj.Chod_Id)"
                    + " WHERE TObj.Platne >= 0 AND (((TObj.Datum <=TS.PlatnostDo) OR (TS.PlatnostDo IS"
                    + " NULL) OR (TS.PlatnostDo = '0000-00-00')) AND (TObj.Datum"
                    + " >=TS.PlatnostOd))  AND TObj.ZdrojObj_Id <> 8 AND (TS.Stravnik_Id = ?) GROUP BY TS.Stravnik_Id"
                    + " ORDER BY TS.Stravnik_Id) AS TPohled ON (TStrav.Stravnik_Id = TPohled.Stravnik_Id)"
                    + " LEFT JOIN (SELECT TUz.Stravnik_Id, TUz.ZustatekKontaUz"
                    + " FROM tuzaverka AS TUz WHERE (TUz.DatumUzaverky <="
                    + " current_date) AND TUz.Stravnik_Id = ? ORDER BY TUz.DatumUzaverky DESC LIMIT 1)"
                    + " AS TUzav ON(TStrav.Stravnik_Id = TUzav.Stravnik_Id) LEFT JOIN"
                    + " (SELECT TPL.Stravnik_Id, SUM(TPL.Castka) AS Castka FROM tplatby"
                    + " AS TPL LEFT JOIN tdruhplatby AS TDP ON (TPL.DruhPLatby_Id = "
                    + "TDP.DruhPlatby_Id) AND TPL.Stravnik_Id = ? WHERE (TDP.DruhPlatbyKonto "
                    + ">0) GROUP BY TPL.Stravnik_Id) AS TPlat ON (TStrav.Stravnik_Id = "
                    + "TPlat.Stravnik_Id) ";
        } else {
            jdbcParams = new Object[]{idStravnika, idStravnika, idStravnika, idStravnika};
            // The other variant prices the whole Kusu count at Cena1, keeps all order sources and
            // does not round. Its closing balance is compared with now() rather than current_date.
            sqlqry = "SELECT IFNULL(TPohled.Objed1DPH,0)*(-1) + IFNULL(TPlat.Castka,0)"
                    + " + IFNULL(TUzav.ZustatekKontaUz,0) AS ZustatekKonta FROM"
                    + " (SELECT DISTINCT TS.Stravnik_Id FROM tstravnici AS TS "
                    + "WHERE stravnik_id=?) as TStrav LEFT JOIN"
                    + " (SELECT TS.Stravnik_Id, SUM(IFNULL(TObj.Kusu,0) *"
                    + " TCen.Cena1VcetneDPH) AS Objed1DPH FROM tcenik AS TCen"
                    + " LEFT JOIN tstravnici AS TS ON (TS.Kategorie_Id = TCen.Kategorie_Id)"
                    + " LEFT JOIN tobjednavky AS TObj ON (TS.Stravnik_Id = TObj.Stravnik_Id)"
                    + " AND (TCen.Chod_Id = TObj.Chod_Id) LEFT JOIN tchody AS TCh ON"
                    + " (TCh.Chod_Id = TObj.Chod_Id) WHERE TObj.Platne >= 0 AND"
                    + " (((TObj.Datum <=TS.PlatnostDo) OR (TS.PlatnostDo IS NULL) OR"
                    + " (TS.PlatnostDo = \"0000-00-00\")) AND (TObj.Datum >=TS.PlatnostOd))"
                    + " AND (TS.Stravnik_Id = ?) and ((TCen.PlatnostCenyOd <= TObj.Datum) and  "
                    + "((TCen.PlatnostCenyDo >= TObj.Datum) or (TCen.PlatnostCenyDo is null )))"
                    + " GROUP BY TS.Stravnik_Id ORDER BY TS.Stravnik_Id) AS TPohled ON (TStrav.Stravnik_Id"
                    + " = TPohled.Stravnik_Id) LEFT JOIN (SELECT TUz.Stravnik_Id,"
                    + " TUz.ZustatekKontaUz FROM tuzaverka AS TUz WHERE (TUz.DatumUzaverky <= now())"
                    + " AND TUz.Stravnik_Id = ? ORDER BY TUz.DatumUzaverky DESC LIMIT 1) AS TUzav ON(TStrav.Stravnik_Id"
                    + " = TUzav.Stravnik_Id) LEFT JOIN (SELECT TPL.Stravnik_Id, SUM(TPL.Castka) AS Castka"
                    + " FROM tplatby AS TPL LEFT JOIN tdruhplatby AS TDP ON (TPL.DruhPLatby_Id = TDP.DruhPlatby_Id)"
                    + " AND TPL.Stravnik_Id = ? WHERE (TDP.DruhPlatbyKonto >0) GROUP BY TPL.Stravnik_Id) AS"
                    + " TPlat ON (TStrav.Stravnik_Id = TPlat.Stravnik_Id)";
        }

        List<Map<String, Object>> temp = this.getJdbcTemplate().queryForList(sqlqry, jdbcParams);
        temp.size();
        return this.getJdbcTemplate().queryForObject(sqlqry, jdbcParams, Double.class);
    }
    /**
     * Selects how getMealPriceBy reads its id: 1 means an order id, whose chod_id is looked up in
     * a subquery, and any other non-zero value means the id is already a chod id.
     */
    public final static int BY_ID_OBJEDNAVKA = 1;
    public final static int BY_ID_CHOD = 2;

    /**
     * Vrat cenu jidla podle chodu a id stravnika
     *
     * @param datum
     * @param stravnikId
     * @param chodId
     */
    public Double getMealPriceByChod(Date datum, int stravnikId, int chodId, int pocetKusu) {
        try {
            return getMealPriceBy(datum, stravnikId, chodId, BY_ID_CHOD, pocetKusu);
        } catch (EmptyResultDataAccessException ex) {
            logger.error("Není možné vypočítat cenu jídla pro stravnikId " + stravnikId + " chodId:" + chodId);
            // Returned in place of a price when the query finds no row for this diner, meal and
            // date. Any other data access error still propagates.
            return 99999.9D;
        }
    }

    /**
     * Vrat cenu jidla podle objednavky a id stravnika
     *
     * @param datum
     * @param stravnikId
     * @param objednavkaId
     */
    public Double getMealPriceByObjednavka(Date datum, int stravnikId, int objednavkaId, int pocetKusu) {
        try {
            return getMealPriceBy(datum, stravnikId, objednavkaId, BY_ID_OBJEDNAVKA, pocetKusu);
        } catch (EmptyResultDataAccessException ex) {
            logger.error("Není možné vypočítat cenu jídla pro stravnikId " + stravnikId + " chodId:" + objednavkaId);
            // Same fallback as getMealPriceByChod, used when the order id does not resolve to a
            // matching price row.
            return 99999.9D;
        }
    }

    /**
     * Vrat cenu jidla podle chodu nebo id objednavky a id stravnika
     * k zadanému datu.
     *
     * @param idStravnika
     * @param chodOrObjednavkaId id chodu nebo id objednávky, podle parametru type
     * @param type metoda, kterou spočítat cenu
     * @throws IllegalArgumentException - pokud je parametr type 0
     */
    private Double getMealPriceBy(Date datum, int idStravnika, Integer chodOrObjednavkaId, int type, int pocetKusu) {
        Validate.isTrue(type != 0);
        DateFormat formatter;
        formatter = new SimpleDateFormat("yyyy-MM-dd");
        // The date is written as yyyy-MM-dd in the JVM's default time zone and placed straight
        // into the SQL text. Each BETWEEN uses it for both bounds, so it selects that single day.
        String datumText = formatter.format(datum);

        // For a subsidised meal (DotChod = 1), Cena2 applies when the pieces already ordered that
        // day under the same terminal symbol (ks1) plus pocetKusu exceed PocetKusuDo, or when the
        // day's subsidised pieces across the diner's category (ks) plus pocetKusu exceed the
        // category's pocetdot. Otherwise Cena1 applies, and an unsubsidised meal always gets
        // Cena2. For example, 1 piece already ordered, pocetKusu 1 and PocetKusuDo 1 give 2 > 1,
        // so Cena2. If there are no earlier orders, kus is NULL, MySQL's IF treats the comparison
        // as false, and the result falls to Cena1.
        String sqlqry = "SELECT "
                + "IF "
                + "(DotChod = 1,"
                + "IF "
                + "(ks1.kus+" + pocetKusu + " > PocetKusuDo,"
                + "Cena2VcetneDPH, "
                + "if (ks.kus+" + pocetKusu + " > tkategorie.pocetdot,Cena2VcetneDPH,Cena1VcetneDPH)),"
                + "Cena2VcetneDPH) "
                + "as CenaVcetneDPH "
                + "FROM tcenik "
                + "LEFT JOIN (SELECT SUM(Kusu) as kus, tcenik.kategorie_id "
                + "FROM tobjednavky "
                + "LEFT JOIN tstravnici ON tobjednavky.stravnik_id = tstravnici.stravnik_id "
                + "LEFT JOIN tcenik ON tobjednavky.chod_id  = tcenik.chod_id "
                + "WHERE tobjednavky.Platne >= 0 "
                + "AND tobjednavky.stravnik_id = ? "
                + "AND (tobjednavky.datum BETWEEN '" + datumText + "' AND '" + datumText + "')"
                + " AND((tcenik.platnostcenydo >=  '" + datumText + "') OR"
                + "(tcenik.platnostcenydo IS NULL)) "
                + "AND tstravnici.platnostOd <= '" + datumText + "' AND((tstravnici.platnostdo >=  '" + datumText + "') OR"
                + "(tstravnici.platnostdo IS NULL) OR(tstravnici.platnostdo = '0000-00-00')) "
                + "AND tcenik.kategorie_id = tstravnici.kategorie_id "
                + "AND tcenik.dotchod = 1 "
                + "GROUP BY tcenik.dotChod) As ks on(tcenik.kategorie_id = ks.kategorie_id) "
                + "LEFT JOIN tchody as tc ON(tcenik.chod_id = tc.chod_id) "
                + "LEFT JOIN (SELECT SUM(Kusu) as kus, tchody.symbolterminalu FROM tobjednavky "
                + "LEFT JOIN tstravnici ON tobjednavky.stravnik_id = tstravnici.stravnik_id "
                + "LEFT JOIN tcenik ON tobjednavky.chod_id  = tcenik.chod_id "
                + "LEFT JOIN tchody ON tobjednavky.chod_id = tchody.chod_id "
                + "WHERE tobjednavky.stravnik_id = ? "
                + "AND (tobjednavky.datum BETWEEN '" + datumText + "' AND '" + datumText + "') "
                + "AND ((tcenik.platnostcenydo >=  '" + datumText + "') OR(tcenik.platnostcenydo IS NULL)) "
                + "AND tobjednavky.Platne >= 0 "
                + "AND tstravnici.platnostOd <= '" + datumText + "' "
                + "AND((tstravnici.platnostdo >=  '" + datumText + "') OR(tstravnici.platnostdo IS NULL) "
                + "OR(tstravnici.platnostdo = '0000-00-00')) "
                + "AND tcenik.kategorie_id = tstravnici.kategorie_id "
                + "AND tcenik.dotchod = 1 "
                + "AND tstravnici.Stravnik_id = tobjednavky.stravnik_id "
                + "AND(tobjednavky.datum BETWEEN '" + datumText + "' AND '" + datumText + "') GROUP BY tchody.symbolterminalu) As ks1 on(ks1.symbolterminalu = tc.symbolterminalu) "
                + "LEFT JOIN tkategorie ON tcenik.kategorie_ID = tkategorie.kategorie_id "
                + "LEFT JOIN tchody ON tcenik.chod_id = tchody.chod_id "
                + "LEFT JOIN tstravnici  ON(tcenik.kategorie_id=tstravnici.kategorie_id) "
                + "WHERE tcenik.chod_id =";

        if (type == BY_ID_OBJEDNAVKA) {
            // Only this placeholder differs between the two branches, so the same parameter array
            // fits both.
            sqlqry += " (SELECT chod_id FROM tobjednavky WHERE Objednavka_Id = ?)";
        } else {
            sqlqry += " ? ";
        }

        sqlqry += "AND tstravnici.stravnik_id = ? "
                + "AND(tcenik.platnostcenyod <= '" + datumText + "') "
                + "AND((tcenik.platnostcenydo >= '" + datumText + "') OR(tcenik.platnostcenydo IS NULL)) "
                + " AND tstravnici.platnostOd <= '" + datumText + "' "
                + "AND((tstravnici.platnostdo >=  '" + datumText + "') OR(tstravnici.platnostdo IS NULL) "
                + "OR(tstravnici.platnostdo = '0000-00-00')) ";

        // The order follows the placeholders: the diner in the ks subquery, the diner in the ks1
        // subquery, the meal or order id, then the diner in the outer WHERE.
        Object[] jdbcParams = {idStravnika, idStravnika, chodOrObjednavkaId, idStravnika};

        // queryForObject needs exactly one row. Zero rows raise the EmptyResultDataAccessException
        // that the public wrappers catch.
        return this.getJdbcTemplate().queryForObject(sqlqry, jdbcParams, Double.class);
    }

    /**
     * Vrat celkovou cenu objednavek stravnika za aktualni mesic.
     *
     * @param idStravnika
     */
    public Double getMesicniSpotreba(int idStravnika) {

        // Month bounds: DATE_ADD with −DAY(NOW())+1 days moves back to the 1st, so on the 17th it
        // subtracts 16 days, and LAST_DAY gives the month's end. All order filters sit in the LEFT
        // JOIN's ON clause, so price rows without a matching order still appear, and IFNULL makes
        // their pieces 0. A diner with price rows but no orders this month therefore gets 0 rather
        // than no row.
        String sqlqry = "SELECT "
                + "SUM(IFNULL(TObj.KusuC1,0) * "
                + "TCen.Cena1VcetneDPH) + SUM(IFNULL(TObj.KusuC2,0) * TCen.Cena2VcetneDPH) AS CelkemCel "
                + "FROM tcenik AS TCen "
                + "LEFT JOIN tstravnici AS TS ON (TS.Kategorie_Id = TCen.Kategorie_Id) "
                + "LEFT JOIN tobjednavky AS TObj ON (TS.Stravnik_Id = TObj.Stravnik_Id) "
                + "AND (TCen.Chod_Id = TObj.Chod_Id) AND (TObj.Platne >= 0) AND (TObj.Datum BETWEEN DATE_ADD(CURDATE(), INTERVAL -DAY(NOW())+1 DAY) "
                + "AND LAST_DAY(CURDATE())) "
                + "AND (((TObj.Datum <=TS.PlatnostDo) "
                + "OR (TS.PlatnostDo IS NULL) OR "
                + "(TS.PlatnostDo = '0000-00-00') ) "
                + "AND (TObj.Datum >=TS.PlatnostOd))"
                + "AND ((TCen.PlatnostCenyOd <= TObj.Datum) and  ((TCen.PlatnostCenyDo >= TObj.Datum) or (TCen.PlatnostCenyDo is null ))) "
                + "WHERE (TS.Stravnik_Id = ?) group by TS.stravnik_id";

        Object[] jdbcParams = {idStravnika};

        // Returns no row, and so raises EmptyResultDataAccessException to the caller, when the
        // diner does not exist or the diner's category has no price rows.
        return this.getJdbcTemplate().queryForObject(sqlqry, jdbcParams, Double.class);
    }
}
