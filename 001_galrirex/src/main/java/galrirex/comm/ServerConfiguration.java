/*
 * Holds one terminal server's communication settings (timing values, default port, instance
 * number, time-set interval, server address, reset count) plus printer settings. All of them are
 * passed positionally to the constructor and read back through getters. Only the printer port and
 * printer type can be changed after construction. The printer type arrives as text and is mapped
 * onto the nested enum, falling back to STAR.
 */
package galrirex.comm;

/**
 *
 * Každý terminál má nastavení na komunikaci i vlastní adresu, to odsud
 */
public class ServerConfiguration {

    private int afterRTSTrueTime;
    private int afterRTSFalseTime;
    private int afterCallSendTime;
    private int afterDataSendTime;
    private int beforeReadTime;
    private int cycleTime;
    private int maxIncommingLength;
    private String defaultPort;
    private int instanceNumber;
    private long timeSetInterval;
    private byte serverAddress;
    private int resetAfter;
    private int printer;
    private String printerPort;

    /**
     * Pro default bere STAR
     * @return typ tiskarny
     */
    public PrinterType getPrinterType() {
        return printerType;
    }

    public void setPrinterType(PrinterType printerType) {
        this.printerType = printerType;
    }

    public enum PrinterType {
        CITIZEN, STAR
    };
    /**
     * Instance initializers run before the constructor body, so this STAR default is already set
     * when the constructor compares the text. Any string other than STAR or CITIZEN, null
     * included, leaves it unchanged.
     */
    private PrinterType printerType = PrinterType.STAR;
    public String getPrinterPort() {
        return printerPort;
    }

    public void setPrinterPort(String printerPort) {
        this.printerPort = printerPort;
    }

    /**
     * Arguments follow the short-name order here, not the field declaration order. printer,
     * printerPort and printerType come right after ct, and resetAfter (ra) only after them, so
     * callers must keep to this sequence.
     */
    public ServerConfiguration(int rtt, int rtf, int cst, int dst, int brt, int ct, int printer, String printerPort, String printerType, int ra, int mil, String dp, int in, long tsi, byte adr) {
        this.afterRTSTrueTime = rtt;
        this.afterRTSFalseTime = rtf;
        this.afterCallSendTime = cst;
        this.afterDataSendTime = dst;
        this.beforeReadTime = brt;
        this.cycleTime = ct;
        this.resetAfter = ra;
        this.maxIncommingLength = mil;
        this.defaultPort = dp;
        this.instanceNumber = in;
        this.timeSetInterval = tsi;
        this.serverAddress = adr;
        this.printer = printer;
        this.printerPort = printerPort;
        if ("STAR".equalsIgnoreCase(printerType)) {
            this.printerType = PrinterType.STAR;
        }
        if ("CITIZEN".equalsIgnoreCase(printerType)) {
            this.printerType = PrinterType.CITIZEN;
        }
    }

    public int getPrinter() {
        return printer;
    }

    public int getAfterRTSTrueTime() {
        return afterRTSTrueTime;
    }

    public int getAfterRTSFalseTime() {
        return afterRTSFalseTime;
    }

    public int getAfterCallSendTime() {
        return afterCallSendTime;
    }

    public int getAfterDataSendTime() {
        return afterDataSendTime;
    }

    public int getBeforeReadTime() {
        return beforeReadTime;
    }

    public int getCycleTime() {
        return cycleTime;
    }

    public int getMaxIncommingLength() {
        return maxIncommingLength;
    }

    public String getDefaultPort() {
        return defaultPort;
    }

    public int getInstanceNumber() {
        return instanceNumber;
    }

    public long getTimeSetInterval() {
        return timeSetInterval;
    }

    public int getResetAfter() {
        return resetAfter;
    }

    /**
     * The stored byte is sign-extended when widened to int, so an address passed as (byte) 200 is
     * returned as -56.
     */
    public int getserverAddress() {
        return serverAddress;
    }
}
