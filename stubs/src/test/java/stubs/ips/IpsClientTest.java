/*
 * Starts an endpoint holding operation 1, runs the client's main twice with System.out captured,
 * and compares only the last line printed.
 */
package stubs.ips;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;

import javax.xml.ws.Endpoint;

import org.junit.Test;

import cz.zw.ips.Main;

/**
 * The IPS client job against the stand-in: a pending operation is acknowledged once, then refused.
 */
public class IpsClientTest {

    @Test
    public void acknowledgesPendingOperationOnce() throws Exception {
        Endpoint endpoint = IpsServer.start(IpsServer.ADDRESS, Collections.singletonList(1L));
        try {
            assertEquals("Povedlo se spustit a provést operaci WS s id: 1", runClient());
            assertEquals("Nepovedlo se spustit a provést operaci WS s id: 1", runClient());
        } finally {
            endpoint.stop();
        }
    }

    private static String runClient() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            Main.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // the last line is the client's; the stand-in in this JVM prints before it
        String[] lines = buffer.toString("UTF-8").trim().split("\\R");
        return lines[lines.length - 1];
    }
}
