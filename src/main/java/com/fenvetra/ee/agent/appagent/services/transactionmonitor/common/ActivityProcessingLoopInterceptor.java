/*
 * Traces an activity-processing method and ties it to a transaction found by correlation. At
 * method begin, a transaction context that is closing on the current thread is finished through a
 * shared POJO entry-point interceptor. At method end, and only when no context is active, the rule
 * set's configured call returns a propagated value. That value is either a string or a call chain.
 * A key built from the naming rules is then looked up for a transaction id, and a header or active
 * call chain is installed before the delegate's begin starts tracking.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallChain;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CorrelationLookup;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoEntryPointInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ActivityProcessingLoopInterceptor extends AbstractInterceptor {

    /**
     * One delegate per interceptor, used for both closing contexts at begin and starting them at
     * end.
     */
    private final PojoEntryPointInterceptor delegate = new PojoEntryPointInterceptor();
    /**
     * Fetched once when the interceptor is constructed, so the transaction monitor must already
     * exist at that point.
     */
    private final CorrelationLookup transactionCache = TransactionMonitorAgentService.getTransactionMonitor().getCorrelationLookup();


    /**
     * Always returns null, so no state reaches onMethodEnd; its only effect is closing a context
     * that is already closing.
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                       Object[] params, int interceptorRegistryId) {
        // Threads flagged as instrumented are skipped, in both callbacks, before any rule lookup.
        if (CustomActivityHelper.isInstrumentedThread()) {
            return null;
        }

        final InstrumentationRuleSet rules = CustomActivityHelper.findInterceptorAt(interceptorRegistryId);
        final boolean debugEnabled = log.isDebugEnabled();
        // The two trailing nulls stand for the exception and return value, which do not exist yet
        // at method begin.
        if (!CustomActivityHelper.checkActivityRules(rules.getActivityRules(), invokedObject,
                className, methodName, params, null, null)) {
            if (debugEnabled) {
                log.debug(strings[3]);
            }
            return null;
        }

        // a closing context in the current thread is completed through the delegate
        final TransactionContext4 cntxt = TransactionMonitorAgentService.getTransactionMonitor().getCurrentContext();
        // The delegate's end runs only if a context exists and reports it is closing; otherwise
        // nothing happens.
        if(cntxt != null && cntxt.isClosing()) {
            if (debugEnabled) {
                log.debug(strings[7] + cntxt);
            }
            // invoke the code to close out this context
            delegate.onMethodEndTracked(AbstractTransactionInterceptor.toByteObject((byte) 3), invokedObject, className, methodName, params,
                    null, null, interceptorRegistryId);
        }
        return null;
    }

    public void onMethodEndTracked(Object invokedObject, Object returnVal, String className, String methodName, Object[] params, Throwable exception, Object state, int interceptorRegistryId) {
        // Read once per call; when the flag is false, each successful correlation branch returns
        // straight after starting the delegate, and when true, execution continues past it.
        final int appendSequenceCount = AgentFlags.controlFlag ? 1 : 0;
        if (CustomActivityHelper.isInstrumentedThread()) {
            return;
        }
        final InstrumentationRuleSet rules = CustomActivityHelper.findInterceptorAt(interceptorRegistryId);
        final boolean debugEnabled = log.isDebugEnabled();
        if (!CustomActivityHelper.checkActivityRules(rules.getActivityRules(), invokedObject,
                className, methodName, params, null, null)) {
            if (debugEnabled) {
                log.debug(strings[3]);
            }
            return;
        }

        // collection is skipped if the current thread is already executing within a transaction
        final TransactionContext4 cntxt = TransactionMonitorAgentService.getTransactionMonitor().getCurrentContext();
        if (cntxt != null) {
            return;
        }

        // The rule set's configured call is run with the intercepted object, parameters, exception
        // and return value; a null result ends processing with nothing logged past the debug line.
        final Object response = CustomActivityHelper.invokeWithLogging(rules, invokedObject,
                className, methodName, params, exception, returnVal, log);
        if (debugEnabled) {
            log.debug(strings[5] + response);
        }
        if (null != response) {
            // this criteria must be met in order to process the response
            if (!isIgnored(response)) {
                // the correlation key is resolved from the naming rules of the matched rule set
                final String key = CustomActivityHelper.resolveCustomName(invokedObject,
                        className, methodName, params, rules.getNamingRules());
                if (debugEnabled) {
                    log.debug(strings[6] + key);
                }
                // A null id means no transaction is recorded under this key, and control drops to
                // the final debug log.
                final Long id = transactionCache.lookup(key);
                if (null != id) {
                    // handle the case where the propagated data is a string
                    if (ReflectionUtil.getClassName(response).equals(strings[4])) {
                        // The transaction id and the string response are combined into one header
                        // that the monitor applies.
                        final String ew = CustomActivityHelper.buildCorrelationHeader(id,
                            (String)response);
                        TransactionMonitorAgentService.getTransactionMonitor().applyCorrelationHeader(ew);
                        if (debugEnabled) {
                            log.debug(strings[1] + ew);
                        }

                        // only the begin of the delegate is triggered
                        delegate.onMethodBeginTracked(invokedObject, className, methodName, params, interceptorRegistryId);
                        if (appendSequenceCount == 0) {
                            return;
                        }
                    }

                    // appends the sequence count to the call chain
                    final CallChain cc = (CallChain) response;
                    // The chain receives the sequence counter for this id before it is made the
                    // monitor's active chain.
                    CustomActivityHelper.appendSequenceCounter(id, cc);
                    TransactionMonitorAgentService.getTransactionMonitor().setActiveCallChain(cc);
                    if (debugEnabled) {
                        log.debug(strings[1] + cc);
                    }
                    // only the begin of the delegate is triggered
                    delegate.onMethodBeginTracked(invokedObject, className, methodName, params, interceptorRegistryId);
                    if (appendSequenceCount == 0) {
                        return;
                    }
                }
                // Reached when the lookup found no id, or when the control flag let a correlation
                // branch continue.
                if (debugEnabled) {
                    log.debug(strings[2] + key + strings[0]);
                }
            }
        }
    }

    // based on object type, determine if the response should continue
    private boolean isIgnored(Object response) {
        // A true result from either check means the response is not processed further.
        if (response instanceof String) {
            return CustomActivityHelper.evaluateStringCheck((String)response, log);
        }
        // Every non-string response is cast to a call chain here.
        final CallChain cc = (CallChain)response;

        // any other response is checked as a call chain
        return CustomActivityHelper.evaluateCallChainCheck(cc, log);
    }

    /**
     * The id comes from the boot-time registry, which is how the engine maps calls back to this
     * interceptor.
     */
    public int getInterceptorId() {
        return FastInterceptorClassRegistryBoot.getActivityProcessingLoopInterceptorId();
    }

    /**
     * Decoded once at class load and returned unchanged by the getters.
     */
    private static final String name = decode(toChars(""));
    private static final String description = decode(toChars(""));

    private static final String[] strings = {
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
    };

    /**
     * The logger is static, so all instances share it.
     */
    private static final Logger log = Logger.getLogger(decode(toChars("")));

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }


    /**
     * Must stay true, because correlation is done entirely in onMethodEndTracked.
     */
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    /**
     * Parameters are needed at begin for rule checks and delegate calls.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    /**
     * The return value is passed on to the rule set's configured call at method end.
     */
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    // strings are stored XOR-encoded
    private static char[] toChars(String s) {
        // toCharArray returns a new array, so decode can change it without touching the literal.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x4d;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        // The key cycles through five values by index; for example index 7 gives 7 % 5 = 2, which
        // selects the third key.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 42;
                    break;
                case 1:
                    key = 32;
                    break;
                case 2:
                    key = 43;
                    break;
                case 3:
                    key = 76;
                    break;
                default:
                    key = 77;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the canonical instance for equal text.
        return new String(chars).intern();
    }
}
