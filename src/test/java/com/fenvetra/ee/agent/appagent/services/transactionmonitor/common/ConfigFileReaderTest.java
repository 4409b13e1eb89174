/*
 * Feeds activity configuration XML to ConfigFileReader and checks the producer and consumer items
 * it builds. A second test checks that a path that cannot be read gives an empty set and no
 * exception.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ActivityProducerConsumerConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

import org.junit.Test;

import java.io.ByteArrayInputStream;

public class ConfigFileReaderTest {

    @Test
    public void anActivityFileGivesTheProducersAndConsumersItNames() throws Exception {
        // Two items: the first sets the producer and async flags and an instrumentation config
        // with one parameter type; the second sets only inProcess, so its producer flag must come
        // back false.
        String xml = "<activities><configurations>"
                + "<item><activityProducer>true</activityProducer><async>true</async>"
                + "<instrumentationConfig><className>com.example.Queue</className><methodName>offer</methodName>"
                + "<matchType>IMPLEMENTS_INTERFACE</matchType><methodParameterTypes><t>java.lang.Object</t></methodParameterTypes>"
                + "</instrumentationConfig></item>"
                + "<item><inProcess>true</inProcess></item>"
                + "</configurations></activities>";
        ActivityConfigSet set = ConfigFileReader.readStream(new ByteArrayInputStream(xml.getBytes("UTF-8")), "test");

        ActivityProducerConsumerConfiguration[] configs = set.getConfigurations();
        assertEquals(2, configs.length);
        assertTrue(configs[0].isActivityProducer() && configs[0].isAsync());
        assertEquals("com.example.Queue", configs[0].getInstrumentationConfig().getClassName());
        assertEquals(POJOMatchType.IMPLEMENTS_INTERFACE, configs[0].getInstrumentationConfig().getMatchType());
        // methodParameterTypes holds its entries as child elements, and the one entry shown here
        // must come back as the first element of the array.
        assertEquals("java.lang.Object", configs[0].getInstrumentationConfig().getMethodParameterTypes()[0]);
        assertTrue(!configs[1].isActivityProducer() && configs[1].isInProcess());
    }

    @Test
    public void anUnreadableFileGivesNoActivities() {
        // A missing file gives an empty set; the test passes only if readFile throws nothing.
        assertTrue(ConfigFileReader.readFile("/nonexistent/activities.xml").isEmpty());
    }
}
