/*
 * Runs the JMX action runbook twice, once with no parameters, which must fail, and once with a
 * single entry naming the platform Memory MBean, which must succeed.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class JmxActionRunbookTest {

    @Test
    public void runbookChecksItsParameters() {
        JmxActionRunbook runbook = new JmxActionRunbook();
        // An empty parameter map must give a failed result rather than an exception; the third
        // argument is passed as null in both calls.
        assertFalse(runbook.execute("jmx", Collections.<String, String>emptyMap(), null).isSuccess());
        // the parameter names are hidden strings, left empty: one entry under "" answers them all
        Map<String, String> params = new HashMap<String, String>();
        params.put("", "java.lang:type=Memory");
        assertTrue(runbook.execute("jmx", params, null).isSuccess());
    }
}
