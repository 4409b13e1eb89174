package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Picks an element of a Scala collection.
 */
interface Matcher2 {
    boolean matches(Logger logger, Object element);

    boolean isEnabled();
}
