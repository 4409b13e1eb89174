/*
 * Marks the outermost of a set of nested intercepted calls as the entry point and clears the mark
 * when that same call ends. The start callback sets the monitor's entry-state flag only if it is
 * clear, and then returns a non-null token. The end callback gets that token back and clears the
 * flag only when the token is present. Inner calls that found the flag already set therefore leave
 * it alone.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;

/**
 * Prevents nesting of transactions.
 */
public class TransactionGuardInterceptor extends AbstractInterceptor {
    private static final String name;
    private static final String description;
    private static final int interceptorId;

    @Override
    public Object onMethodBeginTracked(Object o, String s, String s1, Object[] objects, int i) {
        // An inner call returns null here, so its end callback does not reset the flag that the
        // outer call set.
        if (!TransactionMonitorAgentService.getTransactionMonitor().getEntryState().isEntryPoint()) {
            TransactionMonitorAgentService.getTransactionMonitor().getEntryState().setEntryPoint(true);
            return Boolean.TRUE;
        } else {
            return null;
        }
    }

    @Override
    public void onMethodEndTracked(Object object, Object o1, String s, String s1, Object[] objects, Throwable throwable, Object o2, int i) {
        // o2 is the value that onMethodBeginTracked returned for this same call.
        if (o2 != null) {
            TransactionMonitorAgentService.getTransactionMonitor().getEntryState().setEntryPoint(false);
        }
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

    // XOR-decodes an embedded string constant.
    private static String decode(String str) {
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 79 : (i % 5 == 1 ? 61 : (i % 5 == 2 ? 53 : (i % 5 == 3 ? 16 : 97)))));
        }
        return new String(chars).intern();
    }

    static {
        name = decode("");
        description = decode("");
        interceptorId = FastInterceptorClassRegistry.Id.JBossWSEntryInterceptor.ordinal();
    }
}
