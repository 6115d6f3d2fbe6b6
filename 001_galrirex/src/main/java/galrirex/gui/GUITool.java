/*
 * Shows a Swing window listing chips read by OrbisStrip2Chip terminals, newest first. Constructing
 * the object records it as the static instance that getInstance returns. addTerminal registers one
 * listener per terminal; the listener formats a row on the thread that delivers the chip and
 * queues the insert on the Swing event thread. run builds the frame on that same thread around the
 * shared table model.
 */
package galrirex.gui;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;

import galrirex.terminals.TerminalOrbisStrip2Chip;
import galrirex.termutils.ChipEvent;
import galrirex.termutils.ChipListener;

/**
 * Okno (prepinac -g), ktere vypisuje cipy predane terminaly OrbisStrip2Chip: cas, terminal a kod
 * cipu. Okno se otevre v run(); cipy prijate predtim se v nem ukazou take.
 */
public class GUITool implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(GUITool.class);
    /**
     * The last GUITool constructed wins; null until one is built.
     */
    private static GUITool instance;
    private final DefaultTableModel cipy = new DefaultTableModel(new Object[]{"Čas", "Terminál", "Čip"}, 0);

    public GUITool() {
        setInstance(this);
    }

    private static synchronized void setInstance(GUITool gui) {
        instance = gui;
    }

    /**
     * Okno spustene z Main.
     */
    public static synchronized GUITool getInstance() {
        return instance;
    }

    /**
     * Prihlasi okno jako posluchace cipu terminalu.
     */
    public void addTerminal(final TerminalOrbisStrip2Chip terminal) {
        terminal.addChipListener(new ChipListener() {
            public void dispatchChip(ChipEvent chipEvent) {
                // The time is taken when the chip arrives, not when the row appears. A new
                // SimpleDateFormat per call keeps that stateful class from being shared across
                // threads.
                final Object[] radek = {new SimpleDateFormat("HH:mm:ss").format(new Date()),
                    terminal.getTerminalID() + " (adr. " + terminal.getAdress() + ")", chipEvent.getChipCode()};
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // Inserting at row 0 puts the latest chip on top. The model is changed
                        // only on the event thread.
                        cipy.insertRow(0, radek);
                    }
                });
            }
        });
    }

    public void run() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JFrame frame = new JFrame("GalriRex - čipy");
                frame.add(new JScrollPane(new JTable(cipy)));
                frame.setSize(480, 360);
                // Closing disposes only this window; the rest of the program keeps running.
                frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                frame.setVisible(true);
                LOGGER.info("Okno GUITool otevreno");
            }
        });
    }
}
