package com.fenvetra.ee.agent.util;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * The configuration of an agent error handler: the logger through which it reports the errors
 * it handles.
 */
public class ErrorHandlerConfig extends Log4jAdapter {

    public ErrorHandlerConfig(Logger logger) {
        super(logger);
    }
}
