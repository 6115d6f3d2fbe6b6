/*
 * Callback a terminal invokes for each chip it passes on.
 */
package galrirex.termutils;

import java.util.EventListener;

/**
 * Posluchac cipu predanych terminalem.
 */
public interface ChipListener extends EventListener {

    void dispatchChip(ChipEvent chipEvent);
}
