/*
 * POJO entry-point interceptor that decides whether a tracked call belongs to a configured queue.
 * On method begin it looks up the probe set for the call site and reads the queue argument named
 * by a QueueInterceptor binding through DataGatherFilter. QueueNameExtractor turns that argument
 * into a name, and the transaction monitor checks the name against its entry points. The parent's
 * begin result is then wrapped together with the match flag. Each instance creates its gatherers
 * through its own MethodInvocationGathererFactory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.ee.agent.appagent.services.bciengine.ProbeSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.Interceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.ConfigSource;
import com.fenvetra.ee.agent.appagent.services.bciengine.GathererFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DataGatherFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.AbstractPojoEntryPoint;
import com.fenvetra.ee.agent.util.MethodResults;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ClassRegistryInterceptor extends AbstractPojoEntryPoint implements GathererFactory {
    private static final Logger logger;
    private static final int interceptorId;
    private static final String name;
    private static final String description;
    /**
     * Fetched once when the instance is constructed, and that monitor is used for every later call
     * on this instance.
     */
    private final TransactionMonitor transactionRegistry = TransactionMonitorAgentService.getTransactionMonitor();
    private final MethodInvocationGathererFactory gathererFactory = new MethodInvocationGathererFactory();
    private static final String[] strings;

    static {
        // Slot 0 holds the message for a queue whose name cannot be extracted, and slot 1 the
        // message for a missing queue argument.
        String[] values = new String[2];
        description = decode(toChars(""));
        name = decode(toChars(""));
        values[0] = decode(toChars(""));
        values[1] = decode(toChars(""));
        strings = values;
        logger = Logger.getLogger(decode(toChars("")));
        interceptorId = FastInterceptorClassRegistry.Id.SQSEntryPoint.ordinal();
    }

    @Override
    public Object onMethodBeginTracked(Object obj, String className, String methodName, Object[] params, int methodBCIId) {
        boolean mixedMode = AgentFlags.useFallbackName;
        ProbeSet probeset = this.transactionRegistry.getInstrumentationSite().getProbeSet(methodBCIId);
        Object queue = null;
        InterceptorBinding[] bindings = probeset.getBindings();
        int count = bindings.length;
        int index = 0;
        // Each QueueInterceptor binding found overwrites queue, so when several are scanned the
        // last one scanned supplies the value.
        while (index < count) {
            InterceptorBinding binding = bindings[index];
            Interceptor interceptor = binding.getInterceptor();
            if (interceptor instanceof QueueInterceptor) {
                QueueInterceptor gatherer = (QueueInterceptor)interceptor;
                // The argument descriptor configured on the gatherer tells DataGatherFilter which
                // value to take from the call.
                queue = DataGatherFilter.gatherValue(obj, className, methodName, params, null, gatherer.getQueueArgument());
            }
            ++index;
            if (mixedMode) {
                int activeCount = AgentFlags.activeCount;
                activeCount++;
                AgentFlags.activeCount = activeCount;
                break;
            }
        }
        // Without a queue nothing can be matched, so the method returns null and the parent begin
        // hook is not called.
        if (queue == null) {
            logger.debug(strings[1]);
            return null;
        }
        String queueIdentity = QueueNameExtractor.extractName(logger, queue);
        // A queue whose name cannot be extracted is handled like a missing one: null is returned
        // and the parent hook is skipped.
        if (queueIdentity == null) {
            logger.debug(strings[0]);
            return null;
        }
        boolean match = this.transactionRegistry.matchesEntryPoint(queueIdentity);
        // The parent hook runs even when match is false, and the flag travels alongside its result
        // through MethodResults.wrap.
        Object originalResult = super.onMethodBeginTracked(obj, className, methodName, params, methodBCIId);
        return MethodResults.wrap(originalResult, match);
    }

    @Override
    public TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.POJO;
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Interceptor createGatherer(ConfigSource configSource) {
        // Every call goes to the factory owned by this instance, which receives the config source
        // unchanged.
        return this.gathererFactory.createGatherer(configSource);
    }

    // First stage of the string decoding: flips a single-character literal.
    private static char[] toChars(String enc) {
        char[] chars = enc.toCharArray();
        if (chars.length == 1) {
            // Only a one-character input is changed here, with 18, before decode applies its own
            // key.
            chars[0] = (char)(chars[0] ^ 18);
        }
        return chars;
    }

    // Second stage: XORs every character with a five-value rotating key.
    private static String decode(char[] chars) {
        int i = 0;
        int length = chars.length;
        while (length > i) {
            // The key is chosen by i % 5: positions 0 to 4 use 69, 103, 50, 40 and 18.
            chars[i] = (char)(chars[i] ^ (i % 5 != 0 ? (i % 5 != 1 ? (i % 5 != 2 ? (i % 5 != 3 ? 18 : 40) : 50) : 103) : 69));
            i = ++i;
            length = length;
        }
        return new String(chars).intern();
    }
}
