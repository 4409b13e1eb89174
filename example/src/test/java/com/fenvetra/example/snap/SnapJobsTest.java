package com.fenvetra.example.snap;

import static org.junit.Assert.assertTrue;

import com.fenvetra.example.AgentRun;

import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The snapshot jobs, with the agent in front of the example's {@link ReportService} and the controller stand-in.
 */
public class SnapJobsTest {

    @Test
    public void slowBusinessTransactionSendsASnapshotWithItsSampledCallGraph() throws Exception {
        try (AgentRun run = new AgentRun()) {
            // the business transaction "reports" gets id 2 (the node has 1): one on-demand snapshot of it
            run.controller.answer("config", "<parameter name=\"transactionLimit\" value=\"50\"/><argument name=\"snapshotRequest\"><param name=\"businessTransactionId\" value=\"2\"/>"
                    + "<param name=\"name\" value=\"asked\"/><param name=\"count\" value=\"1\"/></argument>");
            run.start(SnapMain.class, Collections.<String>emptyList(), "200", "50");
            // the snapshot serializer first runs 20 s after the start, the dispatcher sends every 10 s
            boolean sent = run.controllerPrinted("snapshots received: ", 40);
            assertTrue(run.controllerOutput() + run.applicationOutput(), sent);
            String id = run.controllerOutput().replaceAll("(?s).*<param name=\"id\" value=\"(\\d+)\"/><param name=\"internalName\" value=\"reports\".*", "$1");
            Matcher segment = Pattern.compile("requestSegment\\{requestGUID=[0-9a-f-]{36}, businessTransactionId=" + id
                    + ", summary=reports, deepDivePolicy=TIME_SAMPLING, .*?callGraph=" + SnapMain.class.getName() + "\\.main (\\d+)ms").matcher(run.controllerOutput());
            assertTrue(run.controllerOutput(), segment.find());
            // the root of the call graph took as long as the sampled report (two steps of 150 ms)
            assertTrue(segment.group(), Integer.parseInt(segment.group(1)) >= 250);
            // the controller's on-demand request took a snapshot of its business transaction under its own policy
            assertTrue(run.controllerOutput(), Pattern.compile("businessTransactionId=" + id + ", summary=On demand, deepDivePolicy=ON_DEMAND, "
                    + ".*?callGraph=" + SnapMain.class.getName() + "\\.main").matcher(run.controllerOutput()).find());
        }
    }
}
