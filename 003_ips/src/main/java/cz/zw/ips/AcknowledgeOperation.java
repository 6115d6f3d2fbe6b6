package cz.zw.ips;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of acknowledgeOperation: the id of the operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "acknowledgeOperation", namespace = "http://ips.zw.cz/", propOrder = {"id"})
@XmlRootElement(name = "acknowledgeOperation", namespace = "http://ips.zw.cz/")
public class AcknowledgeOperation {

    protected long id;
}
