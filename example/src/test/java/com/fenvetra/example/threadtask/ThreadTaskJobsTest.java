package com.fenvetra.example.threadtask;

import com.fenvetra.example.AgentRun;
import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertTrue;

/**
 * The transaction monitor's thread-task registration, with the agent in front of {@link ThreadTaskMain} and the controller
 * stand-in: a task name that the monitor's cache does not know yet waits for the upload task, which registers it with
 * the controller as a thread task; the cache then hands out the controller's id.
 */
public class ThreadTaskJobsTest {

    @Test
    public void threadTaskNameIsRegisteredWithTheControllerAndItsIdHandedOut() throws Exception {
        try (AgentRun run = new AgentRun()) {
            run.start(ThreadTaskMain.class, Collections.<String>emptyList(), "orders-worker");
            assertTrue(run.controllerOutput(), run.controllerPrinted("<param name=\"key\" value=\"orders-worker\"/>", 20));
            String id = run.controllerOutput().replaceAll("(?s).*<param name=\"key\" value=\"orders-worker\"/><param name=\"id\" value=\"(\\d+)\"/>.*", "$1");
            run.waitFor(10);
            assertTrue(run.applicationOutput(), run.applicationOutput().contains("thread task orders-worker has id " + id));
        }
    }
}
