package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The JMS exit call names its backend's vendor from the producer's class name. */
public class JmsDestinationNamesTest {

    @Test
    public void producerClassNamesNameTheirVendorFirstMarkerWinning() {
        assertEquals("Artemis", JmsDestinationNames.lookupName("org.apache.activemq.artemis.jms.client.ActiveMQMessageProducer"));
        assertEquals("ActiveMQ", JmsDestinationNames.lookupName("org.apache.activemq.ActiveMQMessageProducer"));
        assertEquals(JmsDestinationNames.defaultName, JmsDestinationNames.lookupName("com.example.PlainProducer"));
    }
}
