/*
 * Receives interceptor failure reports and feeds them into a SafetyTaskManager, gated by a limit
 * kept in SafetyState. dispatch looks up the ProbeSet for a method id and skips each binding whose
 * handler matches the class and method. For the rest, it records the failure with the handler, the
 * tracker and the state's counter. refresh walks the registered bindings, registers their
 * patterns, and passes any handler names to the tracker as keys. shutdown stops the tracker, which
 * cancels its refresh schedule and clears its counters.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IInterceptorFailureDispatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.ProbeSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.RuleException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TypeNames;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.collections.ArrayFormatter;
import com.fenvetra.ee.util.spi.ConfigSource;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Iterator;
import java.util.List;

class SafetyDispatcher extends AbstractMonitor implements IInterceptorFailureDispatcher {
    private static final Logger logger = Logger.getLogger(xorToString(xorChars("")));

    /**
     * Created once with the dispatcher; dispatch and refresh both write into it, and shutdown
     * stops it.
     */
    private SafetyTaskManager tracker = new SafetyTaskManager();
    private final SafetyState settings;

    private static final String[] messages = new String[]{
    xorToString(xorChars("")),
    xorToString(xorChars("")),
    xorToString(xorChars("")),
    xorToString(xorChars("")),
    xorToString(xorChars("")),
    xorToString(xorChars(""))
    };

    SafetyDispatcher() {
        ConfigSource source = AgentConfiguration.getConfiguration();
        // The state is built once, from the agent configuration as it is at construction time.
        settings = new SafetyState(source);
    }

    public void dispatch(String sourceClass, String className, int methodId) {
        int flag = AgentFlags.FLAG;

        ProbeSet probes = getProbeSet(methodId);
        // A probe set with null or empty bindings gives nothing to attribute the failure to, so
        // only a warning naming the method id is logged.
        if (null == probes.getBindings() || probes.getBindings().length == 0) {
            // no bindings known for this method id
            logger.warn(messages[2] + methodId);
            return;
        }

        final String methodName = probes.getMethodName();

        InterceptorBinding[] bindings = probes.getBindings();
        int count = bindings.length;
        for (int index = 0; index < count; index++) {
            InterceptorBinding binding = bindings[index];

            // The source class is normalized only for the matches check; record and recordFailure
            // still receive the raw name.
            final String normalizedClassName = TypeNames.normalize(sourceClass);
            final boolean isBlacklisted = binding.getHandler().matches(normalizedClassName, className, methodName);

            // A handler match excludes this class and method, so nothing at all is recorded for
            // that binding.
            if (!isBlacklisted) {
                binding.getHandler().record(sourceClass, className, methodName, methodId);
                // Once the limit is exceeded, a warning is logged and the limit is disabled
                // through SafetyConfig; with AgentFlags.FLAG at zero, the failure then reaches
                // neither the tracker nor the shared counter.
                if (!settings.isWithinLimit()) {
                    logger.warn(messages[1] + settings.getLimitDescription() + messages[0] + messages[3]);

                    SafetyConfig.getInstance().disableLimit();
                    if (flag != 0) {
                        tracker.recordFailure(sourceClass, className, methodName, methodId);
                        settings.getCounters().getCounter().incrementAndGet();
                    }
                } else {
                    // Within the limit, each non-matching binding adds to the tracker and
                    // increments the shared counter, so one dispatch with three passing bindings
                    // counts three times.
                    tracker.recordFailure(sourceClass, className, methodName, methodId);
                    settings.getCounters().getCounter().incrementAndGet();
                }
            }
            // A nonzero AgentFlags.FLAG ends the loop after the first binding.
            if (flag != 0) {
                break;
            }
        }
    }

    public void refresh() {
        int flag = AgentFlags.FLAG;

        try {
            // Patterns are registered for each binding visited, while keys go to the tracker only
            // when the handler reports at least one name.
            Iterator iterator = getRegistry().getBindingRegistry().getAll().iterator();
            while (iterator.hasNext()) {
                InterceptorBinding binding = (InterceptorBinding) iterator.next();
                String[] names = binding.getHandler().getNames();
                List patterns = binding.getHandler().getPatterns();

                getPatternRegistry().register(patterns);

                if (names != null && names.length > 0) {
                    logger.info(messages[5] + ArrayFormatter.format((Object) names));
                    tracker.registerKeys(names);
                }
                if (flag != 0)
                    break;
            }
        } catch (RuleException exception) {
            // A RuleException stops the walk over the remaining bindings; it is logged and not
            // rethrown.
            logger.error(String.format(messages[4], exception), exception);
        }
    }

    private AgentContext getRegistry() {
        // The service is looked up on every call, through the transaction monitor's service
        // context at that moment.
        return TransactionMonitorAgentService.getTransactionMonitor().getServiceContext().getService(com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngineService.class);
    }

    public void initialize() {
    }

    public void shutdown() {
        if (null != tracker) tracker.shutdown();
    }

    public void startup() {
    }

private static char[] xorChars(String str) {char[] chars = str.toCharArray();if (chars.length == 1) chars[0] ^= 74;return chars;}private static String xorToString(char[] chars){int len = chars.length;for (int i = 0; i < len; i++) {chars[i] = (char) (chars[i] ^ ((i % 5 == 0) ? 109 : (i % 5 == 1) ? 66 : (i % 5 == 2) ? 38 : (i % 5 == 3) ? 26 : 74));}return new String(chars).intern();}}
