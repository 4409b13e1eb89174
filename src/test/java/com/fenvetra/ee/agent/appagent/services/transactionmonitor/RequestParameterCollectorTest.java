package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.util.org.apache.log4j.Logger;
import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/**
 * A snapshot's request parameters come from the request's details or, when there are none, from the parameters that
 * were read from the request by reflection.
 */
public class RequestParameterCollectorTest {

    @Test
    public void reflectedParametersAreCollectedWhenThereAreNoRequestDetails() {
        Map<String, String> parameters = new HashMap<String, String>();
        RequestParameterCollector.collectRequestParameters(parameters,
                Collections.singletonMap("sku", new String[] {"A-1", "A-2"}), null, Logger.getLogger("orders"));
        assertEquals("[A-1, A-2]", parameters.get("sku"));
    }
}
