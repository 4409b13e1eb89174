package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngineService;

import java.util.Map;

/**
 * Installs the snapshot service's own interceptors when the service starts: the loop-report
 * interceptor, whose fast instance the instrumented loops call.
 */
final class InterceptorInstaller {

    void install(BciEngineService bciEngineService, Map<String, String> configProperties) {
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new LoopReportInterceptor());
    }
}
