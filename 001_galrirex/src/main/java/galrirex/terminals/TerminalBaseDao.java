/*
 * Read-only queries over the diner, chip and order tables, each run through the JdbcTemplate
 * inherited from JdbcDaoSupport, so a DataSource must be set before any call. Single-value methods
 * return one column; the list methods return one column-name map per row. Problems come back as
 * Spring DataAccessException, not as sentinel values.
 */
package galrirex.terminals;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class TerminalBaseDao extends JdbcDaoSupport {

    private static final Logger LOGGER = Logger.getLogger(TerminalBaseDao.class);

    public String getChipCodeByUserEvidenceNumber(Integer evidenceNumber) {
        // Returns CipKod only for a diner valid today: platnostOd on or before today, and
        // platnostDo on or after today, the zero date or null. A diner with no chip row gives null
        // through the left join. queryForObject throws when there is no row or more than one.
        String sql = "select CipKod from tstravnici left join tcipy on tstravnici.cip_id = tcipy.cip_id WHERE tstravnici.platnostOd <= CURDATE() AND (tstravnici.platnostDo >= CURDATE() OR  tstravnici.platnostDo = '0000-00-00' OR tstravnici.platnostDo IS null) AND tstravnici.stravnik_id = " + evidenceNumber;
        return getJdbcTemplate().queryForObject(sql, String.class);
    }

    public int getObjednavkaIdByUserDateMeal(int vydejnaId, int stravnikId, int mealId, Date date) {
        // The date is formatted as yyyy-MM-dd in the default time zone, so its time part is
        // dropped. queryForInt throws unless exactly one valid order matches.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String sql = "select objednavka_id from tobjednavky WHERE Stravnik_Id = " + stravnikId + " AND Vydejna_Id = " + vydejnaId + " AND chod_id = " + mealId + " AND Datum = '" + formatter.format(date).toString() + "' AND platne >= 0";
        return getJdbcTemplate().queryForInt(sql);
    }

    public List getCountObjednavkyForDate(Date datum) {
        Object[] args = new Object[1];
        args[0] = datum;
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        // Groups valid orders on the given day by meal. Each map holds ZkratkaChodu, ChodTxt, the
        // sums of kusu and vydanokusu, and their difference as pocetNevydanych.
        return getJdbcTemplate().queryForList("select tchody.ZkratkaChodu, tchody.ChodTxt ChodTxt, sum(kusu) as pocetObjednavek, "
                + "sum(vydanokusu) as pocetVydanych, sum(kusu) - sum(vydanokusu) as pocetNevydanych  "
                + "from tobjednavky left join tchody on tobjednavky.chod_id = tchody.chod_id where datum = '" + formatter.format(datum).toString() + "' AND platne >= 0 group by tobjednavky.chod_id");
    }

    public List getSeznamObjednavekForUser(int vydejnaId, int stravnikId) {
        Object[] args = new Object[2];
        args[0] = vydejnaId;
        args[1] = stravnikId;
        // This sets case-insensitive map keys on the shared template, and the setting stays in
        // place for later calls on it.
        getJdbcTemplate().setResultsMapCaseInsensitive(true);
        // Gives today's valid orders for the diner at this place, joined to template rows by meal
        // and place. A template with id_kategorie 0 applies to every category. The diner must be
        // valid today. Rows are grouped per meal and sorted by priority, then latest issue time,
        // both descending. The ? placeholders bind place first, then diner.
        return getJdbcTemplate().queryForList("select tobjednavky.objednavka_id, tobjednavky.stravnik_id, tchody.cislochodu, tchody.chodTxt, tchody.ZkratkaChodu, tkategorie.velikostPorce, "
                + "tstravnici.kategorie_id, tobjednavky.datum,TSab.priority,tobjednavky.kusu,tobjednavky.vydanokusu, tobjednavky.chod_id,tobjednavky.VydejPosledniCas,vydejod,vydejdo "
                + "from tobjednavky "
                + "JOIN rtr_sablony TSab ON (tobjednavky.chod_id = TSab.variant and tobjednavky.vydejna_id = TSab.id_misto) "
                + "LEFT JOIN tstravnici ON ((TSab.id_kategorie = 0) or (TSab.id_kategorie = tstravnici.kategorie_id)) "
                + "LEFT JOIN tchody ON tobjednavky.Chod_Id = tchody.Chod_Id "
                + "LEFT JOIN tkategorie ON tstravnici.kategorie_id = tkategorie.kategorie_id "
                + "where tobjednavky.vydejna_id = ? and tobjednavky.stravnik_id = ? and tobjednavky.datum = CURDATE() "
                + "and (curdate() >= tstravnici.platnostod and (curdate() <= tstravnici.platnostdo or "
                + "tstravnici.platnostdo = '00-00-00' or tstravnici.platnostdo is null)) and tobjednavky.stravnik_id = tstravnici.stravnik_id "
                + "and tobjednavky.platne >= 0 "
                + "group by tobjednavky.chod_id ORDER BY priority desc, VydejPosledniCas DESC", args);
    }

    public List getSeznamObjednavekForUserTimeLimited(int vydejnaId, int stravnikId) {
        Object[] args = new Object[2];
        args[0] = vydejnaId;
        args[1] = stravnikId;
        // Same query as getSeznamObjednavekForUser, with one more condition: the current time must
        // lie between the template's vydejod and vydejdo times. This method does not set key
        // case-insensitivity itself, so key matching depends on that setting already being on the
        // template.
        return getJdbcTemplate().queryForList("select tobjednavky.objednavka_id, tobjednavky.stravnik_id, tchody.cislochodu, tchody.chodTxt, tchody.ZkratkaChodu, tkategorie.velikostPorce, "
                + "tstravnici.kategorie_id, tobjednavky.datum,TSab.priority,tobjednavky.kusu,tobjednavky.vydanokusu, tobjednavky.chod_id,tobjednavky.VydejPosledniCas,vydejod,vydejdo "
                + "from tobjednavky "
                + "JOIN rtr_sablony TSab ON (tobjednavky.chod_id = TSab.variant and tobjednavky.vydejna_id = TSab.id_misto) "
                + "LEFT JOIN tstravnici ON ((TSab.id_kategorie = 0) or (TSab.id_kategorie = tstravnici.kategorie_id)) "
                + "LEFT JOIN tchody ON tobjednavky.Chod_Id = tchody.Chod_Id "
                + "LEFT JOIN tkategorie ON tstravnici.kategorie_id = tkategorie.kategorie_id "
                + "where tobjednavky.vydejna_id = ? and tobjednavky.stravnik_id = ? and tobjednavky.datum = CURDATE() "
                + "and curtime() between time(TSab.vydejod) and time(TSab.vydejdo) "
                + "and (curdate() >= tstravnici.platnostod and (curdate() <= tstravnici.platnostdo or "
                + "tstravnici.platnostdo = '00-00-00' or tstravnici.platnostdo is null)) and tobjednavky.stravnik_id = tstravnici.stravnik_id "
                + "and tobjednavky.platne >= 0 "
                + "group by tobjednavky.chod_id ORDER BY priority desc, VydejPosledniCas DESC", args);
    }
}
