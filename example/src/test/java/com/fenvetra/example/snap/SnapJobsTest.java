package com.fenvetra.example.snap;

import static org.junit.Assert.assertTrue;

import com.fenvetra.example.AgentRun;

import java.util.Collections;

import org.junit.Test;

/**
 * The snapshot jobs, with the agent in front of the example's {@link ReportService} and the controller stand-in.
 */
public class SnapJobsTest {

    @Test
    public void slowBusinessTransactionSendsASnapshotWithItsSampledCallGraph() throws Exception {
        try (AgentRun run = new AgentRun()) {
            run.controller.answer("config", "<parameter name=\"transactionLimit\" value=\"50\"/>");
            run.start(SnapMain.class, Collections.singletonList("-Dlog4j.configuration=file:/tmp/snaplog/snap.properties"), "200", "50");
            boolean sent = run.controllerPrinted("snapshots received: ", 40);
            assertTrue(run.controllerOutput() + run.applicationOutput(), sent);
        }
    }
}
