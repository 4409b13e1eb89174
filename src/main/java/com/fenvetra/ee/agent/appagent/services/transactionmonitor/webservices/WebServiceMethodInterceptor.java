/*
 * A web service exit call whose only added behaviour is a fallback name. The constructor passes
 * the execution environment and call context straight to WebServiceExitCall, and getFallbackName
 * returns a constant that is decoded once when the class initialises.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

public class WebServiceMethodInterceptor extends WebServiceExitCall
{
    private static final String interceptorName2;

    public WebServiceMethodInterceptor(MethodExecutionEnvironment env, CallContext callContext)
    {
        super(env, callContext);
    }

    /**
     * Returns the same interned string on every call, because it is fixed in the static
     * initialiser and never reassigned.
     */
    @Override
    protected String getFallbackName()
    {
        return interceptorName2;
    }

    // Decodes an XOR-masked constant with a five-value repeating key.
    private static String xorDecode(char[] chars)
    {
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 94;
                    break;
                case 1:
                    key = 125;
                    break;
                case 2:
                    key = 76;
                    break;
                case 3:
                    key = 25;
                    break;
                default:
                    key = 97;
                    break;
            }
            // Each char is masked on its own with the key for its position, and the array passed
            // in is changed in place.
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    
    static {
        // Runs once at class load, so interceptorName2 is set before any instance can ask for it.
        final char[] chars = "".toCharArray();
        interceptorName2 = xorDecode(chars);
    }
}
