/*
 * Builds a configuration answer from one transaction-limit parameter and two method arguments,
 * passes it through read, and checks the typed objects parsed from it. A second answer with
 * nothing set checks that each section then reads as null.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.agent.util.Log4jAdapter;
import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.util.org.apache.log4j.Logger;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * The transaction monitor's sub-answers of a configuration answer: the registry settings from its parameters, the
 * custom exit points and information points from its arguments; an answer without them has none.
 */
public class RestRequest2Test {
    private final AgentLogger log = new Log4jAdapter(Logger.getLogger(RestRequest2Test.class));

    /**
     * Builds one argument's parameter map; a custom exit point and an information point use the
     * same keys, differing here only in id and name.
     */
    private static Map<String, String> method(String id, String name) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", id);
        params.put("name", name);
        params.put("type", "CACHE");
        params.put("className", "com.example.Inventory");
        params.put("methodName", "reserve");
        return params;
    }

    @Test
    public void transactionMonitorSubAnswersAreReadFromTheAnswer() {
        RestRequest2 answer = new RestRequest2("localhost", 1, "/config", log);
        answer.setParameter(RestRequest2.TRANSACTION_LIMIT, "50");
        answer.addArgument(RestRequest2.CUSTOM_EXIT_POINT, method("77", "Inventory"));
        answer.addArgument(RestRequest2.INFO_POINT, method("88", "Reserve"));
        // read turns the answer's string parameters and argument maps into typed configuration
        // objects.
        RestRequest2 read = RestRequest2.read(answer, log);

        // The string "50" becomes the int limit; lockdown was never set and reads false.
        assertEquals(50, read.getRegistrySettings().getTransactionLimit());
        assertFalse(read.getRegistrySettings().isBTLockdownInEffect());
        CustomExitPointDefinition exitPoint = read.getCustomExitPointDefinitions().getDefinitions().iterator().next();
        // The id string "77" becomes the long 77, and the method name is reached through the
        // nested instrumentation point.
        assertEquals(77L, exitPoint.getId());
        assertEquals("CACHE", exitPoint.getType());
        assertEquals("reserve", exitPoint.getInstrumentationPoint().getMethodDefinition().getMethodName());
        // The information point keeps the name and class name from its own map.
        assertEquals("Reserve", read.getInfoPointGathererConfigs().getInfoPointGathererConfigs().get(0).getName());
        assertEquals("com.example.Inventory", read.getInfoPointGathererConfigs().getInfoPointGathererConfigs().get(0).getMethodDefinition().getClassName());

        // Missing sections read as null rather than as empty objects, so callers must check for
        // null.
        RestRequest2 empty = RestRequest2.read(new RestRequest2("localhost", 1, "/config", log), log);
        assertNull(empty.getRegistrySettings());
        assertNull(empty.getCustomExitPointDefinitions());
        assertNull(empty.getInfoPointGathererConfigs());
    }
}
