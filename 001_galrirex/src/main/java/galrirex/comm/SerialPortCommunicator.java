package galrirex.comm;

import gnu.io.SerialPort;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

import galrirex.util.StringConvertor;

/**
 *
 * Tato trida obsahuje funkce pro posilani dat terminalum pres seriovy port
 */
public class SerialPortCommunicator {
    /**
     * Static, so it is shared by every instance. Each send replaces it with the port's stream and
     * closes it afterwards.
     */
    static OutputStream outputStream;//output stream, zapisovat jen jeden
    static boolean moutputBufferEmptyFlag = false; //flag oznacujici,jestli je vystupni buffer prazdny

    static Logger logger = Logger.getLogger(SerialPortCommunicator.class);
    private SerialPort serialPort;//port, ke ktere se pripojuju
    private boolean debug = false; //logovaci flag

    /**
     * Pro port posila data
     * @param serialPort seriovy port pro komunikaci
     */
    public SerialPortCommunicator(SerialPort serialPort) {
        this.serialPort = serialPort;
    }

    /**
     * Posle retezec v kodovani Windows-1250
     * @param messageString
     * @return 
     */
    @Deprecated
    public boolean sendMessage(String messageString) {

        boolean succesfull = false;
        try {//pri chybe se aplikace ukonci
            // If output-empty notification cannot be enabled, the whole process exits with -1.
            serialPort.notifyOnOutputEmpty(true);
        } catch (Exception e) {
            logger.fatal("Error setting event notification", e);
            System.exit(-1);
        }
        if (debug) {
            logger.debug("Posilam \"" + messageString + "\" na port " + serialPort.getName());
        }
        try {
            outputStream = serialPort.getOutputStream();
        } catch (IOException e) {
            logger.error("Nastala chyba pri posilani dat na seriovy port.", e);
            return false;
        }
        try {
            outputStream.write(messageString.getBytes("Windows-1250"));
            // Set only when the write succeeded.
            succesfull = true;
        } catch (IOException e) {

            logger.error("Nastala chyba pri posilani dat na seriovy port.", e);
        }
        messageString = null;
        try {
            // The stream is closed after every message. The next send asks the port for a stream
            // again.
            outputStream.close();
        } catch (IOException ex) {
            logger.error("Nepodarilo se uzavrit output stream");
        }
        return succesfull;
    }

    /**
     * Sends the bytes unchanged. With debug on, they are logged in hex.
     */
    public boolean sendMessage(byte[] message) {
        boolean succesfull = false;
        try {//pri chybe se aplikace ukonci
            serialPort.notifyOnOutputEmpty(true);
        } catch (Exception e) {
            logger.fatal("Error setting event notification", e);
            System.exit(-1);
        }
        if (debug) {
            logger.debug("Posilam \"" + StringConvertor.hexToString(message) + "\" na port " + serialPort.getName());
        }
        try {
            outputStream = serialPort.getOutputStream();
        } catch (IOException e) {

            logger.error("Nastala chyba pri posilani dat na seriovy port.", e);
            return false;
        }
        try {
            outputStream.write(message);
            succesfull = true;
        } catch (IOException e) {
            logger.error("Nastala chyba pri posilani dat na seriovy port.", e);
        }
        message = null;
        try {
            outputStream.close();
        } catch (IOException ex) {
            logger.error("Nepodarilo se uzavrit output stream");
        }
        return succesfull;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
