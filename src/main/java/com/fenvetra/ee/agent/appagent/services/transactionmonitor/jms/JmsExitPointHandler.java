/*
 * Describes JMS exit calls to the MQ exit-call interceptor base class. It tags each exit call with
 * the JMS exit-point type and answers the snapshot, entry-resolution and tracking questions with
 * fixed values. For each recorded exit call, it fills the detail string from the invoked object.
 * The class-level strings, including the logger name, are built once in the static initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JmsExitPointHandler extends MqExitCallInterceptor {
    private static final String name;
    private static final String description;
    private static final String[] strings;
    private static Logger logger;

    @Override
    protected void startSnapshot(MethodExecutionEnvironment invocationCtx, TransactionContext4 transactionInfo) {
        // Throws on every call; the message joins the second built string with the invocation
        // context's string form.
        throw new UnsupportedOperationException(strings[1] + invocationCtx);
    }

    @Override
    protected void recordExitCall(MethodExecutionEnvironment invocationCtx, SnapshotExitCall snapshotExitCall) {

        // Without an invoked object there is nothing to look up connection details from, so the
        // exit call is left without a detail string.
        if (invocationCtx.getInvokedObject() == null) {
            return;
        }

        // The invoked object is handed to JmsVersionLookup, and its result becomes both the detail
        // string and the tail of the debug message.
        String connectInfo = JmsVersionLookup.resolveAgentName(invocationCtx.getInvokedObject());
        
        snapshotExitCall.setDetailString(connectInfo);
        // The guard keeps the string concatenation from running when debug output is off.
        if (logger.isDebugEnabled()){
            logger.debug(strings[0] + connectInfo);
        }
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.JMS;
    }

    @Override
    protected boolean isSnapshotEligible() {
        // A constant false, whatever the invocation context holds.
        return false;
    }

    @Override
    protected boolean shouldResolveEntry() {
        return true;
    }

    @Override
    protected boolean isTrackingEnabled() {
        return true;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    // XOR-decodes the obfuscated string constants.
    static {
        // Each of the four strings is built by XOR-ing every character with a key that cycles
        // through five values by index modulo 5, so index 0 uses 115 and index 6 uses 114; each
        // result is interned.
        String[] s = new String[2];
        char[] c1 = "".toCharArray();
        for (int i = 0; c1.length > i; i++) {
            c1[i] ^= switch (i % 5) {
                case 0: yield 115;
                case 1: yield 114;
                case 2: yield 51;
                case 3: yield 92;
                default: yield 101;
            };
        }
        name = new String(c1).intern();
        c1 = "".toCharArray();
        for (int i = 0; c1.length > i; i++) {
            c1[i] ^= switch (i % 5) {
                case 0: yield 115;
                case 1: yield 114;
                case 2: yield 51;
                case 3: yield 92;
                default: yield 101;
            };
        }
        description = new String(c1).intern();
        c1 = "".toCharArray();
        for (int i = 0; c1.length > i; i++) {
            c1[i] ^= switch (i % 5) {
                case 0: yield 115;
                case 1: yield 114;
                case 2: yield 51;
                case 3: yield 92;
                default: yield 101;
            };
        }
        s[0] = new String(c1).intern();
        c1 = "".toCharArray();
        for (int i = 0; c1.length > i; i++) {
            c1[i] ^= switch (i % 5) {
                case 0: yield 115;
                case 1: yield 114;
                case 2: yield 51;
                case 3: yield 92;
                default: yield 101;
            };
        }
        s[1] = new String(c1).intern();
        strings = s;
        // The logger comes last because its name is the first string built; s[0] and s[1] become
        // the debug and exception message prefixes.
        logger = Logger.getLogger(name);
    }
}
