package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.PropagationConfig;

/**
 * The propagation of the transactions that the demarcation API starts: no entry interceptor
 * started them, so they carry no interceptor's id.
 */
final class PropagationDefaults {

    private static final PropagationConfig DEFAULT = new PropagationConfig() {
        public int getId() {
            return 0;
        }
    };

    private PropagationDefaults() {
    }

    static PropagationConfig get() {
        return DEFAULT;
    }
}
