package galrirex.terminals;

/**
 * Exception for not existing terminal button on display. Throw it when you dont
 * know how to process a terminal button or when that button is something
 * like next when you have no more choice on terminal.
 */
public class NoSuchButton extends Exception {

    /**
     * A checked exception, so callers must catch or declare it.
     */
    public NoSuchButton() {
    }

    public NoSuchButton(String message) {
        super(message);
    }
}
