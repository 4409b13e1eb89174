/*
 * Checks that the interceptor builds a queue gatherer from a supplied gatherer element and takes
 * the queue argument's position from its attribute. When the supplier yields null, no gatherer is
 * built. The element comes from a fresh, empty DOM document.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

/** The SQS entry point reads the queue through the gatherer that its binding's configuration describes. */
public class ClassRegistryInterceptorTest {

    @Test
    public void theBindingsConfigurationGivesTheQueueArgument() throws Exception {
        ClassRegistryInterceptor interceptor = new ClassRegistryInterceptor();
        Element config = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("gatherer");
        config.setAttribute("name", "queue");
        config.setAttribute("position", "1");

        // The cast holds only because createGatherer returns a QueueInterceptor for this element.
        QueueInterceptor gatherer = (QueueInterceptor) interceptor.createGatherer(() -> config);

        assertEquals(1, gatherer.getQueueArgument().getPosition());
        assertNull(interceptor.createGatherer(() -> null));
    }
}
