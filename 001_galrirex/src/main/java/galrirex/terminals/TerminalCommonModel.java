package galrirex.terminals;

import galrirex.comm.GlobalSetting;
import galrirex.comm.ServerConfiguration;
import galrirex.database.DBManager;
import galrirex.termutils.Display;
import galrirex.user.User;

/**
 * Most common skeleton of the terminal. All "real types" of terminals use those
 * data and most of the method are also implemented here.
 */
public abstract class TerminalCommonModel implements TerminalCommonInterface {

    /**
     * Used only until setPrinter replaces it along with the printer mode and type.
     */
    protected String printerDevice = "/dev/lp0";
    private ServerConfiguration.PrinterType printerType = ServerConfiguration.PrinterType.STAR;
    /**
     * Real order of the terminal on the DCT-4 (MASTER) bus, range between 1 and
     * 8 or more when MasterPlus is on the network
     */
    protected int adress;
    /**
     * Defines the type of terminal
     */
    protected int type;
    /**
     * Stays false until the bus code calls setHasAnswer.
     */
    private boolean hasAnswer = false;
    /**
     * Identify if this unit is locked on the bus
     */
    private boolean lock = false;
    protected int lockedCycles = 0;
    protected int placeID;
    private User user = null;
    /**
     * Kept as a string. "-1" is the value before setVolume is called.
     */
    private String volume = "-1";   //beep volume

    /**
     * When you sad some config on server change it is possible that you change
     * some user data and not all users don't knob about it. Not only that but
     * when the user makes new card then I don't knob about the User from Meal
     * terminals which inform my server too late
     */
    private boolean requestOldData = false;
    /**
     * Command message obtained from the server which is sent to the terminal
     */
    private byte[] commByte = null;
    private long lastClockSetTime;
    protected boolean hasTerminalGraphicalDisplay;
    /**
     * Instance of class Display, which is used for creation of command messages
     * that will be sent to terminal
     */
    private Display display;

    private byte segment = 0;

    private char mealBeep;
    private byte beepLength;
    private String strReader;
    private String chipCode;
    private int chipID = 0;
    protected int sourceAdress;
    protected int terminal_id;
    protected DBManager dbmanager;
    protected GlobalSetting gs;
    /**
     * Printer mode as passed to setPrinter: 0 means no printing, above 0 prints on the server,
     * below 0 prints on the terminal.
     */
    protected int printer = 0;
    /**
     * By default a terminal is sent its version until setSendVersion(false).
     */
    private boolean sendVersion = true;

    public void setUser(User user) {
        this.user = null;
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    public int getAdress() {
        return adress;
    }

    public final void setHasAnswer(boolean ans) {
        hasAnswer = ans;
    }

    public boolean getHasAnswer() {
        return hasAnswer;
    }

    public int getType() {
        return type;
    }

    public byte[] getCommByte() {
        return commByte;
    }

    public void setCommByte(byte[] commOrder) {
        commByte = commOrder;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public boolean getLock() {
        return lock;
    }

    public int getLockedCycles() {
        return lockedCycles;
    }

    public void addCycles() {
        // The test is strictly greater than, not equal. With the default 20, calls 1 to 21 raise
        // the counter to 21, and the 22nd call resets it to 0 and unlocks. The counter grows on
        // every call, even when the unit is not locked.
        if (lockedCycles > resetLockedTerminalAfter) {
            lockedCycles = 0;
            lock = false;
        } else {
            lockedCycles++;
        }
    }
    /**
     * Default threshold for addCycles. Subclass constructors and setResetAfter overwrite it.
     */
    protected int resetLockedTerminalAfter = 20;

    public void setResetAfter(int ra) {
        resetLockedTerminalAfter = ra;
    }

    public void setLastClockSetTime(long timeInMillis) {
        lastClockSetTime = timeInMillis;
    }

    public long getLastClockSetTime() {
        return lastClockSetTime;
    }

    public final void setDisplay(Display d) {
        display = d;
    }

    public Display getDisplay() {
        return display;
    }

    public void setSegment(byte seg) {
        segment = seg;
    }

    public byte getSegment() {
        return segment;
    }

    public boolean getHasTerminalDisplay() {
        return hasTerminalGraphicalDisplay;
    }

    public void setRequestOldData(boolean rqOldData) {
        requestOldData = rqOldData;
    }

    public boolean getRequestOldData() {
        return requestOldData;
    }

    public void setMealBeep(char num) {
        mealBeep = num;
    }

    public char getMealBeep() {
        return mealBeep;
    }

    public final void setVolume(String vol) {
        volume = vol;
    }

    public String getVolume() {
        return volume;
    }

    public void setBeepLength(byte bl) {
        beepLength = bl;
    }

    public byte getBeepLength() {
        return beepLength;
    }

    public void setStrReader(String reader) {
        strReader = reader;
    }

    public String getStrReader() {
        return strReader;
    }

    public boolean isSignalFromDisplay() {
        // Requires strReader to be non-null. Otherwise compareTo throws NullPointerException, and
        // nullData in subclasses sets it to null.
        return (this.getStrReader().compareTo("01") == 0);
    }

    public boolean isSignalFromReader() {
        return (this.getStrReader().compareTo("81") == 0);
    }

    public void setChipCode(String cc) {
        chipCode = cc;
    }

    public String getChipCode() {
        return chipCode;
    }

    public void setChipID(int id) {
        chipID = id;
    }

    public int getChipID() {
        return chipID;
    }

    public void setSourceAddress(int src) {
        sourceAdress = src;
    }

    public int getSourceAdress() {
        return sourceAdress;
    }

    public int getTerminalID() {
        return terminal_id;
    }

    public int getPlaceID() {
        return placeID;
    }

    /**
     * {@inheritDoc }
     */
    public void setGlobalSetting(GlobalSetting globalSetting) {
        gs = globalSetting;
    }

    /**
     * {@inheritDoc }
     */
    public void setDBManager(DBManager db) {
        dbmanager = db;
    }

    /**
     * {@inheritDoc }
     */
    public void setPrinter(int printer, String printerDevice, ServerConfiguration.PrinterType printerType) {
        // All three values are replaced together, so a caller must pass the device and type even
        // when only the mode changes.
        this.printer = printer;
        this.printerDevice = printerDevice;
        this.printerType = printerType;
    }

    public boolean isSendVersion() {
        return sendVersion;
    }

    public void setSendVersion(boolean sendVersion) {
        this.sendVersion = sendVersion;
    }

    @Override
    public ServerConfiguration.PrinterType getPrinterType() {
        return printerType;
    }
}
