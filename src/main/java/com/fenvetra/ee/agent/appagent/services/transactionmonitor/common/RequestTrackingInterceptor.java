/*
 * Intercepts the start and end of a tracked method so that the request joins an existing
 * correlation. On begin, it skips threads that are already instrumented and evaluates the
 * configured activity rules for the call. It then resolves a correlation key from the name rules
 * and looks that key up in the monitor's correlation cache. If a value is cached, the activity
 * result is used either as a correlation id string that becomes a correlation header, or as a
 * CallChain that is stamped with a sequence counter and made active. finishMethodBegin then
 * applies tag rules and delegates to the superclass. On end, snapshot correlation data is
 * refreshed before delegating.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallChain;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CorrelationCache;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.SnapshotCorrelationUpdater;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.AbstractPojoEntryPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CustomActivityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InstrumentationRuleSet;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class RequestTrackingInterceptor extends AbstractPojoEntryPoint {
    public final static String NAME = xorDecode(toCharArray2(""));
    public final static String DESCRIPTION = xorDecode(toCharArray2(""));
    /**
     * The cache is taken from the monitor once, when the interceptor is constructed, and is shared
     * by all its calls.
     */
    private final CorrelationCache lookup = TransactionMonitorAgentService.getTransactionMonitor().getCorrelationCache();

    private static final Logger log = Logger.getLogger(xorDecode(toCharArray2("")));
    private static final String[] strings4;
    static {
        String[] strings = new String[8];
        strings[0] = xorDecode(toCharArray2(""));
        strings[1] = xorDecode(toCharArray2(""));
        strings[2] = xorDecode(toCharArray2(""));
        strings[3] = xorDecode(toCharArray2(""));
        strings[4] = xorDecode(toCharArray2(""));
        strings[5] = xorDecode(toCharArray2(""));
        strings[6] = xorDecode(toCharArray2(""));
        strings[7] = xorDecode(toCharArray2(""));
        strings4 = strings;
    }

    public int getInterceptorId() {
        // The id comes from the registry on every call rather than being stored here.
        return FastInterceptorClassRegistry.getCustomInterceptorId();
    }

    public String getName()
    {
        return NAME;
    }

    public String getDescription()
    {
        return DESCRIPTION;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObjectReference, String className, String methodName, Object[] arguments, int interceptorId)
    {
        int flowSelector = AgentFlags.FLOW_SELECTOR;

        // Returns null at once on an already instrumented thread, so nested calls do nothing.
        if (CustomActivityHelper.isInstrumentedThread()) {
            return null;
        }

        boolean trace = log.isDebugEnabled();

        InstrumentationRuleSet ruleSet = CustomActivityHelper.findInterceptorAt(interceptorId);
        // Activity rules are evaluated against the receiver, class, method and arguments, with the
        // last two inputs passed as null.
        boolean checkActivityRules = CustomActivityHelper.checkActivityRules(ruleSet.getActivityRules(), invokedObjectReference, className, methodName, arguments, null, null);
        if (checkActivityRules) {
            Object activityName = CustomActivityHelper.invokeWithLogging(
                    ruleSet,
                    invokedObjectReference,
                    className, methodName,
                    arguments,
                    null,
                    null,
                    log);

            if (log.isTraceEnabled()) {
                log.trace(strings4[6] + activityName);
            }

            if (null != activityName) {
                // The key built from the name rules is what the correlation cache is searched
                // with.
                String correlationKey = CustomActivityHelper.resolveCustomName(invokedObjectReference, className, methodName, arguments, ruleSet.getNameRules());
                if (trace) {
                    log.debug(strings4[3] + correlationKey);
                }
                // A null result means nothing is cached for this key, and control goes on to
                // restoreContext.
                Long update = lookup.get(correlationKey);
                TransactionMonitor transactionMonitor = TransactionMonitorAgentService.getTransactionMonitor();
                if (null != update) {
                    // The activity value is either a correlation id string or a call chain
                    if (ReflectionUtil.getClassName(activityName).equals(strings4[2])) {
                        String correlationId = (String)activityName;
                        // If the check passes and flowSelector is 0, begin returns null. If it
                        // fails, a header is built from the cached value and the id, and begin
                        // goes on to finishMethodBegin.
                        if (CustomActivityHelper.evaluateStringCheck(correlationId, log)) {
                            if (flowSelector == 0) {
                                return null;
                            }
                        }
                        else {
                            transactionMonitor.applyCorrelationHeader(CustomActivityHelper.buildCorrelationHeader(update, correlationId));
                            return finishMethodBegin(invokedObjectReference, className, methodName, arguments, interceptorId, trace, ruleSet);
                        }
                    }
                    CallChain correlationChain = (CallChain) activityName;

                    if (CustomActivityHelper.evaluateCallChainCheck(correlationChain, log)) {
                        if (flowSelector == 0) {
                            return null;
                        }
                    }
                    else {
                        // The cached value is appended to the chain as a sequence counter before
                        // the chain becomes the monitor's active call chain.
                        CustomActivityHelper.appendSequenceCounter(update, correlationChain);
                        transactionMonitor.setActiveCallChain(correlationChain);
                        return finishMethodBegin(invokedObjectReference, className, methodName, arguments, interceptorId, trace, ruleSet);
                    }
                }
                // Reached whenever neither branch above has returned; the message is built from
                // the correlation key.
                CustomActivityHelper.restoreContext(strings4[7] + correlationKey + strings4[5], log);
            }
        } else if (trace) {
            // The activity rules did not match this call, so only a debug message is written.
            log.debug(strings4[4]);
        }
        return null;
    }

    private Byte finishMethodBegin(Object invokedObjectReference, String className, String methodName, Object[] arguments, int interceptorId, boolean trace, InstrumentationRuleSet ruleSet)
    {
        // Tags are applied before the superclass begin runs, and whether any were added is kept
        // for the result flag.
        boolean addedTags = TagHelper.applyTags(true, ruleSet, ruleSet.getTagRules(), TransactionMonitorAgentService.getTransactionMonitor());

        Byte result = (Byte)super.onMethodBeginTracked(invokedObjectReference, className, methodName, arguments, interceptorId);

        if (trace) {
            TransactionContext4 tmTransactionState = TransactionMonitorAgentService.getTransactionMonitor().getCurrentContext();
            if (tmTransactionState != null) {
                if (tmTransactionState.isTracked()) {
                    log.debug(strings4[0] + tmTransactionState);
                }
            }
        }

        if (addedTags)
        {
            // Bit 0 of the state byte records that tags were added. For example, a null superclass
            // result becomes 0|1 = 1, and a result of 4 becomes 5.
            result = toByteObject((byte)((null == result ? 0 : result.byteValue()) | 0x1));
        }

        return result;
    }

    @Override
    public void onMethodEndTracked(Object invokedObjectReference, Object object, String className, String methodName, Object[] arguments, Throwable throwable, Object nextState, int interceptorId)
    {
        TransactionMonitor transactionServices = TransactionMonitorAgentService.getTransactionMonitor();
        if (log.isDebugEnabled()) {
            TransactionContext4 tmTransactionState = transactionServices.getCurrentContext();
            if (tmTransactionState != null) {
                if (tmTransactionState.isTracked()) {
                    log.debug(strings4[1] + tmTransactionState);
                }
            }
        }

        // The transaction state's info is cast to TransactionInfo, and the snapshot update reads
        // it together with the current context and the correlation info.
        TransactionInfo agentTxInfo = (TransactionInfo)transactionServices.getTransactionState().getInfo();
        SnapshotCorrelationUpdater.update(log, agentTxInfo, transactionServices.getCurrentContext(), transactionServices.getCorrelationInfo());

        // The superclass end runs after the snapshot update, so that it sees the refreshed
        // correlation data.
        super.onMethodEndTracked(invokedObjectReference, object, className, methodName, arguments, throwable, nextState, interceptorId);
    }

    @Override
    public int getPriority()
    {
        // Fixed priority value of 10000.
        return 10000;
    }

    private static char[] toCharArray2(String s) {
        char[] chars = s.toCharArray();
        // A one-character input gets an extra XOR with 92 before xorDecode runs.
        if(chars.length == 1 ) chars[0] ^= 92;
        return chars;
    }

    private static String xorDecode(char[] chars) {
        // Each char is XORed with one of five keys, chosen by its index modulo 5, and the result
        // is interned.
        for(int i=0; i<chars.length;i++) {
            switch (i%5) {
            case 0:	chars[i]^=0x3; break;
            case 1:	chars[i]^=0x69; break;
            case 2:	chars[i]^=0x40; break;
            case 3:	chars[i]^=0x58; break;
            default: chars[i]^=0x5c; break;
			}
        }
        return new String(chars).intern();
    }

}
