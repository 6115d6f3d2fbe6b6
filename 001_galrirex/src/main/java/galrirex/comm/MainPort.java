/*
 * Runs a polling loop that talks over one serial port to a list of terminals loaded from the
 * database, and handles the frames they send back. The constructor reads timing and port settings,
 * loads the terminals and prepares each one. communicate() opens the port and registers this
 * object as its listener. It then visits each terminal in turn: it raises RTS, composes one frame
 * in the shared composeOrder (an answer, a volume setting, a time sync, a plain call or a loading
 * text), sends it, drops RTS and enables data notification. serialEvent() checks each incoming
 * frame's CRC, finds its terminal and runs doAction(); it then sets the hasAnswer, beep length,
 * requestOldData and lock flags that the loop reads on its next pass over that terminal. For test
 * mode, setTest() and setInputStream() must be called before communicate(), so that the loop keeps
 * the injected stream.
 */
package galrirex.comm;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TooManyListenersException;
import java.util.logging.Level;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

import galrirex.database.DBManager;
import galrirex.database.Router;
import galrirex.gui.GUITool;
import galrirex.terminals.TerminalCommonInterface;
import galrirex.terminals.TerminalOrbisStrip2Chip;
import galrirex.terminals.TerminalVydej;
import galrirex.terminals.TerminalVydejPrintNextDay;
import galrirex.termutils.Display;
import galrirex.util.CrcUtils;
import galrirex.util.StringConvertor;

/**
 * Controlling class, comunicate via rs-232 with devices connected to the serial port.
 */
public class MainPort implements SerialPortEventListener, Runnable {

    private final static Logger LOGGER = Logger.getLogger(MainPort.class);
    /**
     * Static, so every instance shares the port identifier and enumeration; each createPort() call
     * overwrites both.
     */
    private static CommPortIdentifier portId;
    private static Enumeration portList;
    private SerialPort serialPort;
    private final PortConfiguration portConfigurator;
    private String defaultPort;
    private boolean doCommunication = true;
    private final DBManager dbmanager;
    /**
     * A single Order reused for every frame. Each setOrder() overwrites the previous frame, so a
     * composed frame must be sent before anything else calls setOrder().
     */
    private Order composeOrder;
    private final Router router;
    private SerialPortCommunicator spc;
    /**
     * The list order matters: serialEvent() finds a terminal by its index (address minus 17), not
     * by searching the list.
     */
    private List<TerminalCommonInterface> terminals = new ArrayList<TerminalCommonInterface>();
    /**
     * Size of the read buffer. An incoming frame that declares a length above 30 makes the copy in
     * serialEvent() throw, and the frame is dropped.
     */
    private int maxIncommingLength = 30;
    /**
     * Pause after the frame sent for the current terminal. Each branch of the loop sets it to
     * afterDataSendTime or afterCallSendTime.
     */
    private int afterSendTime;
    /**
     * These timing defaults are replaced in the constructor by the values from
     * ServerConfiguration.
     */
    private int afterRTSTrueTime = 2;
    private int afterRTSFalseTime = 2;
    private int afterCallSendTime = 3;
    private int afterDataSendTime = 35;
    private int beforeReadTime = 5;
    private int cycleTime = 35;
    /**
     * Fixed pauses after each display frame and after each print frame. They are not taken from
     * the configuration.
     */
    private final int afterDisplaySet = 35;
    private final int afterPrintSet = 60;
    /**
     * Replaced on every pass of the loop by the port's stream, unless test mode keeps a stream set
     * through setInputStream().
     */
    private InputStream inputStream;
    private final boolean debug;
    private final boolean localChars;
    /**
     * Added to a terminal's last clock-set time in milliseconds, so it uses the same unit.
     */
    private long timeSetInterval;
    private boolean test = false;
    private String version;

