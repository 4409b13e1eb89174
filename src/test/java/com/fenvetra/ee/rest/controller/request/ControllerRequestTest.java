/*
 * Round-trips a request through its XML: the agent-side request writes a node id and an argument
 * map, and a SAX parse with the request handler fills the server-side factory, which must read
 * back the same values, including one with a reserved character. A second test points a request at
 * a port closed just before, expecting it to report the controller as unreachable and to fail when
 * the response is read.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.agent.util.Log4jAdapter;
import com.fenvetra.ee.rest.ControllerRequestException;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.util.org.apache.log4j.Logger;
import org.junit.Test;

import javax.xml.parsers.SAXParserFactory;
import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The request XML written by the agent is read back the same by the server side, and a
 * controller that cannot be reached fails the request instead of answering it.
 */
public class ControllerRequestTest {
    private final AgentLogger log = new Log4jAdapter(Logger.getLogger(ControllerRequestTest.class));

    @Test
    public void serverSideReadsWhatTheAgentWrites() throws Exception {
        ControllerRequest sent = new ControllerRequest("localhost", 1, "/x", log);
        sent.setNodeId("42");
        // The "<" in the value must be escaped in the XML and restored by the parse.
        sent.addArgument("", Collections.singletonMap("name", "a < b"));
        QueueTransactionFactory received = new QueueTransactionFactory(log);
        SAXParserFactory.newInstance().newSAXParser().parse(
                new ByteArrayInputStream(sent.toXml().getBytes(StandardCharsets.UTF_8)), new RequestXmlHandler(received));
        assertEquals("42", received.getParameter(ControllerRequest.NODE_ID));
        assertEquals(1, received.getArguments().size());
        assertEquals("a < b", received.getArguments().get(0).getParameters().get("name"));
    }

    @Test
    public void unreachableControllerFailsTheRequest() throws Exception {
        int port;
        // Binding port 0 picks a free port; closing the socket leaves nothing listening there.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ControllerRequest request = new ControllerRequest("localhost", port, "/x", log);
        // The unreachable status is known before any response is read.
        assertTrue(request.getResponseStatus().isUnreachable());
        try {
            request.readResponse(log);
            fail("no answer expected");
        } catch (ControllerRequestException expected) {
            // After the failed read the request reports itself as not successful.
            assertTrue(!request.isSuccessful());
        }
    }
}
