package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorDetails;

/**
 * An error kept as an entry of its transaction under a name of its own, as it is reported; not a throwable still to be
 * recorded.
 */
public interface ErrorEntry extends ErrorDetails {
}
