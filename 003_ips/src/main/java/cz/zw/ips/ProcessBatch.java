package cz.zw.ips;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request element processBatch of the IPS service (no members used here).
 */
@XmlType(name = "processBatch", namespace = "http://ips.zw.cz/")
@XmlRootElement(name = "processBatch", namespace = "http://ips.zw.cz/")
public class ProcessBatch {
}
