/*
 * Event that carries one chip code, as given, from its source object to ChipListener
 * implementations.
 */
package galrirex.termutils;

import java.util.EventObject;

/**
 * Udalost precteni cipu, ktera nese kod cipu pro posluchace.
 */
public class ChipEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private final String chipCode;

    public ChipEvent(Object source, int id, String chipCode) {
        super(source);
        this.chipCode = chipCode;
    }

    public String getChipCode() {
        return chipCode;
    }
}
