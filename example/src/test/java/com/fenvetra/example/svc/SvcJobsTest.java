package com.fenvetra.example.svc;

import com.fenvetra.example.AgentRun;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.Assert.assertTrue;

/**
 * The agent services run by the agent in front of the example's deadlock application, in one
 * run: its thread monitor reports the deadlock, and it answers a log-tail session that the controller hands it.
 */
public class SvcJobsTest {
    private static AgentRun run;
    private static File log;

    @BeforeClass
    public static void startTheApplicationUnderTheAgent() throws Exception {
        log = File.createTempFile("svc-app", ".log");
        log.deleteOnExit();
        Files.write(log.toPath(), "first line\n".getBytes("UTF-8"));
        run = new AgentRun();
        run.controller.answer("events", "<argument name=\"transientEvent\"><param name=\"sessionId\" value=\"7\"/>"
                + "<param name=\"opId\" value=\"1\"/><param name=\"sessionType\" value=\"LOGS\"/>"
                + "<param name=\"operation\" value=\"" + log.getPath() + "\"/></argument>");
        run.start(DeadlockApp.class, Collections.<String>emptyList(), "200", "100");
    }

    @AfterClass
    public static void stop() {
        run.close();
    }

    @Test
    public void aDeadlockOfTheApplicationIsFoundAndItsThreadDumpReported() throws Exception {
        boolean found = run.controllerPrinted("summary=Deadlocked threads: ", 18);
        String events = run.controllerOutput();
        assertTrue(events + run.applicationOutput(), found);
        assertTrue(events, events.contains("order-worker") && events.contains("stock-worker"));
        assertTrue(events, events.contains("threadDump="));
    }

    @Test
    public void aLogTailSessionOfTheControllerIsAnswered() throws Exception {
        // the session is answered with the tail read so far (the first answer comes before the tailer's first read)
        boolean answered = run.controllerPrinted("sessionType=LOGS, operation=" + log.getPath()
                + ", result0={logFileName=" + log.getPath() + ", logData=", 18);
        assertTrue(run.controllerOutput() + run.applicationOutput(), answered);
    }
}
