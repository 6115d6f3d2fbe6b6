/*
 * Loads one day's approved menu from the database and turns each row into MenuDto lines,
 * optionally splitting a leading soup into its own line. Course and item texts come in the
 * requested language where a translation row exists, otherwise in the base text. All serving
 * places of a row are joined into one comma-separated string.
 */
package cz.tortalin.zw.icant.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class MenuService extends JdbcDaoSupport {

    private final static String SOUP_SEPARATOR = ";";

    /**
     * Its isSplitSoup flag decides whether text before the first ";" becomes a separate soup line.
     */
    @Autowired
    CanteenSetting canteenSetting;

    public List<MenuDto> getMenuOnDay(String day, String locale, boolean disableViewLimitations) {
        // Passes a null serving-place id, so no place filter is applied.
        return getMenuOnDay(null, day, locale, disableViewLimitations);
    }

    public List<MenuDto> getMenuOnDay(Integer serveryId, String day, String locale, boolean disableViewLimitations) {
        List<MenuDto> menu = new ArrayList<>();
        String sql = "SELECT jidlo.id, cid, datum, IFNULL(tchody_lang.text, tchody.ChodTxt) as ChodTxti18, tchody.SymbolTerminalu, " +
                "IFNULL(jidlo_lang.text, jidlo.str) as stri18, " +
                "jidel_max, GROUP_CONCAT(tvydejny.VydejnaTxt SEPARATOR ', ') as vydejnyTxt, " +
                "(SELECT nazev FROM recepty WHERE recepty.id=jidlo.r0 AND datum = jidlo.datum) AS \"nazev_r0\", " +
                "(SELECT nazev FROM recepty WHERE recepty.id=jidlo.r1 AND datum = jidlo.datum) AS \"nazev_r1\", " +
                "(SELECT nazev FROM recepty WHERE recepty.id=jidlo.r2 AND datum = jidlo.datum) AS \"nazev_r2\", " +
                "(SELECT nazev FROM recepty WHERE recepty.id=jidlo.r3 AND datum = jidlo.datum) AS \"nazev_r3\", " +
                "(SELECT nazev FROM recepty WHERE recepty.id=jidlo.r4 AND datum = jidlo.datum) AS \"nazev_r4\", " +
                "(SELECT nazev FROM recepty WHERE recepty.id=jidlo.r5 AND datum = jidlo.datum) AS \"nazev_r5\", " +
                "(SELECT nazev FROM recepty WHERE recepty.id=jidlo.r6 AND datum = jidlo.datum) AS \"nazev_r6\", " +
                "(SELECT nazev FROM recepty WHERE recepty.id=jidlo.r7 AND datum = jidlo.datum) AS \"nazev_r7\" " +
                "FROM jidlo " +
                "LEFT JOIN tchody ON cid=Chod_Id " +
                "LEFT JOIN tchody_lang ON tchody.chod_id = tchody_lang.id_chod and tchody_lang.language = ? " +
                "LEFT JOIN jidlo_lang ON jidlo.id = jidlo_lang.id_jidlo and jidlo_lang.language = ? " +
                "LEFT join tvydejny ON jidlo.id_misto = tvydejny.vydejna_id " +
                "WHERE schvaleno = 1 " +
                "AND datum = ? ";
        // Unless limits are disabled, only courses flagged for display are returned.
        if (!disableViewLimitations) {
            sql += "AND tchody.zobrazitchod = 1 ";
        }
        if (serveryId != null) {
            sql += "AND id_misto = ? ";
        }
        sql += "GROUP BY cid, datum, ChodTxti18, stri18, id " +
                "ORDER BY id_misto, poradiChodu";

        // Argument order must match the placeholders: the locale for the course-name join, the
        // locale for the item-text join, the day, and last the optional place id, whose clause
        // comes after the date.
        List args = new ArrayList();
        args.add(0, locale);
        args.add(1, locale);
        args.add(2, day);
        if (serveryId != null) {
            args.add(3, serveryId);
        }
        List<Map<String, Object>> rows = getJdbcTemplate().queryForList(sql, args.toArray());
        for (Map<String, Object> row : rows) {
            Long id = (Long) row.get("id");
            String stri18 = (String) row.get("stri18");
            // When there is no item text, it is built from the recipe names r0 to r7. For example,
            // "Soup" and "Goulash" give "Soup, Goulash, ". defaultString makes the first append
            // start from an empty string.
            if (StringUtils.isEmpty(stri18)) {
                // The recipe names r0 to r7 are joined with ", ". The trailing comma is removed below.
                for (int i = 0; i < 8; i++) {
                    if (StringUtils.isNotEmpty((String) row.get("nazev_r" + i))) {
                        stri18 = StringUtils.defaultString(stri18) + row.get("nazev_r" + i) + ", ";
                    }
                }
            }
            String dish = (String) row.get("ChodTxti18");
            String servery = (String) row.get("vydejnyTxt");

            // Example: "Soup; Goulash, rice" adds a line "Soup" under the course "Polévka" and
            // leaves " Goulash, rice" for the main line. The soup is added only if it is non-empty
            // and not already listed, so courses sharing a soup and serving places give one soup
            // line.
            if (canteenSetting.isSplitSoup() && StringUtils.isNotEmpty(stri18) && stri18.contains(SOUP_SEPARATOR)) {
                String soup = StringUtils.substringBefore(stri18.trim(), SOUP_SEPARATOR).trim();
                soup = StringUtils.removeEnd(soup, ",");
                MenuDto menuItem = new MenuDto(id, soup, "Polévka", servery);
                if (StringUtils.isNotEmpty(soup) && !menu.contains(menuItem)) {
                    menu.add(menuItem);
                }
                stri18 = StringUtils.substringAfter(stri18, SOUP_SEPARATOR);
            }

            if (StringUtils.isNotEmpty(stri18)) {
                // Drops the trailing comma left by the recipe join, so "Soup, Goulash, " becomes
                // "Soup, Goulash".
                stri18 = StringUtils.removeEnd(stri18.trim(), ",");
            }

            // The main line is added even when its text is empty or null.
            menu.add(new MenuDto(id, stri18, dish, servery));
        }

        return menu;
    }

}
