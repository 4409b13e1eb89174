/*
 * Checks how ExceptionInfo trims stack frames along a cause chain. The configured maximum in the
 * static RootCauseConfig applies only to the last cause, while the other throwables keep their own
 * limit.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.RootCauseConfig;

import org.junit.After;
import org.junit.Test;

public class ExceptionInfoTest {

    /**
     * Resets the static setting after each test so a limit set in one test does not carry into
     * another; the second test depends on 0 meaning that no limit is configured.
     */
    @After
    public void resetRootCauseFrames() {
        RootCauseConfig.setMaxFramesInRootCause(0);
    }

    @Test
    public void theRootCauseKeepsTheConfiguredFramesAndTheRestOfTheChainItsOwnLimit() {
        // Limits only the root cause to 2 frames.
        RootCauseConfig.setMaxFramesInRootCause(2);
        Throwable root = new IllegalStateException("root");
        Throwable middle = new RuntimeException("middle", root);

        ExceptionInfo info = new ExceptionInfo(new RuntimeException("top", middle));

        // The top exception and the middle cause are cut only by their own limit, so each keeps
        // more than 2 frames.
        assertTrue(info.getStackTrace().length > 2);
        assertTrue(info.getCause().getStackTrace().length > 2);
        // The root cause of top → middle → root keeps exactly the 2 configured frames.
        assertEquals(2, info.getCause().getCause().getStackTrace().length);
        assertEquals(IllegalStateException.class.getName(), info.getCause().getCause().getClassName());
    }

    @Test
    public void withoutAConfiguredNumberTheRootCauseKeepsAsManyFramesAsTheOthers() {
        Throwable root = new IllegalStateException("root");

        ExceptionInfo info = new ExceptionInfo(new RuntimeException("top", root));

        // With no configured number, the root keeps min(its real frame count, the formatter's
        // maximum), the same cap the other throwables get.
        assertEquals(Math.min(root.getStackTrace().length, StackTraceFormatter.getInstance().getMaxLines()),
                info.getCause().getStackTrace().length);
    }
}
