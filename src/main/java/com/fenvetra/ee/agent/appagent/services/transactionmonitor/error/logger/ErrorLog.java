package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * The errors that the application logged on one thread while its request ran; they are dropped
 * with the request's state.
 */
public class ErrorLog {

    private final List<ErrorDetails> errors = new ArrayList<ErrorDetails>();

    public void clear() {
        errors.clear();
    }
}
