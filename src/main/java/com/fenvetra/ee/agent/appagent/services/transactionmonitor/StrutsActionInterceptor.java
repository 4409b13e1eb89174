/*
 * Turns an intercepted Struts action proxy call into a transaction entry point. createEntryPoint
 * looks up two public no-argument methods on the runtime class of the intercepted object, caching
 * each Method per class, invokes both, and hands the two String results plus the object to the
 * context's InvocationTarget handler. propagateSnapshotState then registers the transaction name
 * with the snapshot service under the STRUTS_ACTION call type. The logger category, the method
 * names, the interceptor name and description and a log prefix all come from strings decoded once
 * at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionInterceptor;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.util.collections.ReferenceCache;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;

public class StrutsActionInterceptor
extends AbstractTransactionInterceptor {
    /**
     * Ordinal of the StrutsActionProxyInterceptor id, so it follows that enum's declaration order.
     */
    private static final int INTERCEPTOR_ID = Id.StrutsActionProxyInterceptor.ordinal();
    private static final Logger log = Logger.getLogger(decodeString(StrutsActionInterceptor.toCharArray2("")));
    private static final String ACTION_TYPE_KEY = decodeString(StrutsActionInterceptor.toCharArray2(""));
    /**
     * Keyed by runtime class because each action class needs its own Method object; holds the
     * method named by strings[3], while descriptionMethodCache holds the one named by strings[2].
     */
    private static ReferenceCache<Class, Method> nameMethodCache = new ReferenceCache(4);
    private static ReferenceCache<Class, Method> descriptionMethodCache = new ReferenceCache(4);
    /**
     * Slots as used below: 0 is returned by getName, 1 by getDescription, 2 and 3 are the
     * reflected method names, 4 prefixes the error log message.
     */
    private static final String[] strings = new String[]{StrutsActionInterceptor.decodeString(StrutsActionInterceptor.toCharArray2("")), StrutsActionInterceptor.decodeString(StrutsActionInterceptor.toCharArray2("")), StrutsActionInterceptor.decodeString(StrutsActionInterceptor.toCharArray2("")), StrutsActionInterceptor.decodeString(StrutsActionInterceptor.toCharArray2("")), StrutsActionInterceptor.decodeString(StrutsActionInterceptor.toCharArray2(""))};

    /**
     * Empties both caches; the next createEntryPoint call for each class runs getMethod again.
     */
    public static void clearCaches() {
        nameMethodCache.clear();
        descriptionMethodCache.clear();
    }

    @Override
    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    @Override
    protected TransactionContext4 createEntryPoint(TransactionContext2 context, Object thiz, String className, String methodName, Object[] params, int phase) {
        try {
            Object obj;
            // On a cache miss getMethod finds only public methods, inherited ones included, and
            // the result is stored for later calls with the same class.
            Method nameMethod = nameMethodCache.get(thiz.getClass());
            if (nameMethod == null) {
                nameMethod = thiz.getClass().getMethod(strings[3], new Class[0]);
                nameMethodCache.put(thiz.getClass(), nameMethod);
            }
            // obj is reused to hold the second Method and cast back to Method where it is stored
            // and invoked.
            if ((obj = descriptionMethodCache.get(thiz.getClass())) == null) {
                obj = thiz.getClass().getMethod(strings[2], new Class[0]);
                descriptionMethodCache.put(thiz.getClass(), (Method)obj);
            }
            // Both results are cast to String, so a method returning another type raises
            // ClassCastException, which the catch below handles; init's return value becomes the
            // entry point.
            return ((InvocationTarget)context.getHandler(InvocationTarget.class)).init((String)nameMethod.invoke(thiz, new Object[0]), (String)((Method)obj).invoke(thiz, new Object[0]), thiz);
        }
        catch (Exception e) {
            log.error(strings[4] + MethodExecutionEnvironment.toString(thiz, className, methodName, params), e);
            return null;
        }
    }

    @Override
    public TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.STRUTS_ACTION;
    }

    @Override
    protected void propagateSnapshotState(TransactionContext2 context, String transactionName, TransactionContext4 entryPointInfo) {
        // context and entryPointInfo are not used; only the transaction name, the call type and
        // ACTION_TYPE_KEY reach the snapshot service.
        TransactionMonitorAgentService.getTransactionMonitor().getSnapshotService().registerEntryPoint(transactionName, CallType.STRUTS_ACTION, ACTION_TYPE_KEY);
    }

    @Override
    public String getName() {
        return strings[0];
    }

    @Override
    public String getDescription() {
        return strings[1];
    }

    /**
     * Changes the text only when it is exactly one character long, XORing that character with 26;
     * input of any other length passes through unchanged before decodeString.
     */
    private static char[] toCharArray2(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            char[] arrc = cs;
            arrc[0] = (char)(arrc[0] ^ 26);
        }
        return cs;
    }

    /**
     * Same in-place positional XOR as the other decode helpers, with this class's five keys chosen
     * by index % 5; overwrites its argument and interns the result.
     */
    private static String decodeString(char[] cs) {
        char[] cArray = cs;
        int n = cs.length;
        int n2 = 0;
        while (n > n2) {
            char[] arrc;
            switch (n2 % 5) {
                case 0: {
                    arrc = cArray;
                    int n3 = n2;
                    arrc[n3] = (char)(arrc[n3] ^ 104);
                    break;
                }
                case 1: {
                    arrc = cArray;
                    int n4 = n2;
                    arrc[n4] = (char)(arrc[n4] ^ 116);
                    break;
                }
                case 2: {
                    arrc = cArray;
                    int n5 = n2;
                    arrc[n5] = (char)(arrc[n5] ^ 81);
                    break;
                }
                case 3: {
                    arrc = cArray;
                    int n6 = n2;
                    arrc[n6] = (char)(arrc[n6] ^ 38);
                    break;
                }
                default: {
                    arrc = cArray;
                    int n7 = n2;
                    arrc[n7] = (char)(arrc[n7] ^ 26);
                }
            }
            ++n2;
        }
        String string = new String(cArray);
        return string.intern();
    }
}
