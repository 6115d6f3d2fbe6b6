package galrirex.terminals;

import org.springframework.context.ApplicationContext;
import org.springframework.transaction.annotation.Transactional;

import galrirex.comm.GlobalSetting;
import galrirex.comm.ServerConfiguration;
import galrirex.database.DBManager;
import galrirex.termutils.Display;
import galrirex.user.User;

/**
 * This is the most common interface of the terminal. All "real types" of
 * terminals use those methods and have implemented their own versions of those
 * methods.
 */
public interface TerminalCommonInterface {

    /**
     * Null the terminal data when the user log off
     */
    void nullData();

    /**
     * Set the user who is logged on the terminal
     *
     * @param user is object which represent whole user information from
     * database
     */
    void setUser(User user);

    /**
     * Get the user who is logged on the terminal
     *
     * @return object user information from database
     */
    User getUser();

    /**
     * Get terminal bus address set by dip switches on the terminal
     *
     * @return decimal value which represent bus address of the terminal
     */
    int getAdress();

    /**
     * Get type of terminal
     *
     * @return
     */
    int getType();

    /**
     * Set if the server gets correct answer from terminal
     *
     * @param ans is value of only true or false value
     */
    void setHasAnswer(boolean ans);

    /**
     * Get if the server gets correct answer from terminal
     *
     * @return true when terminal send correct answer, false when terminal fails
     * to respond
     */
    boolean getHasAnswer();

    /**
     * Get command message which should be send to terminal
     *
     * @return command byte to terminal
     */
    byte[] getCommByte();

    /**
     * Set only the command message which should be send to terminal
     *
     * @param commOrder
     */
    void setCommByte(byte[] commOrder);

    /**
     * Set that is this unit locked on network, failing to send regural messages
     * to server
     *
     * @param lock
     */
    void setLock(boolean lock);

    /**
     * Cleared again by addCycles in TerminalCommonModel once the cycle count passes the reset
     * threshold.
     */
    boolean getLock();

    /**
     * Counts addCycles calls since the last reset of the counter.
     */
    int getLockedCycles();

    /**
     * Each call counts one cycle. In TerminalCommonModel the counter returns to 0 and the lock is
     * lifted once it exceeds the value given to setResetAfter.
     */
    void addCycles();

    /**
     * Set after how many cycles should unit be reseted
     *
     * @param ra number of cycles
     */
    void setResetAfter(int ra);

    /**
     * Set when was last time send set clock command
     *
     * @param timeInMillis
     */
    void setLastClockSetTime(long timeInMillis);

    /**
     * See when was the last time send set clock command
     *
     * @return value in milis
     */
    long getLastClockSetTime();

    /**
     * Return display information to send to the terminal
     *
     * @return bytes for terminal display
     */
    Display getDisplay();

    void setSegment(byte segment);

    byte getSegment();

    /**
     * See if the terminal is the type which has a special display with graphic
     * opportunities
     *
     * @return true when the terminal has the display, false in otherwise
     */
    boolean getHasTerminalDisplay();

    /**
     * Set that it is possible that you had change some user data and not all
     * users don't knob about it. Not only that but when the user makes new card
     * then I don't knob about the User from Meal terminals which inform my
     * server too late.
     *
     * @param rqOldData true when you sad some config on server change, else
     * false
     */
    void setRequestOldData(boolean rqOldData);

    /**
     * Returns the flag set by setRequestOldData.
     */
    boolean getRequestOldData();

    void setMealBeep(char num);

    char getMealBeep();

    /**
     * Volume is kept as text. TerminalCommonModel starts it at "-1".
     */
    void setVolume(String volume);

    String getVolume();

    void setBeepLength(byte beepLength);

    byte getBeepLength();

    /**
     * Source code of the last message. TerminalCommonModel tests "01" as display and "81" as
     * reader. TerminalDochazkaMarkTime treats "01" as a button press and "81" as a chip read.
     */
    void setStrReader(String buffer);

    String getStrReader();

    /**
     * Execute the applying of IR data send from terminal. Decode the data then
     * see what was selected and do a things programmed to do
     *
     * @param byteBuffer the whole IR message from terminal without file tail
     * and head
     * @return 1 when everything was right, -1 when error or exception is
     * printed and nothing done, -2 when user forced log off
     */
    @Transactional
    int doAction(byte[] byteBuffer);

    /**
     * Stored by TerminalCommonModel in the protected field gs for subclasses.
     */
    void setGlobalSetting(GlobalSetting gs);

    /**
     * Set the database manager for communication with databases
     *
     * @param db
     */
    void setDBManager(DBManager db);

    /**
     * Sets all the printer vars you need to know when you want to print user
     * card
     *
     * @param printerValue //print cards on server, on terminal or no printing,
     * 0 = no print, >0 print on server, <0 print on terminal
     * @param printerDevice //what usb lla printer device should be used for all
     * printing or printing card from terminal
     * @param printerType
     */
    void setPrinter(int printerValue, String printerDevice, ServerConfiguration.PrinterType printerType);

    /**
     * Get spring application context to get beans
     *
     * @return
     */
    ApplicationContext getApplicationContext();

    /**
     * Set spring application context
     *
     * @param applicationContext
     */
    void setApplicationContext(ApplicationContext applicationContext);

    /**
     * Initialize Terminal data after terminal creation
     */
    void init();

    /**
     * Set if this type of the terminal should get send version of terminal
     * program incl. hardware type and firmware version
     *
     * @param sendVersion
     */
    void setSendVersion(boolean sendVersion);

    /**
     * true if we should send terminal version false if not to the terminal
     *
     * @return
     */
    boolean isSendVersion();

    /**
     * Return name of terminal just an internal name is used now used only for
     * ugly checking
     *
     * @return
     */
    String getTerminalName();

    /**
     * Return terminal id as number
     * @return
     */
    int getTerminalID();

    /**
     * Return true if the terminal is printeable else false
     *
     * @return
     */
    boolean isPrinteable();

    /**
     * Return the printer type on that terminal
     *
     * @return
     */
    ServerConfiguration.PrinterType getPrinterType();
}