    public MainPort(String comPort, final ServerConfiguration sConf, final String volume, final boolean guiTool,
            final ApplicationContext ctx, final boolean debug, final boolean localChars) {
        this.debug = debug;
        this.localChars = localChars;
        this.timeSetInterval = sConf.getTimeSetInterval();

        defaultPort = sConf.getDefaultPort();
        // A command-line port wins only if it starts with "com", "COM" or "/dev/". For example,
        // "COM3" or "/dev/ttyS1" is used, while "ttyS1" falls back to the configured default.
        if (comPort != null && (comPort.startsWith("com") || comPort.startsWith("COM") || comPort.startsWith("/dev/"))) {
            defaultPort = comPort;
        }
        comPort = null;

        this.afterRTSTrueTime = sConf.getAfterRTSTrueTime();
        this.afterRTSFalseTime = sConf.getAfterRTSFalseTime();
        this.afterCallSendTime = sConf.getAfterCallSendTime();
        this.afterDataSendTime = sConf.getAfterDataSendTime();
        this.beforeReadTime = sConf.getBeforeReadTime();
        this.cycleTime = sConf.getCycleTime();

        LOGGER.info("Vytvarim komponenetu odpovednou za komunikaci s databazi");
        // Every terminal and the Router share this bean, so all of them use one database
        // connection manager.
        dbmanager = (DBManager) ctx.getBean("DBManager");

        LOGGER.info("Pouzivam casovani: " + afterRTSTrueTime + "_" + afterRTSFalseTime + "_" + afterCallSendTime + "_" + afterDataSendTime + "_" + beforeReadTime + "_" + cycleTime);
        Properties props = ctx.getBean("appProperties", Properties.class);
        version = props.getProperty("app.version");
        LOGGER.info("Nacitam adresy terminalu z databaze");
        this.router = new Router(dbmanager, sConf.getInstanceNumber(), sConf.getResetAfter(), volume);
        // The terminal list comes from the Router. serialEvent() depends on its order, so it must
        // stay sorted by address from 17 upward.
        this.terminals = router.getTerminalAdresses(); //vybere adresy terminalu z databaze

        LOGGER.info("Staruji odesilatele pozadavku...");
        portConfigurator = new PortConfiguration(); //cte konfiguraci pro seriovy port
        // Each outgoing frame is built with this server address.
        composeOrder = new Order(sConf.getserverAddress()); //nastavuje se adresa a vse potrebne k uspesnemu rozeslani pozadavku


        LOGGER.info("Nacitam globalni nastaveni programu...");
        // One GlobalSetting instance is shared by all terminals.
        GlobalSetting gs = new GlobalSetting(dbmanager);

        // Each terminal receives its context, database manager and settings before init() is
        // called. The printer is set after init().
        for (TerminalCommonInterface tci : terminals) {
            tci.setApplicationContext(ctx);
            tci.setDBManager(dbmanager);
            tci.setGlobalSetting(gs);
            tci.init();
            tci.setPrinter(sConf.getPrinter(), sConf.getPrinterPort(), sConf.getPrinterType());
            // S prepinacem -g vypisuje cipy terminalu OrbisStrip2Chip okno GUITool.
            if (guiTool && tci instanceof TerminalOrbisStrip2Chip) {
                GUITool.getInstance().addTerminal((TerminalOrbisStrip2Chip) tci);
            }
        }
    }

