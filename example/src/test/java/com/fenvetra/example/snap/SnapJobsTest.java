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
            run.controller.answer("config", "<parameter name=\"transactionLimit\" value=\"50\"/>");
            run.start(SnapMain.class, Collections.<String>emptyList(), "200", "50");
            // the snapshot serializer first runs 20 s after the start, the dispatcher sends every 10 s
            boolean sent = run.controllerPrinted("snapshots received: ", 40);
            assertTrue(run.controllerOutput() + run.applicationOutput(), sent);
            String id = run.controllerOutput().replaceAll("(?s).*<param name=\"id\" value=\"(\\d+)\"/><param name=\"internalName\" value=\"reports\".*", "$1");
            Matcher segment = Pattern.compile("requestSegment\\{requestGUID=[0-9a-f-]{36}, businessTransactionId=" + id
                    + ", .*?callGraph=" + SnapMain.class.getName() + "\\.main (\\d+)ms").matcher(run.controllerOutput());
            assertTrue(run.controllerOutput(), segment.find());
            // the root of the call graph took as long as the sampled report (two steps of 150 ms)
            assertTrue(segment.group(), Integer.parseInt(segment.group(1)) >= 250);
        }
    }
}
