package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * The name of a queue from what a receive call was given: a queue URL names its queue in its last
 * path segment; any other value stands for itself.
 */
final class QueueNameExtractor {

    private QueueNameExtractor() {
    }

    static String extractName(Logger logger, Object queue) {
        if (queue == null) {
            return null;
        }
        String text = queue.toString().trim();
        while (text.endsWith("/")) {
            text = text.substring(0, text.length() - 1);
        }
        String name = text.substring(text.lastIndexOf('/') + 1);
        if (logger.isDebugEnabled()) {
            logger.debug("queue " + queue + " named " + name);
        }
        return name.length() == 0 ? null : name;
    }
}
