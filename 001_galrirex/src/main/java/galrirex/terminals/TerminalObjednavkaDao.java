/*
 * Lookups that ordering terminals need: a meal name and meal entity by id, a chip entity by chip
 * id, and the canteen supplier row.
 */
package galrirex.terminals;

import cz.telroto.galrirex.entity.Chod;
import cz.telroto.galrirex.entity.Cip;
import cz.telroto.galrirex.entity.Dodavatel;

/**
 * Pristup k entitam pro objednavaci terminaly.
 */
public interface TerminalObjednavkaDao {

    String getMealNameById(int id);

    Cip getCipByChipId(int chipId);

    Chod getMealById(int id);

    Dodavatel getJidelnaInfo();
}
