/*
 * Entry-point interceptor for Spring Integration message handling that decides, at method begin,
 * whether to run the POJO entry-point logic inherited from AbstractPojoEntryPoint. It pulls a name
 * from the call's arguments with ReflectiveNameResolver. With a name and no active transaction, it
 * runs the base begin logic and wraps the result with whether the monitor matches that name as an
 * entry point. With no name, it runs the base logic only when detection is enabled and no
 * transaction is active. The monitor is shared with a PojoEntryPointMonitor that serves as the
 * entry-point spec.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.AbstractPojoEntryPoint;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SpringIntegrationEntryInterceptor
        extends AbstractPojoEntryPoint {
    private static final Logger LOGGER;
    /**
     * Built around the same monitor in the constructor and handed to the base class through
     * getEntryPointSpec.
     */
    private final EntryPointSpec stateHandler;
    private static final String NAME;
    private static final String DESCRIPTION;
    /**
     * Ordinal of this interceptor's entry in FastInterceptorClassRegistry.Id, fixed when the class
     * loads.
     */
    private static final int interceptorId;
    private final TransactionMonitor monitor;
    private static final String[] decodedStrings;

    static {
        // All constants are set here before any instance exists; decodeString interns each result,
        // so equal constants share one String instance.
        String[] arrstring = new String[2];
        DESCRIPTION = SpringIntegrationEntryInterceptor.decodeString(SpringIntegrationEntryInterceptor.toCharArray2(""));
        NAME = SpringIntegrationEntryInterceptor.decodeString(SpringIntegrationEntryInterceptor.toCharArray2(""));
        arrstring[0] = SpringIntegrationEntryInterceptor.decodeString(SpringIntegrationEntryInterceptor.toCharArray2(""));
        arrstring[1] = SpringIntegrationEntryInterceptor.decodeString(SpringIntegrationEntryInterceptor.toCharArray2(""));
        decodedStrings = arrstring;
        LOGGER = Logger.getLogger(SpringIntegrationEntryInterceptor.decodeString(SpringIntegrationEntryInterceptor.toCharArray2("")));
        interceptorId = FastInterceptorClassRegistry.Id.SpringIntegrationMessageHandlerEntryInterceptor.ordinal();
    }

    /**
     * Uses the agent-wide monitor from TransactionMonitorAgentService; the other constructor takes
     * a monitor directly.
     */
    public SpringIntegrationEntryInterceptor() {
        this(TransactionMonitorAgentService.getTransactionMonitor());
    }

    public SpringIntegrationEntryInterceptor(TransactionMonitor monitor) {
        this.stateHandler = new PojoEntryPointMonitor(monitor);
        this.monitor = monitor;
    }

    /**
     * Any Throwable is logged and turned into null, so a failure here does not propagate into the
     * instrumented method. With a name and an active transaction, control reaches the final return
     * null, so nested calls start nothing. Example: a name with no active transaction returns the
     * base result wrapped with matched true or false.
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int index) {
        try {
            // A null name selects the fallback branch below rather than ending the call.
            String name = ReflectiveNameResolver.nameFromArgs(params);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(decodedStrings[1] + name);
            }
            if (null != name) {
                if (this.monitor.getActiveTransaction() == null) {
                    boolean matched = this.monitor.matchesEntryPoint(name);
                    // super.onMethodBeginTracked runs before the wrapping, so the base entry logic
                    // starts even when matched is false; the flag travels alongside its result.
                    return com.fenvetra.ee.agent.util.MethodResults.wrap(super.onMethodBeginTracked(invokedObject, className, methodName, params, index), matched);
                }
            } else {
                // The detection switch is checked first, so when it is off the active transaction
                // is never queried.
                if (!this.monitor.isSpringIntegrationEntryPointDetectionEnabled()) return null;
                if (this.monitor.getActiveTransaction() != null) return null;
                return super.onMethodBeginTracked(invokedObject, className, methodName, params, index);
            }
        }
        catch (Throwable t) {
            LOGGER.error(decodedStrings[0], t);
            return null;
        }
        return null;
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    protected EntryPointSpec getEntryPointSpec() {
        return this.stateHandler;
    }

    @Override
    protected boolean isBackendDisabled() {
        return this.monitor.isSpringIntegrationEntryPointDetectionEnabled();
    }

    @Override
    public int getPriority() {
        // Derived from the inherited value rather than fixed, so it stays one above whatever
        // AbstractPojoEntryPoint reports.
        return super.getPriority() + 1;
    }

    // Undoes the extra masking applied to single-character constants.
    private static char[] toCharArray2(String value) {
        // toCharArray returns a new array, so decodeString can overwrite it in place without
        // touching the original string.
        char[] arrc = value.toCharArray();
        // Values of any other length pass through unchanged.
        if (arrc.length == 1) {
            char first = arrc[0];
            first = (char)(first ^ 101);
            arrc[0] = first;
        }
        return arrc;
    }

    // Reverses the position-dependent XOR applied to the string constants.
    private static String decodeString(char[] chars) {
        // The key cycles every five positions through i % 5; chars is overwritten in place and the
        // result is interned.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: {
                    key = 89;
                    break;
                }
                case 1: {
                    key = 61;
                    break;
                }
                case 2: {
                    key = 56;
                    break;
                }
                case 3: {
                    key = 7;
                    break;
                }
                default: {
                    key = 101;
                }
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
