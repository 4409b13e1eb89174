/*
 * Builds the controller's machine-resolution answer in the form the agent reads it: a
 * Java-serialized map from component id to backend id to resolution infos, deflated and
 * Base64-encoded, sent with both the original and the compressed length. The test queues that
 * answer for the config poll and starts BackendMain under the agent. It then checks that a later
 * poll reports timestamp 1234 back to the controller and that the child prints backend 41 as
 * resolved to component 7.
 */
package com.fenvetra.example.backend;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.example.AgentRun;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Deflater;

import static org.junit.Assert.assertTrue;

/**
 * Backend resolution, with the agent in front of {@link BackendMain} and the controller stand-in: the machines'
 * resolutions of the configuration answer (backend 41 is component 7, as of timestamp 1234) reach the agent's
 * exit-call registry, and the agent's next poll tells the controller which resolutions it has.
 */
public class BackendJobsTest {

    @Test
    public void machineResolutionsOfTheAnswerResolveBackendsAndTheNextPollCarriesTheirTimestamp() throws Exception {
        // The outer key is component id 7 and the inner key is backend id 41; the array holds one
        // CACHE resolution with the single property HOST=db1.
        Map<Long, Map<Long, NodeResolutionInfo[]>> byComponent = new HashMap<Long, Map<Long, NodeResolutionInfo[]>>();
        byComponent.put(7L, Collections.singletonMap(41L, new NodeResolutionInfo[] {new NodeResolutionInfo(
                TransactionExitPointType.CACHE, null, new NameValuePair[] {new NameValuePair("HOST", "db1")})}));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(byComponent);
        }
        Deflater deflater = new Deflater();
        deflater.setInput(bytes.toByteArray());
        deflater.finish();
        // The buffer is the serialized size plus 64 bytes, so one deflate call after finish has
        // room for the whole output; length is the number of bytes that call actually wrote.
        byte[] compressed = new byte[bytes.size() + 64];
        int length = deflater.deflate(compressed);
        try (AgentRun run = new AgentRun()) {
            // The Base64 value encodes the whole buffer, unused trailing bytes included, while
            // compressedLength carries only the count that deflate wrote.
            run.controller.answer("config", "<argument name=\"machinesIPPortConfig\"><param name=\"nodeName\" value=\"node1\"/>"
                    + "<param name=\"timestamp\" value=\"1234\"/><param name=\"originalLength\" value=\"" + bytes.size() + "\"/>"
                    + "<param name=\"compressedLength\" value=\"" + length + "\"/><param name=\"resolutionInfo\" value=\""
                    + Base64.getEncoder().encodeToString(compressed) + "\"/></argument>");
            run.start(BackendMain.class, Collections.<String>emptyList());
            assertTrue(run.controllerOutput(), run.controllerPrinted("machinesIPPortConfigTimestamp=1234", 20));
            // Waiting for the child to end puts its final println into the application output
            // before the check below.
            run.waitFor(10);
            assertTrue(run.applicationOutput(), run.applicationOutput().contains("backend 41 resolved to component 7"));
        }
    }
}
