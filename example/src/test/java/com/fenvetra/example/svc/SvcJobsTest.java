package com.fenvetra.example.svc;

import com.fenvetra.example.AgentRun;
import com.fenvetra.example.ExampleApp;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.Assert.assertTrue;

/**
 * The other agent services (issue 13), run by the agent in front of the example application.
 */
public class SvcJobsTest {

    @Test
    public void aDeadlockOfTheApplicationIsFoundAndItsThreadDumpReported() throws Exception {
        try (AgentRun run = new AgentRun()) {
            run.start(DeadlockApp.class, Collections.<String>emptyList(), "200", "100");
            boolean found = run.controllerPrinted("summary=Deadlocked threads: ", 18);
            String events = run.controllerOutput();
            assertTrue(events + run.applicationOutput(), found);
            assertTrue(events, events.contains("order-worker") && events.contains("stock-worker"));
            assertTrue(events, events.contains("threadDump="));
        }
    }

    @Test
    public void aLogTailSessionOfTheControllerIsAnswered() throws Exception {
        File log = File.createTempFile("svc-app", ".log");
        log.deleteOnExit();
        Files.write(log.toPath(), "first line\n".getBytes("UTF-8"));
        try (AgentRun run = new AgentRun()) {
            run.controller.answer("events", "<argument name=\"transientEvent\"><param name=\"sessionId\" value=\"7\"/>"
                    + "<param name=\"opId\" value=\"1\"/><param name=\"sessionType\" value=\"LOGS\"/>"
                    + "<param name=\"operation\" value=\"" + log.getPath() + "\"/></argument>");
            run.start(ExampleApp.class, Collections.<String>emptyList(), "200", "100");
            // the tailer's file open mode is a hidden (empty) string: its read fails, and the answer carries the error
            boolean answered = run.controllerPrinted("sessionType=LOGS, operation=" + log.getPath()
                    + ", result0={logFileName=" + log.getPath() + ", logData=, errorMessage=", 18);
            assertTrue(run.controllerOutput() + run.applicationOutput(), answered);
        }
    }
}
