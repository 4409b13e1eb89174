/*
 * Builds an exit call from an intercepted method's execution environment: the constructor wraps
 * the call's first parameter value in a ReflectiveNameResolver that feeds an ExitCallDetails, and
 * wraps the invoked object in a TargetFieldReader. getOperationName reflectively invokes a named
 * one-string method on that first parameter, reads a named field of the result, converts it with
 * ObjectStringConverter and caches the outcome. The payload, source and service getters read from
 * the details, and the service name falls back to the reader's target value. The static
 * initializer decodes all names and log text once per class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ReflectiveExitCall extends AbstractExitCall {
    /**
     * Reflection names and log text, each assigned once by the static initializer from decoded
     * character arrays.
     */
    public static final String fieldName;
    public static final String invokeArgument;
    /**
     * One-element argument array holding invokeArgument, reused on every reflective call in
     * getOperationName.
     */
    private static final Object[] invokeArgs;
    private static Logger logger;
    /**
     * Log message prefixes: index 0 for the debug line, index 1 for the warning on reflection
     * failure.
     */
    private static final String[] strings;
    private ExitCallDetails details;
    private TargetFieldReader resolver;
    public static final String invokeMethodName;
    
    public ReflectiveExitCall(final MethodExecutionEnvironment environment) {
        super(environment);
        final boolean i = AgentFlags.primaryFlag;
        // Index 0 of getParamValues must exist; an environment with no parameter values fails here
        // with an index error before any field is set.
        final ReflectiveNameResolver resolver = new ReflectiveNameResolver(environment.getParamValues()[0]);
        this.details = new ExitCallDetails(resolver);
        final TargetFieldReader reader = new TargetFieldReader(environment.getInvokedObject());
        this.resolver = reader;
        if (i) {
            ++AgentFlags.counter;
        }
    }
    
    /**
     * Null means not yet looked up. An empty string marks a lookup that found no value or failed,
     * so those cases are cached and not retried on later calls.
     */
    String cachedValue = null;
    @Override
    public String getOperationName() {
        // The value is looked up once and cached.
        if (this.cachedValue != null) {
            return this.cachedValue;
        }
        try {
            // Calls invokeMethodName on the first parameter with one String parameter type and
            // invokeArgument as its argument, then reads fieldName from whatever that call
            // returns.
            final Object wmObject = ReflectionUtil.invoke(environment.getParamValues()[0], invokeMethodName, ReflectionFlags.stringParam, invokeArgs);
            final Object value = ReflectionUtil.getValue(wmObject, fieldName);
            if (value == null) {
                this.cachedValue =  "";
            } else {
                this.cachedValue = ObjectStringConverter.toLocalName(value);
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[0] + this.cachedValue + "");
                    if (AgentFlags.primaryFlag) {
                        this.cachedValue = "";
                    }
                }
            }
        } catch (ReflectionException2 e) {
            // Skips the warning when the exception reports it was already logged, which keeps one
            // failure from producing duplicate log entries.
            if (!e.isAlreadyLogged()) {
                logger.warn(strings[1], e);
            }
            this.cachedValue = "";
        }
        return this.cachedValue;
    
    }
    
    @Override
    public String getPayload() {
        // Trims surrounding whitespace; a null code from the details passes through as null rather
        // than being turned into an empty string.
        String code = this.details.getCode();
        if (code != null) {
            code = code.trim();
        }
        return code;
    }
    
    @Override
    public String getSourceName() {
        // Precondition: the details must return a non-null path, because trim is called with no
        // guard.
        return this.details.getPath().trim();
    }
    
    @Override
    public String getServiceName() {
        final String category = this.details.getCategory();
        // A non-null category from the details always wins; only a null category falls back to the
        // target value read from the invoked object.
        return (category == null) ? this.resolver.getTargetValue() : category;
    }
    /**
     * Copies the string into a char array. Only a one-character input is changed here, its single
     * character XORed with a fixed key before decodeString applies its own key.
     */
    private static char[] prepareChars(final String s) {
        final char[] chars = s.toCharArray();
        if (chars.length == 1) {
            final int n = 0;
            chars[n] ^= '~';
        }
        return chars;
    }
    /**
     * XORs each character in place with a key picked by index modulo 5, so keys repeat every five
     * positions; for example, index 7 gives 7 % 5 = 2 and uses the third key. The input array is
     * overwritten. Interning lets equal decoded constants share one String instance.
     */
    private static String decodeString(final char[] array) {
        for (int i = 0, nArray = array.length; i < nArray; ++i) {
            final char[] buffer = array;
            final int n = i;
            final char c = array[i];
            int n2 = 0;
            switch (i % 5) {
                case 0: {
                    n2 = '0';
                    break;
                }
                case 1: {
                    n2 = '5';
                    break;
                }
                case 2: {
                    n2 = '\\';
                    break;
                }
                case 3: {
                    n2 = 'l';
                    break;
                }
                default: {
                    n2 = '~';
                    break;
                }
            }
            buffer[n] = (char)(c ^ n2);
        }
        return new String(array).intern();
    }
    
    static {
        strings = new String[] { decodeString(prepareChars("")),    decodeString(prepareChars("")) };
        fieldName = decodeString(prepareChars(""));
        invokeArgument = decodeString(prepareChars(""));
        invokeMethodName = decodeString(prepareChars(""));
        // invokeArgument is assigned on the line above, before this array captures it; swapping
        // the two lines would store null as the argument.
        invokeArgs = new Object[] { invokeArgument };
        logger = Logger.getLogger(decodeString(prepareChars("")));
    }
}
