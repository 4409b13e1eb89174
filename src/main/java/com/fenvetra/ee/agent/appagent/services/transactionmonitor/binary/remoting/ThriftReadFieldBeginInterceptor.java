/*
 * After the intercepted method returns, reads the id of the returned field object and, when it
 * equals ThriftMonitorBootstrap.NULL_SHORT, re-arms ThriftBinaryReaderCorrelationInterceptor
 * through its reset method. The id comes either from the IThriftProtocolTField interface or from a
 * reflective accessor call, chosen by the static flag useFieldIdAccessor. That flag is set at
 * class load from a property and is switched on for good once a cast to the interface fails.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.boot.intf.IThriftProtocolTField;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionAccessException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.PropertyUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ThriftReadFieldBeginInterceptor extends AbstractInterceptor
{
    private static final Logger log = Logger.getLogger(xorDecode(toScrambledChars("")));
    private static final String name = xorDecode(toScrambledChars(""));
    private static final String description = xorDecode(toScrambledChars(""));
    private static final int interceptorId = FastInterceptorClassRegistry.Id.ThriftReadFieldBeginInterceptor.ordinal();
    /**
     * Shared by every instance and thread. Once it is set to true in the catch below, no code here
     * sets it back to false.
     */
    private static boolean useFieldIdAccessor;
    
    public Object onMethodBeginTracked(final Object executionContext, final String className, final String methodName, final Object[] params, final int hookIndex)
    {
        return null;
    }
    
    public void onMethodEndTracked(final Object executionContext, final Object object, final String className, final String methodName, final Object[] params, final Throwable metricValue, final Object executionTrackingObject, final int hookPoint)
    {
        // A null return value is skipped, so nothing is reset and nothing is logged.
        if (object != null) {
            final Object obj = object;
            try {
                short id;
                try {
                    if (ThriftReadFieldBeginInterceptor.useFieldIdAccessor) {
                        id = (Short)ReflectionUtil.invokeAccessible(obj, ThriftReadFieldBeginInterceptor.strings[0], true);
                        if (AgentFlags.branchFlag != 0) {
                            id = ((IThriftProtocolTField)obj).getId();
                        }
                    }
                    else {
                        // Fast path through the interface. A field class that does not implement
                        // it throws ClassCastException, which the catch below handles.
                        id = ((IThriftProtocolTField)obj).getId();
                    }
                }
                catch (ClassCastException e) {
                    // The field object does not implement the interface; read the id reflectively from now on
                    id = (Short)ReflectionUtil.invokeAccessible(obj, ThriftReadFieldBeginInterceptor.strings[0], true);
                    // Later calls go straight to the reflective accessor instead of failing the
                    // cast again.
                    ThriftReadFieldBeginInterceptor.useFieldIdAccessor = true;
                }
                // The primitive id is boxed before equals, so the comparison is by value, not by
                // reference.
                if (ThriftMonitorBootstrap.NULL_SHORT.equals(id)) {
                    // Arms the reader interceptor's shared state, so its next onMethodEndTracked
                    // reports the value it reads as the correlation header.
                    ThriftBinaryReaderCorrelationInterceptor.reset();
                    if (ThriftReadFieldBeginInterceptor.log.isDebugEnabled()) {
                        ThriftReadFieldBeginInterceptor.log.debug(ThriftReadFieldBeginInterceptor.strings[1]);
                    }
                }
            }
            catch (ReflectionAccessException reflectionException) {
                // An ignorable reflection failure is dropped silently, which leaves the id unread
                // and the reader unarmed.
                if (!reflectionException.isIgnorable()) {
                    ThriftReadFieldBeginInterceptor.log.error(ThriftReadFieldBeginInterceptor.strings[2], (Throwable)reflectionException);
                }
            }
        }
    }
    
    public int getInterceptorId() {
        return ThriftReadFieldBeginInterceptor.interceptorId;
    }
    
    public String getName() {
        return ThriftReadFieldBeginInterceptor.name;
    }
    
    public String getDescription() {
        return ThriftReadFieldBeginInterceptor.description;
    }
    
    /**
     * Both overrides return true, so onMethodEndTracked runs and gets the return value in object.
     */
    public boolean shouldCallOnMethodEnd() {
        return true;
    }
    
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }
    
    private static char[] toScrambledChars(final String a) {
        final char[] buff = a.toCharArray();
        // A string of exactly one character gets an extra XOR before decoding; a longer or empty
        // string passes through unchanged.
        if (buff.length == 1) {
            final int n = 0;
            buff[n] ^= '2';
        }
        return buff;
    }
    
    // XOR-decodes an embedded string with a five-character key
    private static String xorDecode(final char[] a) {
        // The key character cycles by index mod 5. For example, index 7 gives 7 % 5 = 2 and uses
        // 'p'.
        for (int n = 0; n < a.length; n++) {
            a[n] ^= ((n % 5 == 0) ? '}' : ((n % 5 == 1) ? '\f' : ((n % 5 == 2) ? 'p' : ((n % 5 == 3) ? ';' : '2'))));
        }
        return new String(a).intern();
    }
    
    static {
        // Falls back to false when the property does not give a value.
        ThriftReadFieldBeginInterceptor.useFieldIdAccessor = StringUtils.toBoolean(PropertyUtil.getProperty(xorDecode(toScrambledChars(""))), false);
    }
    private static final String[] strings;
    static {
        (strings = new String[3])[0] = xorDecode(toScrambledChars(""));
        ThriftReadFieldBeginInterceptor.strings[1] = xorDecode(toScrambledChars(""));
        ThriftReadFieldBeginInterceptor.strings[2] = xorDecode(toScrambledChars(""));
    }
}
