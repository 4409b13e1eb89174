package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.spi.MetricsSource;

/**
 * Where the JVM-metrics service registers its heap and GC source with the instrumentation engine
 * (the source tells whether the permanent generation leaves room to retransform classes).
 */
public final class InstrumentationRegistrar {

    private static volatile MetricsSource memorySource;

    private InstrumentationRegistrar() {
    }

    public static void register(MetricsSource source) {
        memorySource = source;
    }
}
