package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Opens and puts in force the session in which the Play rules are bound.
 */
final class MessageDestination {

    private static final Logger logger = Logger.getLogger(MessageDestination.class);

    private MessageDestination() {
    }

    /** Opens the session: the bindings added from now on are put in force together. */
    static void register(InstrumentationSession session) {
        session.begin();
    }

    /** Puts the session's bindings in force. */
    static void unregister(InstrumentationSession session) {
        try {
            session.commit();
        } catch (InstrumentationException e) {
            e.log(logger, MessageDestination.class.getSimpleName());
        }
    }
}
