package com.fenvetra.example.thrift;

import com.fenvetra.example.AgentRun;
import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The framework jobs that a host here can run: a Thrift server and client ({@link ThriftApp}) with the
 * agent in front of them and the controller stand-in.
 */
public class ThriftJobsTest {

    @Test
    public void thriftCallsRunUnderTheAgent() throws Exception {
        try (AgentRun run = new AgentRun()) {
            run.start(ThriftApp.class, Collections.<String>emptyList(), "3", "100");
            assertEquals(run.applicationOutput(), 0, run.waitFor(20));
            String out = run.applicationOutput();
            assertTrue(out, out.contains("add(3, 3) = 6"));
            assertTrue(run.controllerOutput(), run.controllerPrinted("node registered", 5));
        }
    }
}
