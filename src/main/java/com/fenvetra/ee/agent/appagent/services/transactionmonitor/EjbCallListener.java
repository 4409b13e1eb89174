/*
 * Registers each intercepted EJB call with the snapshot service. When the instrumentation engine
 * reports a matching call, handleEvent derives a call name from the class and method descriptors,
 * converts the class's slash-separated internal name into dotted form, and records it under
 * CallType.EJB with a fixed prefix. reportEvent does nothing, so handleEvent is the only method
 * with any effect.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitorImpl;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallKey;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.controller.api.constants.CallType;

public class EjbCallListener implements CallListener {
    /**
     * Prepended to every call name that handleEvent registers; it is computed once at class load
     * and interned.
     */
    private static final String prefix;

    // Decodes the obfuscated string constant
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 63;
                    break;
                case 1:
                    key = 3;
                    break;
                case 2:
                    key = 115;
                    break;
                case 3:
                    key = 77;
                    break;
                default:
                    key = 36;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        prefix = new String(chars).intern();
    }

    public void reportEvent(ClassEvent classInfo, CallKey callKey) {
    }

    public void handleEvent(ClassEvent classInfo, CallInfo callInfo, MethodDescriptor methodInfo, CallKey callkey) {
        String name = TransactionMonitorImpl.getCallName(classInfo, methodInfo);
        // replace('/', '.') turns an internal name such as a/b/Foo into a.b.Foo, so the class is
        // registered in dotted form. The registered call name is the prefix followed by the name
        // from getCallName.
        TransactionMonitorAgentService.getTransactionMonitor().getSnapshotService().registerCallType(classInfo.getClassName().replace('/', '.'), CallType.EJB, prefix + name);
    }
}
