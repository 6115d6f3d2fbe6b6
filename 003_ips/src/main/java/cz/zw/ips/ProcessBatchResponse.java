package cz.zw.ips;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response element processBatchResponse of the IPS service (no members used here).
 */
@XmlType(name = "processBatchResponse", namespace = "http://ips.zw.cz/")
@XmlRootElement(name = "processBatchResponse", namespace = "http://ips.zw.cz/")
public class ProcessBatchResponse {
}
