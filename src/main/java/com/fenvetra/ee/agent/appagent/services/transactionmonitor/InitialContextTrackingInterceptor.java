/*
 * An interceptor that marks the current transaction context as inside an initial-context call for
 * as long as the intercepted method runs. onMethodBeginTracked gets the current
 * TransactionContext4 from the transaction monitor, sets its flag to true and returns the context
 * as the call state. onMethodEndTracked gets that state back and resets the flag to false. When no
 * context exists at begin, null is returned and the end hook does nothing. The should* overrides
 * ask for the end hook but for neither parameters nor the return value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

public class InitialContextTrackingInterceptor extends AbstractInterceptor
{
    /**
     * logger
     */
    static final Logger logger;
    private static final String interceptorDescription;
    private static final String interceptorName;
    private static final String[] strings;
    private static final int interceptorId;

    static
    {
        String[] obfStrings = new String[2];
        interceptorDescription = xorCharsToString(stringToXorChars(""));
        interceptorName = xorCharsToString(stringToXorChars(""));
        obfStrings[0] = xorCharsToString(stringToXorChars(""));
        obfStrings[1] = xorCharsToString(stringToXorChars(""));
        strings = obfStrings;
        // The id is the ordinal of an enum constant, so reordering FastInterceptorClassRegistry.Id
        // changes the value this interceptor reports.
        interceptorId = FastInterceptorClassRegistry.Id.InitialContextInterceptor.ordinal();

        logger = Logger.getLogger(xorCharsToString(stringToXorChars("")));
    }

    public InitialContextTrackingInterceptor()
    {
        super();
    }

    public int getInterceptorId()
    {
        return interceptorId;

    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin()
    {
        return false;
    }

    @Override
    public boolean shouldCallOnMethodEnd()
    {
        // Must stay true; without the end hook, the flag set at begin would never be cleared.
        return true;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd()
    {
        return false;
    }

    public Object onMethodBeginTracked(Object invokedObject,String txKey, String method,
                                       Object[] params, int superClassOffset)
    {

        // The context is returned as state so the end hook resets this exact context, even if the
        // current context has changed in the meantime.
        TransactionContext4 context = TransactionMonitorAgentService.getTransactionMonitor().getCurrentContext();
        if(context != null) {
            if(logger.isDebugEnabled()) {
                logger.debug(strings[1]+ MethodExecutionEnvironment.toString(invokedObject,txKey,method,params));
            }
            context.setInitialContextActive(true);
        }
        return context;
    }


    public void onMethodEndTracked(Object invokedObject, Object returnValue, String txKey, String method, Object[] params, Throwable thrown, Object state, int superClassOffset)
    {
        // A null state means there was no current context at begin, so there is no flag to clear.
        if(state==null ) {
            return;
        }
        TransactionContext4 context = (TransactionContext4) state;
        if(logger.isDebugEnabled()) {
            logger.debug(strings[0] + MethodExecutionEnvironment.toString(invokedObject,txKey,method,params,thrown,returnValue));
        }
        context.setInitialContextActive(false);
    }


    public String getName()
    {
        return interceptorName;
    }

    public String getDescription()
    {
        return interceptorDescription;
    }

    /**
     * XORs the character with 42 only when the input is exactly one character long; any other
     * input is returned as its plain char array.
     */
    private static char[] stringToXorChars(String s) {
        char[] charArray = s.toCharArray();
        if (charArray.length == 1) {
            charArray[0] = (char) (charArray[0] ^ 42);
        }
        return charArray;
    }

    // Decodes an obfuscated string constant with a rotating XOR key.
    private static String xorCharsToString(char[] charArray) {
        int i = 0;
        for (int length = charArray.length; length > i; i++) {
            char c = charArray[i];
            // The XOR key cycles every five positions: 81, 53, 25, 65, 42. The result is interned.
            switch (i % 5) {
                case 0:
                    c = (char) (c ^ 81);
                    break;
                case 1:
                    c = (char) (c ^ 53);
                    break;
                case 2:
                    c = (char) (c ^ 25);
                    break;
                case 3:
                    c = (char) (c ^ 65);
                    break;
                default:
                    c = (char) (c ^ 42);
                    break;
            }
            charArray[i] = c;
        }
        return new String(charArray).intern();

    }
}
