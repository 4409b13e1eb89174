/*
 * Handles every call to a custom exit point through one shared instance. onExitCall resolves an
 * identifier for the invoked object, stores it on the exit call context and then passes the call
 * to the inherited recordExitCall. generateIdentifyingProperties copies the exit call's display
 * name into a fresh map under strings[4], and generateDisplayName reads that same key back from
 * the properties it is given. Extra properties come from a single one-entry map built in the
 * constructor, while the runtime value array is always empty and the old-style cache key and
 * runtime value are always null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.util.Log4jAdapter;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.ConstantKeys;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Exit call interceptor for custom exit points.
 */
public class CustomExitPointInterceptor2 extends AbstractExitCallInterceptor {

    /**
     * Static fields initialise in declaration order, so this table and log must stay above
     * INSTANCE: the constructor reads strings[0] and log, which would still be null if INSTANCE
     * were created first.
     */
    private static final String strings[] = { xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")), xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")), xorCharsToString(stringToXorChars("")) };
    
    private static final Logger log = Logger.getLogger( xorCharsToString(stringToXorChars("")) );
    
    /** All exit calls for custom exit points use the same instance of this class. */
    private static final CustomExitPointInterceptor2 INSTANCE = new CustomExitPointInterceptor2();
    
    /** No runtime value keys are used for custom exit points */
    private static final String[] emptyKeys = new String[0];
    
    /** Exit properties holding the custom exit point type */
    private final Map<String, String> exitProperties = new HashMap<String, String>(1);
    
    private final Log4jAdapter helper;
    
    /**
     *  Singleton constructor 
     */
    private CustomExitPointInterceptor2() {
        // The same map object is returned by generateExtraProperties for every call, so its single
        // entry is fixed here once and must not change afterwards.
        exitProperties.put(strings[0], ConstantKeys.toKey(TransactionExitPointType.CUSTOM, TransactionExitPointType.CUSTOM));
        helper = new Log4jAdapter(log);
    }

    /**
     *  Access the singleton instance 
     */
    public static CustomExitPointInterceptor2 getInstance() {
        return INSTANCE;
    }

    @Override
    public String[] createRuntimeValueArray() {
        return emptyKeys;
    }

    @Override
    public String getOldFashionedCacheKey(ExitCall exitCall, Object invokingObject) {
        return null;
    }

    @Override
    protected String generateDisplayName(Object invokedObject, String methodName, String methodSignature,
            Object[] methodParameters, Throwable throwable, Object returnValue, ExitCall exitCall,
            Map<String, String> props, Map<String, String> errorDetails) {

        // Reads back the entry generateIdentifyingProperties stored under the same key, and yields
        // null when props lacks that key.
        return props.get(strings[4]);
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected Map<String, String> generateExtraProperties(Object invokingObject, String methodName, String methodSignature,
        Object[] methodParameters, Throwable throwable, Object returnValue, ExitCall exitCall) throws Exception {
        return exitProperties;
    }

    @Override
    public void onExitCall(Object invokedObject, String methodName, String methodSignature, Object[] methodParameters,
        Throwable throwable, Object returnValue, ExecutionContext executionContext, ExitCall exitCall) {
        try {
            // The identifier is resolved and set on the context before recording, so the recorded
            // call already carries it; a failure here, or an exit call that is not an
            // ExitCallContext, skips recording, because the catch below only logs a warning and
            // lets the instrumented code continue.
            String identifyingProperty = resolveIdentifier(invokedObject);
            ((ExitCallContext)exitCall).setIdentifyingProperty(identifyingProperty);
            super.recordExitCall(invokedObject, methodName, methodSignature, methodParameters, throwable, returnValue,
                                 exitCall, identifyingProperty);
        } catch (Exception ex) {
            log.warn(strings[3], ex);
        }
    }

    /**
     * Returns the identifier reported by the resolved class of the invoked object, or the default identifier.
     */
    private String resolveIdentifier(Object invokedObject) throws ReflectionException2, ClassNotFoundException {
        // start from the default identifier
        String defaultValue = strings[1];
        // Keeps strings[1] unless a class is found that the invoked object is an instance of, and
        // its no-argument method strings[2] returns a non-null value; a null class or a null
        // result both yield the default.
        Class clazz = ReflectiveNameResolver.findClass(invokedObject, log);
        if (null != clazz && clazz.isAssignableFrom(invokedObject.getClass())) {
            String name = (String)ReflectionUtil.invokeMethodOn(clazz, invokedObject, strings[2], ReflectionUtil.NO_PARAM_TYPES, ReflectionUtil.NO_ARGS);
            if (null != name) {
                defaultValue = name;
            }
        }
        return defaultValue;
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String methodName,
        String methodSignature, Object[] methodParameters, Throwable throwable, Object returnValue, ExitCall exitCall) 
        throws Exception {

        Map<String, String> props = new HashMap<String, String>(1);
        props.put(strings[4], exitCall.getDisplayName());
        return props;
    }

    @Override
    public String getRuntimeValue(ExitCallKey exitCallKey, ExitCall exitCall, Object invokedObject) {
        // custom exit points have no runtime value
        return null;
    }
    /*******************************
     *  Static helper methods
     *******************************/
	
	private static char[] stringToXorChars(String str)
	{
	    // Only a one-character string has its character XORed with 107 here; longer strings pass
	    // through untouched.
	    char[] res = str.toCharArray();

	    if ( res.length == 1 )
	    {
	        res[0] ^= (char) 107;
	    }

	    return res;
	}
	
	private static String xorCharsToString(char[] buf)
	{
	    char[] res = buf;
	    int[] t = new int[]{ 38,84,91,63,107 };
	    for (int i = 0; i < res.length; i++) 
	    {
	        // Each character is XORed with the key value at i % 5, so the sixth character reuses
	        // the first value; the array is changed in place and the result is interned, so equal
	        // texts share one instance.
	        res[i] =  (char)(res[i] ^ t[i%5]);
	    }
	    return new String(res).intern();
	}
}
