package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;

/**
 * An end-user-monitoring data gatherer of the interceptor file: the binding that gathers its data.
 * Its class names the gatherer kind of the file's EUM entries.
 */
public class EumGatherer {

    private final InterceptorBinding binding;

    EumGatherer(InterceptorBinding binding) {
        this.binding = binding;
    }

    public InterceptorBinding getBinding() {
        return binding;
    }
}
