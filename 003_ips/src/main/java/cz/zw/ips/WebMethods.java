package cz.zw.ips;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * Port of the IPS web service (see wsdl/WebMethods.wsdl).
 */
@WebService(name = "WebMethods", targetNamespace = "http://ips.zw.cz/")
public interface WebMethods {

    /**
     * Acknowledges the pending operation with the given id.
     *
     * @return true when the operation was pending and is now acknowledged
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "acknowledgeOperation", targetNamespace = "http://ips.zw.cz/", className = "cz.zw.ips.AcknowledgeOperation")
    @ResponseWrapper(localName = "acknowledgeOperationResponse", targetNamespace = "http://ips.zw.cz/", className = "cz.zw.ips.AcknowledgeOperationResponse")
    boolean acknowledgeOperation(@WebParam(name = "id", targetNamespace = "") long id);
}
