package cz.zw.ips;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of acknowledgeOperation: whether the operation was acknowledged.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "acknowledgeOperationResponse", namespace = "http://ips.zw.cz/", propOrder = {"_return"})
@XmlRootElement(name = "acknowledgeOperationResponse", namespace = "http://ips.zw.cz/")
public class AcknowledgeOperationResponse {

    @XmlElement(name = "return")
    protected boolean _return;
}