    /**
     * Uses created port to communicate via serial line.
     *
     */
    public void communicate() {
        //test databaze

        Statement stm = dbmanager.getStatement();

        // The version is written before the port is opened. A database failure here is only
        // debug-logged, and startup goes on without a connection.
        try {
            // getStatement returns null when there is no connection.
            if (stm != null) {
                stm.executeUpdate("UPDATE verze set ur = + '"+version+"'");
            }
        } catch (SQLException e) {
            LOGGER.debug("Neni spojeni s databazi", e);
        } finally {
            try {
                if (stm != null) {
                    stm.close();
                }
            } catch (SQLException e) {
            }
            stm = null;
        }

        // Everything below needs an open port. If no port could be opened, communicate() returns
        // without running the loop.
        if (createPort()) {

            spc = new SerialPortCommunicator(getSerialPort());
            // Receives this object's events, so serialEvent() is called when data arrives after
            // notifyOnDataAvailable(true).
            spc.setDebug(debug);

            try {
                getSerialPort().addEventListener(this);
            } catch (TooManyListenersException e) {
                LOGGER.error("Prilis mnoho posluchacu");
            }
            // One Calendar is reused to hold the time for the sync frame of each terminal.
            Calendar cal = Calendar.getInstance();
            int cycle = 0;
            while (doCommunication) {
                cycle++;
                // cas databaze v ms, 0 = bez spojeni, 1 = v tomto cyklu se databaze nedotazovala
                long isConnected = 1;

                /*
                 * Every 100th communication loop it checks if there is a connection to the database.
                 */
                if (cycle % 100 == 0) {
                    // A successful query resets cycle to 1, so the next check comes 99 passes
                    // later. On an SQL failure cycle keeps counting, so the next check comes at
                    // 200.
                    stm = dbmanager.getStatement();
                    ResultSet rs = null;
                    try {
                        rs = stm.executeQuery("SELECT NOW() as now");
                        rs.first();
                        isConnected = rs.getDate("now").getTime() + rs.getTime("now").getTime(); // vysledek - totiz absolutni cas v ms
                        try {
                            // 3600000 ms is one hour. A larger gap between database and local time
                            // is only logged; nothing is stopped.
                            if (Math.abs(rs.getTimestamp("now").getTime() - Calendar.getInstance().getTimeInMillis()) > 3600000) {
                                LOGGER.fatal("!!! Pozor čas na serveru a na klientovi je nejméně o 1h rozdílný. !!!");
                            }
                        } catch (Exception ex) {
                            LOGGER.error("Chyba při porovnávání aktuálního času na serveru a v databázi");
                        }
                        cycle = 1;
                    } catch (SQLException e) {
                        LOGGER.warn("Neni spojeni s databazi");
                        isConnected = 0;
                    } catch (Exception e) {
                        LOGGER.error(e);
                    } finally {
                        if (rs != null) {
                            try {
                                rs.close();
                            } catch (Exception e) {
                            }
                        }
                        rs = null;
                        if (stm != null) {
                            try {
                                stm.close();
                            } catch (SQLException e) {
                            }
                        }
                        stm = null;
                    }
                }

                /**
                 * Loop over all terminals and determine message to send (according to connectivity,
                 * presence of new command; in case there is no message to send, send a time sync or a plain call)
                 */
                for (TerminalCommonInterface tci : getTerminals()) {

                    // isConnected is 0 only in a pass whose query failed, so this text is written
                    // only in that pass.
                    if (isConnected == 0 && tci.getHasTerminalDisplay()) {
                        tci.getDisplay().setEXPosition("Neni databaze", 1);
                        tci.getDisplay().setEXPosition("Neni databaze", 3);
                    }

                    // Setting hasAnswer makes the answer branch below send the name and version
                    // lines in this same pass. Clearing sendVersion shows them only once.
                    if (tci.isSendVersion()) {
                        if (tci.getHasTerminalDisplay()) {
                            tci.getDisplay().setEXPosition("T: " + StringConvertor.addSpecifiedChars(tci.getTerminalName(), 12, ""), 1);
                            tci.getDisplay().setEXPosition("V: " + StringConvertor.addSpecifiedChars(version, 12, " "), 3);
                        }
                        tci.setHasAnswer(true);
                        tci.setSendVersion(false);
                    }

                    // RTS stays high for the whole send phase, including all the pauses, and is
                    // dropped before listening for the reply.
                    getSerialPort().setRTS(true);
                    try {
                        Thread.sleep(this.afterRTSTrueTime);
                    } catch (Exception e) {
                    }

                    if (tci.getHasAnswer()) { //odeslani odpovedi - kladna nebo zaporna

                        // The answer branch first sends display and print frames right away, each
                        // with its own pause. The final confirmation frame is only composed here
                        // and is sent in the shared send step below.
                        afterSendTime = afterDataSendTime;
                        if (tci.getHasTerminalDisplay()) {
                            // A logout request sends an "Ek" frame and also clears the local
                            // display copy, so that stale lines are not sent again.
                            if (tci.getDisplay().getLogout()) {// reset x logout
                                byte[] bt = {0x04};
                                composeOrder.setOrder(tci.getAdress(), "Ek", bt);
                                tci.getDisplay().setLogout(false);
                                tci.getDisplay().nullDisplay();
                                spc.sendMessage(composeOrder.getByteOrder());
                                bt = null;
                                try {
                                    Thread.sleep(afterDisplaySet);
                                } catch (Exception e) {
                                }
                            }
                            if (tci.getDisplay().getClear()) {// reset x clear
                                byte[] bt = {0x04};
                                composeOrder.setOrder(tci.getAdress(), "Ec", bt);
                                tci.getDisplay().setClear(false);
                                spc.sendMessage(composeOrder.getByteOrder());
                                bt = null;
                                try {
                                    Thread.sleep(afterDisplaySet);
                                } catch (Exception e) {
                                }
                            }
                            // Display lines are numbered from 1. Only lines with pending text (not
                            // null) are sent, each followed by the afterDisplaySet pause.
                            for (int i = 1; i <= tci.getDisplay().getDisplaySize(); i++) { //test for each line if changed
                                if (tci.getDisplay().getEXPosition(i) != null) {
                                    byte[] bt = tci.getDisplay().getFinalizedEXPosition(i, localChars);
                                    composeOrder.setOrder(tci.getAdress(), "E", bt);
                                    bt = null;
                                    spc.sendMessage(composeOrder.getByteOrder());
                                    LOGGER.info(tci.getTerminalID() + " Odesílám odpověď: " + StringConvertor.hexToString(composeOrder.getByteOrder()));
                                    try {
                                        Thread.sleep(afterDisplaySet);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                        // Printing must run before the "I" frame is composed, because
                        // printableTerminal() reuses composeOrder and would overwrite that frame.
                        if (tci.isPrinteable()) {// pokud je povoleno, tak tiskne
                            this.printableTerminal(tci);
                        }
                        if (debug) {
                            LOGGER.debug(tci.getTerminalID() + " Posilam potvrzeni do terminal");
                        }
                        byte[] b1 = {0x01, tci.getSegment(), 0x01, 0x05};  //generovani potvrzeni
                        int numberBeeps;
                        
                        // Segments 1 to 9 take their beep count from the meal setting: 'F' gives
                        // one beep, and a digit gives its value capped at 5. For example, '3'
                        // gives 3. A character with no numeric value gives -1, so no pair is
                        // written. Any other segment gives one beep.
                        if (tci.getSegment() > 0 && tci.getSegment() < 10) { //pokud segment vychazi, tak se podle nastaveni v db urci pocet pipu
                            if (tci.getMealBeep() == 'F') {
                                numberBeeps = 1;
                            } else {
                                numberBeeps = Math.min(Character.getNumericValue(tci.getMealBeep()), 5);
                            }
                        } else {
                            numberBeeps = 1;
                        }

                        // Room for the 4 header bytes plus up to 5 beep pairs, so numberBeeps is
                        // capped at 5 above. With numberBeeps 2, the pairs go to offsets 4 and
                        // 6 and bytes 8..13 stay zero; the frame is always 14 bytes.
                        byte[] returnOrder = new byte[(b1.length + (2 * 5))];
                        System.arraycopy(b1, 0, returnOrder, 0, b1.length);
                        byte[] b2 = new byte[2];
                        // Each pair holds the terminal's beep length followed by 0x01. b2 is
                        // reused because arraycopy copies it into place on every pass.
                        b2[1] = 0x01;
                        for (int bIn = 0; bIn < numberBeeps; bIn++) {
                            b2[0] = tci.getBeepLength();
                            System.arraycopy(b2, 0, returnOrder, (b1.length + (bIn * 2)), 2);
                            LOGGER.debug(tci.getTerminalID() + " Pridavam piskani");
                        }
                        // Composed but not sent yet; the send step below sends this frame unless
                        // old data was requested.
                        composeOrder.setOrder(tci.getAdress(), "I", returnOrder);

                        // Cleared so the same answer is not sent on the next pass. A new one comes
                        // only from serialEvent() or a version request.
                        tci.setHasAnswer(false);// neodesilat dokola tuto odpoved
                        b1 = null;
                        b2 = null;
                        returnOrder = null;
                    } else if (!tci.getLock()) { //terminal neni zamceny zpracovanim prikazu
                        // "-1" means that no volume change is pending. After one send the value is
                        // reset to "-1", so the volume is sent once.
                        if (tci.getVolume().compareTo("-1") != 0) { //zmena hlasitosti pri startu
                            LOGGER.info(tci.getTerminalID() + " Nastavuji hlasitost piskani");
                            try {
                                composeOrder.setOrder(tci.getAdress(), "Eh", Display.finalizeByteArray(tci.getVolume().getBytes("Windows-1250")));
                            } catch (UnsupportedEncodingException ex) {
                                java.util.logging.Logger.getLogger(MainPort.class.getName()).log(Level.SEVERE, null, ex);
                            }
                            tci.setVolume("-1");
                            spc.sendMessage(composeOrder.getByteOrder());
                            try {
                                Thread.sleep(this.afterDataSendTime);
                            } catch (Exception e) {
                            }
                        }

                        TimeZone tz = TimeZone.getDefault();
                        // In a pass with a successful query, isConnected holds the database time.
                        // Otherwise it is 0 or 1, so cal sits just after the epoch start and the
                        // test below compares against that time.
                        cal.setTimeInMillis(isConnected + tz.getRawOffset());

                        // A time sync is due when timeSetInterval has passed since the last sync
                        // recorded for this terminal.
                        if (tci.getLastClockSetTime() + this.timeSetInterval < cal.getTimeInMillis()) {

                            /**
                             * Time sync.
                             */
                            int dayOfWeek;
                            // Converts Calendar's Sunday=1 numbering to Monday=1: Sunday becomes
                            // 7, Monday becomes 1 and Saturday becomes 6.
                            if (cal.get(Calendar.DAY_OF_WEEK) == 1) { //konverze dnu v tydnu
                                dayOfWeek = 7;
                            } else {
                                dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
                            }

                            // Builds a 14-character string of two-digit fields: year (the last two
                            // digits), month, day, weekday, hour, minute and second. For example,
                            // 9:05:07 ends in "090507".
                            String timeSet = ("" + cal.get(Calendar.YEAR)).substring(2, 4)
                                    + StringConvertor.addZerosTo2("" + (cal.get(Calendar.MONTH) + 1))
                                    + StringConvertor.addZerosTo2("" + cal.get(Calendar.DATE))
                                    + StringConvertor.addZerosTo2("" + dayOfWeek)
                                    + StringConvertor.addZerosTo2("" + cal.get(Calendar.HOUR_OF_DAY))
                                    + StringConvertor.addZerosTo2("" + cal.get(Calendar.MINUTE))
                                    + StringConvertor.addZerosTo2("" + cal.get(Calendar.SECOND));
                            // Recording the time sent delays the next sync by at least
                            // timeSetInterval.
                            tci.setLastClockSetTime(cal.getTimeInMillis()); //lastclocktimeset

                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(tci.getTerminalID() + " Cekam, nez nastavim cas" + timeSet + " tj. ms: " + cal.getTimeInMillis());
                            }

                            byte[] bt;
                            try {
                                bt = Display.finalizeByteArray(timeSet.getBytes("Windows-1250"));
                            } catch (UnsupportedEncodingException ex) {
                                java.util.logging.Logger.getLogger(MainPort.class.getName()).log(Level.SEVERE, null, ex);
                                bt = null;
                            }
                            composeOrder.setOrder(tci.getAdress(), "ET", bt);
                            bt = null;
                            afterSendTime = afterDataSendTime;
                        } else { //nothing to send but call to common devices

                            // With nothing to send, the terminal gets a plain call with one zero
                            // byte and the shorter afterCallSendTime pause.
                            byte[] bt = {0x00};
                            composeOrder.setOrder(tci.getAdress(), "U", bt);
                            bt = null;
                            afterSendTime = afterCallSendTime;
                        }
                    } else { //with lock active - the command is being processed, show loading text
                        // A locked terminal is still being processed by doAction(), so it is
                        // polled with a loading text or a plain call.
                        try {
                            // A terminal without a display gets a plain call instead of the text.
                            if (tci.getHasTerminalDisplay()) {
                                composeOrder.setOrder(tci.getAdress(), "Er", Display.finalizeByteArray("Načítám data...".getBytes("Windows-1250")));
                            } else {
                                byte[] bt = {0x00};
                                composeOrder.setOrder(tci.getAdress(), "U", bt);
                            }
                        } catch (UnsupportedEncodingException ex) {
                            java.util.logging.Logger.getLogger(MainPort.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        afterSendTime = afterDataSendTime;
                        // Counts the passes the terminal has spent locked.
                        tci.addCycles(); //zvysuji pocet cyklu
                    }


                    /**
                     * Send message defined above.
                     */

                    if (tci.getRequestOldData()) { //odesilani starych dat na terminal, tato metoda ma prednost pred ostatnimi
                        // The frame saved earlier is sent instead of the one composed in this
                        // pass. The flag is cleared afterwards, so the frame is resent only once
                        // per request.
                        spc.sendMessage(tci.getCommByte());
                        LOGGER.info(tci.getTerminalID() + " Odesílám odpověď: " + StringConvertor.hexToString(tci.getCommByte()));
                        if (tci.isPrinteable()) {
                            LOGGER.debug(tci.getTerminalID() + " Pokus o opakovaný tisk");
                            printableTerminal(tci);
                        }
                        tci.setRequestOldData(false);
                    } else {
                        spc.sendMessage(composeOrder.getByteOrder());
                        // Frames whose third byte is 0x55 or 0x45 are not saved, so a later
                        // request for old data resends the last frame saved before them.
                        if (composeOrder.getByteOrder()[2] != 0x55 && composeOrder.getByteOrder()[2] != 0x45) {
                            tci.setCommByte(composeOrder.getByteOrder());
                            LOGGER.debug(tci.getTerminalID() + " Ukládám stará data pro případ chyby: " + StringConvertor.hexToString(composeOrder.getByteOrder()));
                        }
                    }

                    try {
                        // The pause after sending uses the value chosen by the branch above, while
                        // RTS is still high.
                        Thread.sleep(this.afterSendTime);
                    } catch (Exception e) {
                    }

                    getSerialPort().setRTS(false);
                    try {
                        Thread.sleep(this.afterRTSFalseTime);
                    } catch (Exception e) {
                    }

                    // In test mode the stream set through setInputStream() is kept, so tests can
                    // feed data to serialEvent().
                    if (!isTest()) {
                        try {
                            inputStream = getSerialPort().getInputStream();
                        } catch (IOException e) {
                            LOGGER.error("Chyba pri vytvareni input streamu");
                        }
                    }

                    // From here on incoming data is handled through serialEvent() and not read in
                    // this loop.
                    getSerialPort().notifyOnDataAvailable(true); //get data from comm line via event
                    try {
                        getInputStream().close();
                    } catch (IOException e) {
                        LOGGER.error("Nepodarilo se uzavrit input stream");
                    }

                    try {
                        // Pause before the next terminal, which gives the current terminal time to
                        // answer.
                        Thread.sleep(cycleTime);
                    } catch (Exception e) {
                    }
                }
            }
            try {
                // After the loop stops, waits 2000 ms before closing the port.
                Thread.sleep(2000);
            } catch (Exception e) {
            }
            LOGGER.info("Zaviram seriovy port");
            getSerialPort().close();
        }
    }

    /**
     * Create port which is available from config file or user command line given args.
     *
     * @return true - if port was created
     */
    private boolean createPort() {
        boolean portFound = false;
        // Scans every identifier the library reports and picks the serial port whose name equals
        // defaultPort exactly. The match is case-sensitive, so "COM3" does not match "com3".
        portList = CommPortIdentifier.getPortIdentifiers();
        while (portList.hasMoreElements()) {
            portId = (CommPortIdentifier) portList.nextElement();
            if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                if (portId.getName().equals(defaultPort)) {
                    LOGGER.info("Nalezen port: " + defaultPort);
                    portFound = true;
                    try {
                        // The name is the owner string passed to the library; 2000 is the number
                        // of milliseconds to wait for the port.
                        serialPort = (SerialPort) portId.open("GalriRex", 2000);
                    } catch (PortInUseException e) {
                        LOGGER.error("Bohuzel port je jiz vyuzivan.");
                        // A port that is already in use is skipped and the search goes on with the
                        // next identifier; it does not count as found.
                        portFound = false;
                        continue;
                    }
                    try {
                        // A failure to set the line parameters is only logged. The port stays open
                        // and still counts as found.
                        getSerialPort().setSerialPortParams(portConfigurator.getBaud(),
                                portConfigurator.getDataBits(),
                                portConfigurator.getStopBits(),
                                portConfigurator.getParity());
                    } catch (UnsupportedCommOperationException e) {
                        LOGGER.error("Chyba pri nastavovani portu. Port takovou hodnotu nepodporuje", e);
                    }
                }
            }
        }
        if (!portFound) {
            LOGGER.error("port " + defaultPort + " nebyl nalezen, nebo je zablokovan. Overte take, zda mate na port prava. Pokud jste je nenastavovali zkuste chmod 777 /dev/ttyS0 (resp. jiny port).");
        }
        return portFound;
    }

    /**
     * Set the data which will be printed. Only for TerminalVydej terminals.
     *
     * @param tci - TerminalCommonInterface object.
     */
    private void printableTerminal(final TerminalCommonInterface tci) {
        // Precondition: tci must be a TerminalVydej, because the cast happens before the user
        // check.
        TerminalVydej terminalVydej = (TerminalVydej) tci;
        byte[] bt;
        // Without a user nothing is printed and composeOrder is left untouched.
        if (tci.getUser() == null) {
            return;
        }
        SimpleDateFormat formatterDate = new SimpleDateFormat("EEEE dd.MM.yy");
        SimpleDateFormat parserDate = new SimpleDateFormat("yyyy-MM-dd");
        // "kk" gives the hour from 1 to 24, so midnight prints as 24. The pattern always yields 12
        // characters, for example "24:05 01.02.".
        SimpleDateFormat formatterTime = new SimpleDateFormat("kk:mm dd.MM.");
        String date = formatterDate.format(Calendar.getInstance().getTime()); //date to print
        // Next-day terminals print the date from getDateNext(), parsed as yyyy-MM-dd. If parsing
        // fails, today's date is kept.
        if (terminalVydej instanceof TerminalVydejPrintNextDay) { // in case of terminal for ordering - only for class TerminalVydejPrintNextDay()
            try {
                String dateNext = ((TerminalVydejPrintNextDay) terminalVydej).getDateNext();
                date = formatterDate.format(parserDate.parse(dateNext));
            } catch (ParseException ex) {
                LOGGER.warn(tci.getTerminalID() + " Nepodařilo se zformátovat datum", ex);
            }
        }
        String time = formatterTime.format(Calendar.getInstance().getTime()); //time to print
        try {
            // One 20-byte buffer is reused for five print frames. Each frame writes all 20
            // positions, so nothing carries over from the previous one. Every frame ends with the
            // 0x24 byte.
            bt = new byte[20];
            bt[0] = (byte) 0x01;
            bt[1] = (byte) 0x1b;
            // Bytes 2 and 3 depend on the printer type: CITIZEN gets one pair of values and every
            // other type another.
            if (tci.getPrinterType().equals(ServerConfiguration.PrinterType.CITIZEN)) { // citizen
                bt[2] = (byte) 0x21;
                bt[3] = (byte) 0x30;
            } else { // other printers
                bt[2] = (byte) 0x57;
                bt[3] = (byte) 0x31;
            }
            // The date is padded to at least 15 characters, and exactly 15 bytes go to positions 4
            // to 18, so a longer date is cut. A byte form shorter than 15 makes arraycopy throw.
            System.arraycopy(StringConvertor.internationalToEnglish(StringUtils.rightPad(date, 15)).getBytes(), 0, bt, 4, 15);
            bt[19] = (byte) 0x24; // terminator

            composeOrder.setOrder(tci.getAdress(), "i", bt); // order to print
            spc.sendMessage(composeOrder.getByteOrder()); // send message to printer
            try {
                Thread.sleep(afterPrintSet);
            } catch (Exception e) {
            }

            bt[0] = (byte) 0x01;
            bt[1] = (byte) 0x0d;
            bt[2] = (byte) 0x0a;
            // The display text fills positions 3 to 16 and is cut or padded to 14 bytes.
            System.arraycopy(StringConvertor.internationalToEnglish(StringUtils.rightPad(terminalVydej.getTempDisplayText(), 14)).getBytes(), 0, bt, 3, 14); //text to print

            bt[17] = (byte) 0x0d;
            bt[18] = (byte) 0x0a;
            bt[19] = (byte) 0x24; // terminator

            composeOrder.setOrder(tci.getAdress(), "i", bt); // order to print
            spc.sendMessage(composeOrder.getByteOrder()); // send message to printer
            try {
                Thread.sleep(afterPrintSet);
            } catch (Exception e) {
            }

            bt[0] = (byte) 0x01;
            // The user name fills positions 1 to 17 and is cut or padded to 17 bytes.
            System.arraycopy(StringConvertor.internationalToEnglish(StringUtils.rightPad(terminalVydej.getUser().getName(), 17)).getBytes(), 0, bt, 1, 17); //user name to print

            bt[18] = (byte) 0x0d;
            bt[19] = (byte) 0x24; // terminator

            composeOrder.setOrder(tci.getAdress(), "i", bt); // order to print
            spc.sendMessage(composeOrder.getByteOrder()); // send message to printer
            try {
                Thread.sleep(afterPrintSet);
            } catch (Exception e) {
            }

            bt[0] = (byte) 0x01;
            bt[1] = (byte) 0x0a;
            // Fills positions 2 to 13 with the 12-character time string.
            System.arraycopy(StringUtils.rightPad(time, 12).getBytes(), 0, bt, 2, 12); //time to print

            bt[14] = (byte) 0x0d;
            bt[15] = (byte) 0x0a;
            bt[16] = (byte) 0x0d;
            bt[17] = (byte) 0x0a;
            bt[18] = (byte) 0x0a;
            bt[19] = (byte) 0x24; // terminator

            composeOrder.setOrder(tci.getAdress(), "i", bt); // order to print
            spc.sendMessage(composeOrder.getByteOrder()); // send message to printer
            try {
                Thread.sleep(afterPrintSet);
            } catch (Exception e) {
            }

            bt[0] = (byte) 0x01;
            bt[1] = (byte) 0x0a;
            // Copies 8 of the 12 pad spaces into positions 2 to 9.
            System.arraycopy(StringUtils.rightPad("", 12).getBytes(), 0, bt, 2, 8); // finishing the printing task

            bt[10] = (byte) 0x0a;
            bt[11] = (byte) 0x0a;
            bt[12] = (byte) 0x0a;

            bt[13] = (byte) 0x1b;
            // The closing bytes 14 and 15 depend on the printer type, like the header bytes of the
            // first frame.
            if (tci.getPrinterType().equals(ServerConfiguration.PrinterType.CITIZEN)) {
                bt[14] = (byte) 0x69;
                bt[15] = (byte) 0x0a;
            } else {
                bt[14] = (byte) 0x64;
                bt[15] = (byte) 0x31;
            }
            bt[16] = (byte) 0x0a;
            bt[17] = (byte) 0x0a;
            bt[18] = (byte) 0x0a;
            bt[19] = (byte) 0x24; // terminator

            composeOrder.setOrder(tci.getAdress(), "i", bt); // order to print
            spc.sendMessage(composeOrder.getByteOrder()); // send message to printer
            try {
                Thread.sleep(afterPrintSet);
            } catch (Exception e) {
            }

            LOGGER.debug(tci.getTerminalID() + "TISK: " + terminalVydej.getTempDisplayText() + ", " + terminalVydej.getUser().getName());
            bt = null;
        } catch (ArrayIndexOutOfBoundsException e) {
            bt = null;
        }
    }

    /**
     * Incoming communication, only for incoming data.
     *
     * @throws java.lang.RuntimeException
     */
    @Override
    public void serialEvent(final SerialPortEvent event) throws RuntimeException {
        // Only DATA_AVAILABLE events are handled; every other event type is ignored.
        switch (event.getEventType()) {
            case SerialPortEvent.DATA_AVAILABLE:
                byte[] readBuffer = new byte[maxIncommingLength];
                try {
                    // The pause lets more of the frame arrive, because the buffer is filled by a
                    // single read() with no loop. A frame split across reads fails the CRC check.
                    Thread.sleep(this.beforeReadTime); // cekani, nez dorazi data
                } catch (Exception e) {
                }
                try {
                    getInputStream().read(readBuffer);
                    // Byte 1 carries the frame length. Because it is a signed byte, values above
                    // 127 are negative and are rejected by the test below. A length above 30 makes
                    // the copy throw, and the frame is dropped with a debug log.
                    int length = readBuffer[1]; // aktualni delka comBufferu
                    if (length < 2) { // prilis kratka zprava
                        return;
                    }
                    byte[] b3 = new byte[length];
                    System.arraycopy(readBuffer, 0, b3, 0, length);
                    String ord = StringConvertor.hexToString(b3); // convert to string

                    // The CRC is checked on the hex text of the first length bytes.
                    if (!CrcUtils.isCorrect(ord)) {
                        LOGGER.error("CRC kod nesouhlasi. Prikaz byl pravdepodobne poskozen pri prenosu nebo je neuplny. Zkontrolujte linku, prevodnik a predevsim casovani: " + ord + " [" + ord.length() + "]");
                        return;
                    }
                    LOGGER.info("CRC kod souhlasi. Prikaz byl prijat a bude zpracovavan. Prijato " + ord);
                    // A short command is only logged here. Under 18 characters, the substring
                    // below throws, and the generic catch drops the event.
                    if (ord.length() < 20) {
                        LOGGER.debug("Prikaz ma delku jen: " + ord.length());
                    }
                    // Hex characters 16 and 17 are parsed in base 16 to give the sender address,
                    // which selects the terminal.
                    int sourceAdress = Integer.parseInt(ord.substring(16, 18), 16); //source terminal address from received data
                    // Terminals are looked up by position, not by address, so the list must be
                    // sorted by address, start at 17 and have no gaps. Address 0x13 (19) maps to
                    // index 2. After a gap the command is logged as fatal below and dropped; an
                    // address outside the list throws and the event is dropped by the catch
                    // blocks.
                    TerminalCommonInterface tempTerminal = getTerminals().get(sourceAdress - 17); // adresy terminalu zacinaji na 17
                    /**
                     * In case string reader address differs from actual, it is critical error!
                     */
                    if (tempTerminal.getAdress() != sourceAdress) {
                        LOGGER.fatal("Nesouhlasi adresy terminalu. Kriticka chyba.");
                        return;
                    } else {
                        LOGGER.debug("Rovnaji se");
                    }
                    // Hex characters 14 and 15 hold the reader address, which is stored on the
                    // terminal before doAction() runs.
                    tempTerminal.setStrReader(ord.substring(14, 16)); //adresa ctecky
                    // While the lock is set, the polling loop sends this terminal the loading text
                    // instead of calls or time syncs.
                    tempTerminal.setLock(true);
                    int orderResult = -1;
                    // Cleared before doAction() so that only a -4 result in this event asks for a
                    // resend.
                    tempTerminal.setRequestOldData(false);
                    // doAction() gets the full 30-byte buffer, not the length-trimmed copy.
                    orderResult = tempTerminal.doAction(readBuffer); //send response according to result of operation
                    switch (orderResult) {
                        // -4 asks for the last saved frame. The polling loop then resends it in
                        // place of the newly composed confirmation.
                        case -4:
                            LOGGER.info("Zadost o poslani starych dat");
                            tempTerminal.setRequestOldData(true);
                            tempTerminal.setHasAnswer(true);
                            break;
                        // -2 and 0 set the long beep (0x88), and 1 sets 0x82. Each of these sets
                        // hasAnswer, so the next pass sends the confirmation.
                        case -2:
                            LOGGER.debug("Sberac chybovych hlaseni pro vypis na terminal - obvykle pri tlacitku");
                            tempTerminal.setBeepLength((byte) 0x88); //dlouhe pipnuti = chyba
                            tempTerminal.setHasAnswer(true);
                            break;
                        case -1:
                            LOGGER.warn("Prikaz byl pravdepodobne poskozen. Pro vice informaci prepnete logger do modu debug");
                            tempTerminal.setHasAnswer(true);
                            if (tempTerminal.getHasTerminalDisplay()) {
                                tempTerminal.getDisplay().nullDisplay();
                                tempTerminal.getDisplay().setEXPosition("Chyba dat", 3);
                                tempTerminal.getDisplay().setEXPosition("Chyba dat", 1);
                            }
                            break;
                        case 0:
                            LOGGER.debug("Signal rozpoznan jako prikaz, ale cip nenalezen v databazi, nebo nema uzivatel platnou objednavku");
                            tempTerminal.setBeepLength((byte) 0x88); //dlouhe pipnuti = chyba
                            tempTerminal.setHasAnswer(true);
                            break;
                        case 1:
                            LOGGER.debug("Signal rozpoznan jako prikaz a uspesne zpracovan");
                            tempTerminal.setBeepLength((byte) 0x82);
                            tempTerminal.setHasAnswer(true);
                            break;
                        // Any other result sets no answer, so the terminal only gets its normal
                        // poll on the next pass.
                        default:
                            break;
                    }
                    tempTerminal.setLock(false);
                    tempTerminal = null;
                    b3 = null;
                    ord = null;

                } catch (IOException e) {
                    LOGGER.fatal("Chyba pri nacitani prikazu.", e);
                } catch (ArrayIndexOutOfBoundsException ignore) {
                    LOGGER.debug("Chyba pri zpracovani prikazu.", ignore);
                } catch (Exception e) {
                    LOGGER.fatal("Chyba pri zpracovani prikazu.", e);
                }
                readBuffer = null;
                break;
            default:
                break;
        }
    }

    /**
    * List of all the terminals loaded from the database.
    * @return List<TerminalCommonInterface>
    */
    public List<TerminalCommonInterface> getTerminals() {
        // Returns the live list that serialEvent() indexes by address minus 17.
        return terminals;
    }

    public void setTerminals(final List<TerminalCommonInterface> terminals) {
        // A replacement list must keep the address order starting at 17 that serialEvent() relies
        // on.
        this.terminals = terminals;
    }

    /**
     * Main run.
     *
     * @see #communicate()
     */
    public void run() {
        // Lets the polling loop run on its own thread; communicate() returns only when the loop
        // ends or no port could be opened.
        communicate();
    }

    public SerialPort getSerialPort() {
        return serialPort;
    }

    public InputStream getInputStream() {
        // serialEvent() reads from this stream, so in test mode it must be set before data events
        // arrive.
        return inputStream;
    }

    public void setInputStream(final InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public boolean isTest() {
        // When true, communicate() does not replace the stream with the port's stream on each
        // pass.
        return test;
    }

    public void setTest(final boolean test) {
        this.test = test;
    }
}
