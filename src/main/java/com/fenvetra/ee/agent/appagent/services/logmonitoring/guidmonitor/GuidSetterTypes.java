package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

/**
 * The parameter types of the pattern setters of the two appender kinds (log4j, logback).
 */
final class GuidSetterTypes {

    static final Class[] FIRST_PARAMETER_TYPES = {String.class};

    static final Class[] SECOND_PARAMETER_TYPES = {String.class};

    private GuidSetterTypes() {
    }
}
