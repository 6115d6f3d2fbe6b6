package cz.zw.ips;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the cz.zw.ips package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation of XML content. 
 * The Java representation of XML content can consist of schema derived interfaces 
 * and classes representing the binding of schema type definitions, element declarations and model groups.  
 * Factory methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    /**
     * Each factory method returns a new instance on every call, so callers can fill it
     * independently.
     */
    public ProcessBatchResponse createProcessBatchResponse() {
        return new ProcessBatchResponse();
    }

    public AcknowledgeOperation createAcknowledgeOperation() {
        return new AcknowledgeOperation();
    }

    public ProcessBatch createProcessBatch() {
        return new ProcessBatch();
    }

    public AcknowledgeOperationResponse createAcknowledgeOperationResponse() {
        return new AcknowledgeOperationResponse();
    }

}
