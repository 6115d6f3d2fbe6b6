package stubs.ips;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

import cz.zw.ips.WebMethods;

/**
 * Stands in for the IPS SOAP server that 003_ips (cz.zw.ips.Main) calls: a JAX-WS endpoint on
 * localhost holding the operations that are pending. Acknowledging a pending operation removes
 * it and answers true; an unknown or already acknowledged one answers false.
 * <p>Start: {@code java -cp 'stubs/target/stubs-1.0.jar:stubs/target/lib/*' stubs.ips.IpsServer 1 2 ...}
 * (the pending ids); address from {@code -Dips.address}, default the one in WebMethods.wsdl.
 */
@WebService(endpointInterface = "cz.zw.ips.WebMethods", targetNamespace = "http://ips.zw.cz/",
        serviceName = "WebMethodsService", portName = "WebMethodsPort")
public class IpsServer implements WebMethods {

    /** The address in 003_ips' WebMethods.wsdl. */
    public static final String ADDRESS = "http://localhost:8089/ips/WebMethods";

    private final Set<Long> pending = new HashSet<Long>();

    public IpsServer(List<Long> ids) {
        pending.addAll(ids);
    }

    @Override
    public synchronized boolean acknowledgeOperation(long id) {
        boolean done = pending.remove(id);
        System.out.println("acknowledgeOperation(" + id + ") -> " + done + ", pending: " + pending);
        return done;
    }

    /** Publishes the stand-in at the address, pending the given ids. */
    public static Endpoint start(String address, List<Long> ids) {
        return Endpoint.publish(address, new IpsServer(ids));
    }

    public static void main(String[] args) {
        List<Long> ids = new ArrayList<Long>();
        for (String arg : args) {
            ids.add(Long.valueOf(arg));
        }
        String address = System.getProperty("ips.address", ADDRESS);
        start(address, ids);
        System.out.println("IPS stand-in at " + address + ", pending operations: " + ids);
    }
}
