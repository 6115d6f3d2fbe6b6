package galrirex.comm;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;

import org.apache.log4j.Logger;

import galrirex.util.CrcUtils;
import galrirex.util.StringConvertor;

/**
 * Builds one frame for a terminal: address byte, length byte, command text, data bytes and a
 * trailing CRC byte.
 */
public class Order {

    static Logger LOGGER = Logger.getLogger(Order.class);
    /**
     * Adresa ciloveho terminalu
     */
    private int address = -1;
    /**
     * Adresa mojeho zarizeni
     */
    private int myAddress = 1;
    /**
     * Prikaz
     */
    private String order;
    /**
     * Data v prikazu
     */
    private byte[] data = new byte[30];

    public Order(int myAddress) {
        this.myAddress = myAddress;
    }

    /**
     * Nastavi adresu, prikaz a data zpravy.
     * @param adress    Adresa cilove jednotky
     * @param order  Typ (prikaz)
     * @param data   Varibilni cast zpravy - data
     */
    public void setOrder(int adress, String order, byte[] data) {
        // The command is null until this is called, and getByteOrder needs both order and data to
        // be non-null.
        this.data = null;
        this.order = null;


        this.address = adress;
        this.order = order;
        this.data = data;

        data = null;
        order = null;

    }

    /**
     * Převede obsah příkazu na byte[pole]: adresa, delka, prikaz, data a na konci CRC
     * @return byte pole prikazu
     */
    public byte[] getByteOrder() {

        byte[] b1;
        try {
            b1 = order.getBytes("Windows-1250");
            // The length byte is the whole frame size. For command "AB" with 4 data bytes: 3 + 2 +
            // 4 = 9. Totals above 127 wrap to negative byte values.
            byte[] b2 = {new Integer(address).byteValue(),
                new Integer(3 + order.length() + data.length).byteValue()};
            byte[] result = new byte[b2.length + b1.length + data.length + 1];
            try {

                System.arraycopy(b2, 0, result, 0, b2.length);
                System.arraycopy(b1, 0, result, b2.length, b1.length);
                System.arraycopy(data, 0, result, b2.length + b1.length, data.length);
                // The CRC is computed over the frame while its last byte is still 0, then written
                // into that byte.
                byte[] crcArray = {CrcUtils.getByteCrcCode(CrcUtils.getIntegerCrcCode(StringConvertor.hexToString(result)))};
                System.arraycopy(crcArray, 0, result, result.length - 1, 1);
                crcArray = null;

                return result;
            } finally {
                b1 = null;
                b2 = null;
                result = null;
            }
        } catch (UnsupportedEncodingException ex) {
            java.util.logging.Logger.getLogger(Order.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Reached only when Windows-1250 is not supported by the runtime.
        return null;
    }
}
