/*
 * Adapts TransactionReporter to service endpoints. The constructor fixes the reporting thresholds
 * and time windows handed to the base class, and the two overrides supply the event type and build
 * each diagnostic payload. Events are typed AGENT_DIAGNOSTICS, and payloads are tagged
 * SERVICE_ENDPOINT through DiagnosticDataFactory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DiagnosticDataFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EntityMapper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionReporter;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.util.Log4jAdapter;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

/**
 *  Reports service endpoint diagnostics as agent diagnostic events.
 */
public class ServiceEndpointDiagnostics extends TransactionReporter {
	
    /**
     * Given to the base class twice, once wrapped in Log4jAdapter and once as is.
     */
    private final static Logger logger = Logger.getLogger(decode(""));

    // The minimum number of calls.
    private static final int minCallCount = 10; 
    
    // The minimum sample size.
    private static final int minSampleSize = 10;
    
    // The size of the short measurement window in seconds.
    private static final int shortWindowSeconds = 60*5; 
    
    // The size of the long measurement window in seconds.
    private static final int longWindowSeconds = shortWindowSeconds;
    
    // The time in seconds after which this object expires.
    private static final int expirySeconds = shortWindowSeconds * 3;
        
    public ServiceEndpointDiagnostics(EntityMapper entityMapper,
                        CommonServices commonServices) {
        // Both windows are 300 seconds (5 × 60) and expiry is 900 seconds (300 × 3); the sample
        // size and call count minimums are 10 each.
        super( entityMapper, commonServices,
               // Component performance is logged to the agent log.
               new Log4jAdapter(logger), logger,
	           100,
	           minSampleSize, minCallCount,
	           shortWindowSeconds, longWindowSeconds, expirySeconds );
    }
    
    @Override
    protected EventType getEventType() {
        // The base class receives AGENT_DIAGNOSTICS as the event type for this reporter.
        return EventType.AGENT_DIAGNOSTICS;
    }

    @Override
    protected ApplicationDiagnosticData createDiagnosticData(EntityMapper entityMapper, String componentName, String problemType, String problemSubType, Map<String,String> problemDetails) {
        // The payload is built from the component name, problem type, subtype and details; the
        // entityMapper argument plays no part in it.
        return DiagnosticDataFactory.create( componentName, problemType, problemSubType,
                                 ApplicationDiagnosticDataType.SERVICE_ENDPOINT,
                                 problemDetails );
    }

    /**
     * XORs each character with a key picked by its position modulo 5 and interns the result; used
     * only for the logger name.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 109;
                break;
            case 1:
                key = 44;
                break;
            case 2:
                key = 7;
                break;
            case 3:
                key = 85;
                break;
            default:
                key = 48;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
       
}
