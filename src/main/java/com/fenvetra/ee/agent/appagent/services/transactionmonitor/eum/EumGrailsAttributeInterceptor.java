/*
 * Runs at the start of an intercepted method and, when the current transaction's correlation
 * context is active, stores two attributes on a request object read from a field of the
 * intercepted instance. One attribute holds the context's header value and the other its rendered
 * string. Each attribute is written with a reflective call through setAttribute. Reflection
 * failures are caught here and logged unless suppressed, and are not rethrown. The three should*
 * methods all return false, so the empty end hook and the returned null carry no state between
 * calls.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.util.ControlFlags;
import com.fenvetra.ee.agent.util.ThreadInfo;
import com.fenvetra.ee.agent.util.reflect.ReflectionFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class EumGrailsAttributeInterceptor extends AbstractInterceptor {
    private static final Logger logger;
    
    /**
     * Returns null on every path. The flowMode snapshot decides how far the method runs: when it
     * is zero, the first branch taken ends the method, and otherwise execution falls through into
     * the later logging branches as well.
     */
    public Object onMethodBeginTracked(final Object instance, final String className, final String methodName, final Object[] params, final int frameId) {
        final int flowMode = ControlFlags.flowMode;
        try {
            // The context is fetched anew on each call from the TransactionMonitor singleton, so
            // nothing is cached on the interceptor.
            final CorrelationContext correlationContext = TransactionMonitor.getInstance().getCorrelationContext();
            if (correlationContext.isActive()) {
                // The field is read by reflection, so a missing field surfaces as a
                // ReflectionException handled by the catch below.
                final Object grailsWebRequest = ReflectionUtil.getFieldValue(instance, EumGrailsAttributeInterceptor.strings[4]);
                // The labeled block lets a successful attribute write skip the logging meant for a
                // null request field.
                checkRequest: {
                    if (grailsWebRequest != null) {
                        if (EumGrailsAttributeInterceptor.logger.isDebugEnabled()) {
                            EumGrailsAttributeInterceptor.logger.debug(EumGrailsAttributeInterceptor.strings[8] + className + "" + methodName);
                        }
                        // Both writes use the same request object, and the first must succeed for
                        // the second to run, since a ReflectionException jumps straight to the
                        // catch.
                        this.setAttribute(grailsWebRequest, EumGrailsAttributeInterceptor.strings[5], correlationContext.getHeaderValue());
                        this.setAttribute(grailsWebRequest, EumGrailsAttributeInterceptor.strings[11], correlationContext.appendTo((StringBuilder)null).toString());
                        if (flowMode == 0) {
                            break checkRequest;
                        }
                    }
                    // Reached when the request field is null, or after the writes when flowMode is
                    // nonzero.
                    if (EumGrailsAttributeInterceptor.logger.isTraceEnabled()) {
                        EumGrailsAttributeInterceptor.logger.trace(EumGrailsAttributeInterceptor.strings[3] + ThreadInfo.describe(Thread.currentThread()));
                        if (flowMode == 0) {
                            break checkRequest;
                        }
                    }
                    // This is written at info level but guarded by the debug check, so it appears
                    // only when debug is enabled.
                    if (EumGrailsAttributeInterceptor.logger.isDebugEnabled()) {
                        EumGrailsAttributeInterceptor.logger.info(EumGrailsAttributeInterceptor.strings[7]);
                    }
                }
                if (flowMode == 0) {
                    return null;
                }
            }
            // Reached when the correlation context is inactive, or by fall-through when flowMode
            // is nonzero.
            if (EumGrailsAttributeInterceptor.logger.isTraceEnabled()) {
                EumGrailsAttributeInterceptor.logger.trace(EumGrailsAttributeInterceptor.strings[9] + ThreadInfo.describe(Thread.currentThread()));
                if (flowMode == 0) {
                    return null;
                }
            }
            if (EumGrailsAttributeInterceptor.logger.isDebugEnabled()) {
                EumGrailsAttributeInterceptor.logger.info(EumGrailsAttributeInterceptor.strings[6]);
            }
        }
        catch (ReflectionException err) {
            // Suppressed exceptions are dropped silently; the others get one error line, and the
            // method then returns null in both cases.
            if (!err.isSuppressed()) {
                EumGrailsAttributeInterceptor.logger.error(EumGrailsAttributeInterceptor.strings[10]);
            }
        }
        return null;
    }
    
    /**
     * Looks up a method on the request by the name in strings[1], with the overload chosen by the
     * STRING_AND_OBJECT flag, and passes key and value. Exceptions propagate to the caller's
     * catch.
     */
    private Object setAttribute(final Object requestXObject, final String key, final Object value) throws ReflectionException {
        return ReflectionUtil.invokeMethod(requestXObject, EumGrailsAttributeInterceptor.strings[1], ReflectionFlags.STRING_AND_OBJECT, new Object[]{key, value});
    }
    
    public void onMethodEndTracked(final Object instance, final Object returnValue, final String className, final String methodName, final Object[] params, final Throwable exception, final Object context, final int frameId) {
    }
    
    public boolean shouldPassParamsToOnMethodBegin() {
        return false;
    }
    
    public boolean shouldCallOnMethodEnd() {
        return false;
    }
    
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return false;
    }
    
    /**
     * The id is the enum constant's ordinal, so reordering that enum changes the id this
     * interceptor reports.
     */
    public int getInterceptorId() {
        return FastInterceptorClassRegistry.Id.EUMGrailsAttributeBindInterceptor.ordinal();
    }
    
    public String getName() {
        return EumGrailsAttributeInterceptor.strings[2];
    }
    
    public String getDescription() {
        return EumGrailsAttributeInterceptor.strings[0];
    }
    
    private static final String[] strings;
    
    // Prepares an obfuscated string constant for decoding.
    private static char[] toChars(final String encoded) {
        // Only a one-character input gets the extra XOR with 0x28. That lone char is then XORed
        // again with 82 in decode, because its index is 0. Longer inputs are returned unchanged.
        final char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x28;
        }
        return chars;
    }
    
    // Decodes an obfuscated string constant with a repeating five-value XOR key.
    private static String decode(final char[] chars) {
        // The array is changed in place. For example, index 7 gives 7 % 5 = 2, so that char is
        // XORed with 20. The result is interned so that equal constants share one instance.
        for (int i = 0; i < chars.length; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 82;
                    break;
                case 1:
                    key = 19;
                    break;
                case 2:
                    key = 20;
                    break;
                case 3:
                    key = 9;
                    break;
                default:
                    key = 40;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    static {
        // The logger is created first, before the string table is built; decode keeps no state, so
        // this order does not change the results.
        logger = Logger.getLogger(decode(toChars("")));
        final String[] D = new String[12];
        D[0] = decode(toChars(""));
        D[1] = decode(toChars(""));
        D[2] = decode(toChars(""));
        D[3] = decode(toChars(""));
        D[4] = decode(toChars(""));
        D[5] = decode(toChars(""));
        D[6] = decode(toChars(""));
        D[7] = decode(toChars(""));
        D[8] = decode(toChars(""));
        D[9] = decode(toChars(""));
        D[10] = decode(toChars(""));
        D[11] = decode(toChars(""));
        strings = D;
    }
}
