package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Marks the package entry to {@link ExclusionFilter2}'s private constructor (its callers pass null).
 */
final class ConfigurerAccess {
    private ConfigurerAccess() {
    }
}
