/*
 * Reads lookup data through JDBC: audit types and allergens in the user's locale language, and
 * whether an active blocking status applies to a servery and category.
 */
package cz.tortalin.zw.icant.db;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.support.JdbcDaoSupport;

import galrirex.user.User;

public class BaseTablesDao extends JdbcDaoSupport implements TablesDao {

    @Override
    public List<Map<String, Object>> getAuditTypes(User user) {
        return getJdbcTemplate().queryForList("select auditType, auditTxt from rtr_audit_type where language = ?", user.getLocale().getLanguage());
    }

    @Override
    public List<Map<String, Object>> getAllergens(final User user) {
        // The left join keeps every allergen. Without a row for the language, the base name and
        // description are returned.
        return getJdbcTemplate().queryForList("SELECT IFNULL(alergeny_lang.text, alergeny.nazev) as nazev, IFNULL(alergeny_lang.popis, alergeny.popis) as popis, cislo from alergeny LEFT JOIN alergeny_lang ON alergeny.id = alergeny_lang.id_alergen and language = ?", user.getLocale().getLanguage());
    }

    @Override
    public boolean isStatusBlocked(int vydejnaId, int kategorieId) {
        // Rows with vydejna_id or kategorie_id 0 apply to all serveries or categories, and a null
        // TimeTo makes a row count at any time. For example, status 1 with vydejna_id 0 and
        // kategorie_id 5 blocks category 5 in every servery.
        int count = getJdbcTemplate().queryForObject("SELECT count(*) FROM rtr_status WHERE status = 1 AND (vydejna_id = ? OR vydejna_id = 0) AND (kategorie_id = ? OR kategorie_id = 0) AND (NOW() BETWEEN TimeFrom AND TimeTo OR TimeTo IS NULL)", Integer.class, vydejnaId, kategorieId);
        return count > 0;
    }


}
