package com.fenvetra.ee.agent.util;

import com.fenvetra.util.org.apache.log4j.Hierarchy;
import com.fenvetra.util.org.apache.log4j.Level;
import com.fenvetra.util.org.apache.log4j.spi.LoggerRepository;
import com.fenvetra.util.org.apache.log4j.spi.RepositorySelector;
import com.fenvetra.util.org.apache.log4j.spi.RootLogger;

/**
 * A log4j repository selector that gives the agent a logger hierarchy of its own, apart from the
 * one of the application it runs in.
 */
public class NoOpExitCall implements RepositorySelector {

    private final LoggerRepository repository = new Hierarchy(new RootLogger(Level.DEBUG));

    public LoggerRepository getLoggerRepository() {
        return repository;
    }
}
