/*
 * Handles an RMI exit call whose second argument leads, through two reflected fields, to the
 * Method being called. onMethodBegin checks that this chain exists before handing off to the base
 * interceptor. It also records each class that lacks the second field in a shared identity-keyed
 * cache, so later calls on that class skip interception. createEndpoint reads the destination from
 * the invoked object and the port from a field on the object's direct superclass. Two static flags
 * stop each of these lookups, for all instances, after its first failure.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap.Option;
import com.fenvetra.ee.util.collections.ReferenceCache;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;
import java.util.Map;

public class SuperclassCapture extends RmiExitCallInterceptor
{
    static Logger logger;
    /**
     * Set once the superclass port lookup fails; after that, every endpoint carries an empty port.
     */
    private static boolean superclassUnavailable;
    private static final String description;
    private static final String name;
    /**
     * Set once the destination lookup fails; from then on, createEndpoint returns null for every
     * instance.
     */
    private static boolean disabled;
    /**
     * Classes known to lack the second field; values are only markers, and keys compare by
     * identity, so same-named classes from different loaders are separate entries.
     */
    private static final Map<Class, Object> nonInstrumentedClasses;
    private static final String[] strings;
    
    @Override
    public void onMethodBegin(final MethodExecutionEnvironment env) {
        // The second argument carries the chain; this read sits before the try, so a call with
        // fewer than two arguments throws here.
        final Object paramTarget = env.getParamValues()[1];
        Object paramInvokedTarget = null;
        try {
            paramInvokedTarget = ReflectionUtil.getFieldValue(paramTarget, SuperclassCapture.strings[0]);
            // Cached classes are skipped, so the failing probe and its warning happen once per
            // class.
            if (!SuperclassCapture.nonInstrumentedClasses.containsKey(paramInvokedTarget.getClass())) {
                // Probes the field; classes lacking it are remembered and skipped
                ReflectionUtil.getFieldValue(paramInvokedTarget, SuperclassCapture.strings[2]);
                // Reached only when both fields resolved.
                super.onMethodBegin(env);
            }
        }
        catch (ReflectionException2 ex) {
            // paramInvokedTarget is non-null only if the first lookup succeeded, so this branch
            // means the second field was missing, and that class gets cached.
            if (paramInvokedTarget != null) {
                if (!ex.isSuppressed()) {
                    SuperclassCapture.logger.warn(SuperclassCapture.strings[10] + paramInvokedTarget.getClass().getName() + SuperclassCapture.strings[9]);
                }
                SuperclassCapture.nonInstrumentedClasses.put(paramInvokedTarget.getClass(), SuperclassCapture.name);
                if (AgentFlags.branchFlag == 0) {
                    return;
                }
            }
            // Reached when the first field itself could not be read, in which case nothing is
            // cached, and also after caching when AgentFlags.branchFlag is nonzero.
            SuperclassCapture.logger.error(SuperclassCapture.strings[11] + ex);
        }
    }
    
    @Override
    protected boolean isSnapshotEligible() {
        return false;
    }
    
    @Override
    protected void startSnapshot(final MethodExecutionEnvironment env, final TransactionContext4 context) {
        throw new UnsupportedOperationException(SuperclassCapture.strings[8]);
    }
    
    @Override
    protected String resolveTarget(final MethodExecutionEnvironment env) {
        try {
            final Object paramMap = env.getParamValues()[1];
            // Walks the same two fields as onMethodBegin to reach the Method.
            final Object methodObject = ReflectionUtil.getFieldValue(paramMap, SuperclassCapture.strings[0]);
            final Object lastInvokedMethod = ReflectionUtil.getFieldValue(methodObject, SuperclassCapture.strings[2]);
            final Method method = (Method)lastInvokedMethod;
            final String className = method.getDeclaringClass().getSimpleName();
            return className + "" + method.getName();
        }
        catch (ReflectionException2 e) {
            if (!e.isSuppressed()) {
                SuperclassCapture.logger.error(SuperclassCapture.strings[3], (Throwable)e);
            }
            // Fallback label used whenever the chain breaks.
            return SuperclassCapture.strings[1];
        }
    }
    
    @Override
    protected RmiServiceKey createEndpoint(final MethodExecutionEnvironment env) {
        if (SuperclassCapture.disabled) {
            return null;
        }
        final Object theInterceptedObject = env.getInvokedObject();
        // The port stays empty when the superclass lookup is skipped or fails. Example: on the
        // first failed lookup the key gets "" and the flag is set, and later calls never retry.
        String port = "";
        String destination;
        try {
            destination = (String)ReflectionUtil.getFieldValue(theInterceptedObject, SuperclassCapture.strings[7]);
        }
        catch (ReflectionException2 e) {
            if (!e.isSuppressed()) {
                SuperclassCapture.logger.warn(SuperclassCapture.strings[4], (Throwable)e);
            }
            SuperclassCapture.disabled = true;
            return null;
        }
        if (!SuperclassCapture.superclassUnavailable) {
            try {
                // Looks in the direct parent of the runtime class, not in the class itself.
                final Class superclass = theInterceptedObject.getClass().getSuperclass();
                final Object theDestinationString = ReflectionUtil.getValueInClass(superclass, theInterceptedObject, SuperclassCapture.strings[6]);
                // String.valueOf gives "1099" for an Integer 1099 and "null" for a null value.
                port = String.valueOf(theDestinationString);
            }
            catch (ReflectionException2 e) {
                if (!e.isSuppressed()) {
                    SuperclassCapture.logger.warn(SuperclassCapture.strings[4], (Throwable)e);
                }
                SuperclassCapture.superclassUnavailable = true;
            }
        }
        return new RmiServiceKey(destination, port, SuperclassCapture.strings[5]);
    }
    
    @Override
    public String getName() {
        return SuperclassCapture.name;
    }
    
    public String getDescription() {
        return SuperclassCapture.description;
    }
    
    static {
        final String[] table = new String[12];
        description = decodeString(decodeChars(""));
        name = decodeString(decodeChars(""));
        table[0] = decodeString(decodeChars(""));
        table[1] = decodeString(decodeChars(""));
        table[2] = decodeString(decodeChars(""));
        table[3] = decodeString(decodeChars(""));
        table[4] = decodeString(decodeChars(""));
        table[5] = decodeString(decodeChars(""));
        table[6] = decodeString(decodeChars(""));
        table[7] = decodeString(decodeChars(""));
        table[8] = decodeString(decodeChars(""));
        table[9] = decodeString(decodeChars(""));
        table[10] = decodeString(decodeChars(""));
        table[11] = decodeString(decodeChars(""));
        strings = table;
        SuperclassCapture.logger = Logger.getLogger(decodeString(decodeChars("")));
        // The cache is created last; onMethodBegin needs it, and class initialization finishes
        // before any call.
        nonInstrumentedClasses = new ReferenceCache(Option.IDENTITY_COMPARISONS);
    }
    
    private static char[] decodeChars(final String str) {
        final char[] chars = str.toCharArray();
        if (chars.length == 1) {
            final char[] array = chars;
            final int n = 0;
            // Only a one-char input is altered here, by the same '\f' that decodeString applies at
            // index 4.
            array[n] ^= '\f';
        }
        return chars;
    }
    
    // Decodes an encoded string constant with a repeating five-char XOR key
    private static String decodeString(final char[] decoded) {
        int len = decoded.length;
        int i = 0;
        while (i < len) {
            final char[] array = decoded;
            final int n = i;
            // The key char cycles with i % 5, from '\n' at index 0 to '\f' at index 4, and
            // restarts at index 5.
            array[n] ^= (char)((i % 5 == 0) ? '\n' : ((i % 5 == 1) ? '[' : ((i % 5 == 2) ? 'J' : ((i % 5 == 3) ? '\u001e' : '\f'))));
            ++i;
            len = decoded.length;
        }
        return new String(decoded).intern();
    }
}
