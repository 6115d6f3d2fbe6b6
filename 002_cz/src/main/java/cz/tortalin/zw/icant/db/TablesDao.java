package cz.tortalin.zw.icant.db;

import java.util.List;
import java.util.Map;

import galrirex.user.User;

/**
 * Číselníky aplikace: typy auditu, alergeny a blokace objednávek.
 */
public interface TablesDao {

    /**
     * Typy auditu v jazyce uživatele (auditType, auditTxt).
     */
    List<Map<String, Object>> getAuditTypes(User user);

    /**
     * Alergeny v jazyce uživatele (nazev, popis, cislo).
     */
    List<Map<String, Object>> getAllergens(User user);

    /**
     * True, pokud je pro výdejnu a kategorii aktivní blokace.
     */
    boolean isStatusBlocked(int vydejnaId, int kategorieId);
}
