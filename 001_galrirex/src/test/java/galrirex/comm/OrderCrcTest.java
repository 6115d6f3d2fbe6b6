package galrirex.comm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import galrirex.util.CrcUtils;
import galrirex.util.StringConvertor;

/**
 * The CRC byte that Order writes passes the check MainPort runs on a received frame, and any single
 * changed bit fails it.
 */
public class OrderCrcTest {

    @Test
    public void orderFramePassesAndEveryChangedBitFails() {
        Order order = new Order(1);
        order.setOrder(17, "E", new byte[]{0x01, (byte) 0x9a, 0x00, 0x7f, (byte) 0xff, 0x24});
        byte[] frame = order.getByteOrder();
        assertTrue(CrcUtils.isCorrect(StringConvertor.hexToString(frame)));
        for (int i = 0; i < frame.length; i++) {
            for (int bit = 0; bit < 8; bit++) {
                frame[i] ^= 1 << bit;
                assertFalse(i + "/" + bit, CrcUtils.isCorrect(StringConvertor.hexToString(frame)));
                frame[i] ^= 1 << bit;
            }
        }
    }
}
