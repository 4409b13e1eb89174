package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * The parts of a business transaction that {@link BTNameConverter} writes as text.
 */
public final class BTStringConverter {

    public enum ConversionType {
        ID, NAME, COMPONENT, TYPE, MATCH_CRITERIA_TYPE, MATCH_CRITERIA_VALUE
    }

    private BTStringConverter() {
    }
}
