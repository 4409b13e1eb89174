package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.util.logging.AgentLogger;

/**
 * Holds the scrubber that the agent's logging uses to hide sensitive values, installed by the
 * kernel at start from the configured scrub rules.
 */
public final class LogScrubbing {

    private static volatile SensitiveDataScrubber scrubber = new SensitiveDataScrubber(null, null);

    private LogScrubbing() {
    }

    /** Makes scrubber the one that the agent's logging uses from now on. */
    public static void install(AgentLogger log, SensitiveDataScrubber scrubber) {
        LogScrubbing.scrubber = scrubber;
        if (log != null && log.isDebugEnabled()) {
            log.debug("Installed the log scrubber");
        }
    }

    /** @return the scrubber installed last, or one without rules */
    public static SensitiveDataScrubber getScrubber() {
        return scrubber;
    }
}
