/*
 * Terminal stub that keeps no data, clears nothing and reports success (1) for every message it is
 * given.
 */
package galrirex.terminals;

/**
 * Placeholder terminal which does no action.
 */
public class TerminalFake extends TerminalBase implements TerminalCommonInterface {

    @Override
    public void nullData() {
    }

    @Override
    public int doAction(byte[] byteBuffer) {
        return 1;
    }

    @Override
    public String getTerminalName() {
        return "Fake";
    }
}
