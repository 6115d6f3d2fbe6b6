package cz.zw.ips;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;

/**
 * Client view of the IPS web service described by wsdl/WebMethods.wsdl.
 */
@WebServiceClient(name = "WebMethodsService", targetNamespace = "http://ips.zw.cz/", wsdlLocation = "wsdl/WebMethods.wsdl")
public class WebMethodsService extends Service {

    private static final QName SERVICE = new QName("http://ips.zw.cz/", "WebMethodsService");
    private static final QName PORT = new QName("http://ips.zw.cz/", "WebMethodsPort");

    public WebMethodsService(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    /** @return the port at the address the WSDL gives */
    @WebEndpoint(name = "WebMethodsPort")
    public WebMethods getWebMethods() {
        return super.getPort(PORT, WebMethods.class);
    }
}
