/*
 * Coordinates instrumentation for web-service transactions. configure stores the match-point and
 * endpoint settings and builds fourteen instrumentation components from the agent context and
 * snapshot service. start then runs each component once, in a fixed order, but only when match
 * points are enabled, an endpoint rule is enabled, or instrumentation is forced. configure must
 * run before start, since start reads the stored config and calls the components without null
 * checks. The setters can later replace either setting, and start reads whichever values are
 * current.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsInterceptorRegistrar;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WebServicesMonitor
extends BaseTransactionMonitor {
    private static final Logger log;
    /**
     * This field is volatile so that a start() on another thread sees the values stored by
     * configure or the setters.
     */
    private volatile TransactionMatchPointConfig matchPointConfig;
    private volatile ServiceEndpointConfig endpoints;
    private JaxWsInstrumentor jaxWsInstrumentor;
    private WebServicesConfigurator configurator;
    private WebServicesMonitorService monitorService;
    private ServletWebServiceRegistrar soapInstrumentor;
    private ServletTransactionInstrumentor servletInstrumentor;
    private WebServiceMonitorRegistrar monitorRegistrar;
    private ServletCallInterceptorSetup servletSetup;
    private WebServiceInstrumentation instrumentation;
    private TransactionRuleInstaller ruleInstaller;
    private WebServiceBootstrap bootstrap;
    private WebServiceExitRegistrar routingRules;
    private WebServiceInterceptorRegistrar interceptorRegistrar;
    private JaxRsInterceptorRegistrar jaxRsRegistrar;
    private WebServiceRuleRegistrar2 ruleRegistrar;
    /**
     * This field initializer runs before the static block below, because static initializers run
     * in textual order.
     */
    private static final String debugMessage = unmask(toMaskedChars(""));

    static {
        log = Logger.getLogger(unmask(toMaskedChars("")));
    }

    public void setup(AgentConfigData configData, IConfigManager manager) {}

    public void configure(AgentContext agentContext,
            SnapshotService snapshotService, TransactionMatchPointConfig matchPointConfig,
            ServiceEndpointConfig endpoints) {
        int mode = AgentFlags.flowMode;
        // Each call replaces every component with a new instance, so a second configure discards
        // the components built before.
        this.matchPointConfig = matchPointConfig;
        this.endpoints = endpoints;
        jaxWsInstrumentor = new JaxWsInstrumentor(agentContext, snapshotService);
        configurator = new WebServicesConfigurator(agentContext, snapshotService);
        monitorService = new WebServicesMonitorService(agentContext, snapshotService);
        soapInstrumentor = new ServletWebServiceRegistrar(agentContext, snapshotService);
        servletInstrumentor = new ServletTransactionInstrumentor(agentContext, snapshotService);
        monitorRegistrar = new WebServiceMonitorRegistrar(agentContext, snapshotService);
        servletSetup = new ServletCallInterceptorSetup(agentContext, snapshotService);
        instrumentation = new WebServiceInstrumentation(agentContext, snapshotService);
        ruleInstaller = new TransactionRuleInstaller(agentContext, snapshotService);
        bootstrap = new WebServiceBootstrap(agentContext, snapshotService);
        routingRules = new WebServiceExitRegistrar(agentContext);
        interceptorRegistrar = new WebServiceInterceptorRegistrar(agentContext, snapshotService);
        jaxRsRegistrar = new JaxRsInterceptorRegistrar(agentContext);
        ruleRegistrar = new WebServiceRuleRegistrar2(agentContext);
        if (mode != 0) {
            int count = AgentFlags.flowCounter;
            count++;
            AgentFlags.flowCounter = count;
        }
    }

    public void start() {
        // matchPointConfig is dereferenced directly, so it must be non-null. The other two checks
        // run only when match points are disabled.
        if (matchPointConfig.isEnabled() || isEndpointsActive() || isInstrumentationForced()) {
            jaxWsInstrumentor.instrument();
            // The start order differs from the construction order: interceptorRegistrar is
            // initialised third, though configure builds it later.
            configurator.install();
            interceptorRegistrar.initialize();
            monitorService.registerInterceptors();
            soapInstrumentor.register();
            servletInstrumentor.instrument();
            monitorRegistrar.instrument();
            servletSetup.setupRules();
            instrumentation.registerInterceptors();
            ruleInstaller.install();
            // bootstrap.register() catches and logs its own InstrumentationException, so such a
            // failure there does not stop the registrars after it.
            bootstrap.register();
            routingRules.register();
            jaxRsRegistrar.register();
            ruleRegistrar.register();
            // With flowMode zero, returning here leaves the debug message for the case where no
            // condition enabled instrumentation.
            if (AgentFlags.flowMode == 0) {
                return;
            }
        }
        log.debug(debugMessage);
    }

    public void setMatchPointConfig(TransactionMatchPointConfig matchPointConfig) {
        this.matchPointConfig = matchPointConfig;
    }

    public void setEndpoints(ServiceEndpointConfig endpoints) {
        this.endpoints = endpoints;
    }

    private boolean isEndpointsActive() {
        // A null endpoint config counts as inactive, so setEndpoints(null) turns off this
        // condition.
        return null != endpoints && endpoints.isAnyRuleEnabled();
    }

    private static char[] toMaskedChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            // One-character constants get an extra XOR with 0x14 before unmask runs.
            chars[0] ^= 0x14;
        }
        return chars;
    }

    // Reverses the XOR masking applied to string constants.
    private static String unmask(char[] chars) {
        int length = chars.length;
        char[] buffer = chars;
        // The five keys cycle by index modulo 5 and overwrite the array in place before the result
        // is interned.
        for (int i = 0; (length = length) > i; i++) {
            char[] target = buffer;
            int index = i;
            char c = target[index];
            int key;
            switch (i % 5) {
                case 0:
                    key = 75;
                    break;
                case 1:
                    key = 5;
                    break;
                case 2:
                    key = 10;
                    break;
                case 3:
                    key = 46;
                    break;
                default:
                    key = 20;
                    break;
            }
            target[index] = (char) (c ^ key);
        }
        return new String(buffer).intern();
    }
}
