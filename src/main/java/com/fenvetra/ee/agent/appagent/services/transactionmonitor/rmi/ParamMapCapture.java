/*
 * Tags an RMI exit call whose first argument holds both the target Method and a mutable Map.
 * resolveTarget names the call from that Method, and createEndpoint keys the endpoint from a field
 * of the invoked object. startSnapshot writes a correlation header into the Map so that the header
 * travels with the call. All three reach their objects only through reflection, using names from
 * the static string table, so they rely on the static initializer having filled it first.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHelper;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;
import java.util.Map;

public class ParamMapCapture extends RmiExitCallInterceptor
{
    private static Logger logger;
    
    private static final String name;
    private static final String description;
    /**
     * Ten entries, filled once by the static initializer and read by index: reflected field names,
     * the Map key, a fallback label and log texts.
     */
    private static final String[] strings;
    
    @Override
    protected void startSnapshot(final MethodExecutionEnvironment env, final TransactionContext4 context) {
        // This read sits outside the try, so a call with no arguments throws here instead of being
        // logged below.
        final Object[] paramValues = env.getParamValues();
        final Object paramMap = paramValues[0];
        try {
            // A field that isn't a Map fails the raw cast with ClassCastException, which the broad
            // catch below logs.
            final Map callingMap = (Map)ReflectionUtil.getFieldValue(paramMap, ParamMapCapture.strings[8]);
            // A null context still gets the disabled header, so a header is written whenever the
            // Map is reached.
            final String correlationHeader = (context != null) ? CorrelationHelper.buildCorrelationHeader(context, context.getExitCall()) : CorrelationHelper.getDisabledHeader();
            callingMap.put(ParamMapCapture.strings[7], correlationHeader);
            if (ParamMapCapture.logger.isDebugEnabled()) {
                ParamMapCapture.logger.debug(ParamMapCapture.strings[9] + correlationHeader + "");
            }
        }
        catch (Exception e) {
            // Catching Exception keeps any reflection, cast or null failure out of the intercepted
            // call; the log line includes env.
            ParamMapCapture.logger.error(ParamMapCapture.strings[6] + env, (Throwable)e);
        }
    }
    
    @Override
    protected String resolveTarget(final MethodExecutionEnvironment env) {
        try {
            final Object paramMap = env.getParamValues()[0];
            final Object methodObject = ReflectionUtil.getFieldValue(paramMap, ParamMapCapture.strings[4]);
            // Only ReflectionException2 is caught below, so a field value that isn't a Method
            // escapes as ClassCastException.
            final Method method = (Method)methodObject;
            final String className = method.getDeclaringClass().getSimpleName();
            return className + "" + method.getName();
        }
        catch (ReflectionException2 e) {
            if (!e.isSuppressed()) {
                ParamMapCapture.logger.error(ParamMapCapture.strings[5], (Throwable)e);
            }
            return ParamMapCapture.strings[3];
        }
    }
    
    @Override
    protected RmiServiceKey createEndpoint(final MethodExecutionEnvironment env) {
        final Object theInterceptedObject = env.getInvokedObject();
        try {
            final Object theDestinationString = ReflectionUtil.getFieldValue(theInterceptedObject, ParamMapCapture.strings[2]);
            // String.valueOf turns a null field into the text "null" rather than failing.
            final String destination = String.valueOf(theDestinationString);
            return new RmiServiceKey(destination, null, ParamMapCapture.strings[0]);
        }
        catch (ReflectionException2 e) {
            if (!e.isSuppressed()) {
                ParamMapCapture.logger.error(ParamMapCapture.strings[1], (Throwable)e);
            }
            return null;
        }
    }
    
    @Override
    protected boolean isSnapshotEligible() {
        return true;
    }
    
    @Override
    public String getName() {
        return ParamMapCapture.name;
    }
    
    public String getDescription() {
        return ParamMapCapture.description;
    }
    
    static {
        final String[] table = new String[10];
        name = decodeString(decodeChars(""));
        description = decodeString(decodeChars(""));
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
        strings = table;
        // The logger is set last; instance methods only run after class initialization, so by then
        // both the table and the logger are set.
        ParamMapCapture.logger = Logger.getLogger(decodeString(decodeChars("")));
    }
    
    /**
     * Only a one-char input changes here: its char is XORed with ',' and then with 'U' in
     * decodeString. Any other length passes through unchanged.
     */
    private static char[] decodeChars(final String str) {
        final char[] chars = str.toCharArray();
        if (chars.length == 1) {
            final char[] array = chars;
            final int n = 0;
            array[n] ^= ',';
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
            // The key char is chosen by i % 5, so indices 0, 5 and 10 share 'U', and index 4 uses
            // ',', the same char that decodeChars applies.
            array[n] ^= (char)((i % 5 == 0) ? 'U' : ((i % 5 == 1) ? '\u0010' : ((i % 5 == 2) ? '1' : ((i % 5 == 3) ? '\t' : '\u002c'))));
            ++i;
            len = decoded.length;
        }
        // The array is changed in place, and interning makes equal results share one String
        // instance.
        return new String(decoded).intern();
    }
}
