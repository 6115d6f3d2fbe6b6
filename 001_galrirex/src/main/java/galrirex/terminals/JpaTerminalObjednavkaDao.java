/*
 * Looks up meals, chips and the supplier record through the JpaTemplate of JpaDaoSupport, which
 * must be configured before use. Lookups by id return null when nothing is found.
 */
package galrirex.terminals;

import cz.telroto.galrirex.entity.Chod;
import cz.telroto.galrirex.entity.Cip;
import cz.telroto.galrirex.entity.Dodavatel;

import java.util.List;

import org.springframework.orm.jpa.support.JpaDaoSupport;

public class JpaTerminalObjednavkaDao extends JpaDaoSupport implements TerminalObjednavkaDao {


    public String getMealNameById(int id) {
        Chod chod = getJpaTemplate().find(Chod.class, id);
        if (chod == null) {
            // Falls back to the numeric id as text, so callers always get a label.
            return "" + id;
        }
        return chod.getChodTxt();
    }
    
    public Cip getCipByChipId(int chipId) {
        return getJpaTemplate().find(Cip.class, chipId);
    }
    
    public Chod getMealById(int id) {
        return getJpaTemplate().find(Chod.class, id);
    }

    public Dodavatel getJidelnaInfo() {
        // Takes the first supplier with provozovna = 1, or null if there is none.
        List<Dodavatel> dodavatele = getJpaTemplate().find("select d FROM Dodavatel d WHERE d.provozovna = 1");
        if (dodavatele.size() > 0) {
            return dodavatele.get(0);
        }
        return null;
    }

}
