/*
 * Interceptor registered under the Struts2ResultInterceptor id. onMethodBeginTracked returns the
 * interceptor itself only when checkActive(true) is true and null otherwise. onMethodEndTracked
 * calls checkActive(false) only for a non-null begin result, so the two calls stay paired.
 * shouldCallOnMethodEnd always asks for the end callback, and the name and description come from
 * the two entries of strings.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;

public class Struts2ResultInterceptor extends AbstractInterceptor {


    public Object onMethodBeginTracked(Object invokedObject,
                                       String className, String methodName, Object[] methodArgs, int interceptorContext) {
        // Returning this, rather than null, tells onMethodEndTracked that begin took the active
        // path.
        if ( checkActive( true) )
            return this;
        return null;
    }

    private boolean checkActive( boolean borp) {

        return false;
    }

    public void onMethodEndTracked(Object beginInterceptorResult, Object invokedObject,
                                   String className, String methodName, Object[] args,
                                   Throwable exceptionThrownByMethod, Object returnVal, int interceptorContext) {
        // The end-side call happens only after a non-null begin result.
        if ( beginInterceptorResult != null ) checkActive(false);
    }




    public int getInterceptorId() {
        // The id is the enum ordinal, so it follows the order of FastInterceptorClassRegistry.Id.
        return FastInterceptorClassRegistry.Id.Struts2ResultInterceptor.ordinal();
    }

    private static final String[] strings;
    static
    {
         // Slot 0 is returned by getName and slot 1 by getDescription.
         strings = new String[2];
    
		strings[0] = decodeString( "".toCharArray() );
		strings[1] = decodeString( "".toCharArray() );
    }


    /**
     * XORs each char in place with a key chosen by index mod 5 (72, 12, 91, 44, 26), then interns
     * the result.
     */
    static private String decodeString(char[] a)
    {
        int rlen = a.length;
        int encryptedByte_i = 0;
        int end = rlen;
        while (end > encryptedByte_i)
        {
            char abyte = a[encryptedByte_i];
            char key = 0;
            switch (encryptedByte_i % 5) {
                case 0:
                    key = 72;
                    break;
                case 1:
                    key = 12;
                    break;
                case 2:
                    key = 91;
                    break;
                case 3:
                    key = 44;
                    break;
                case 4:
                    key = 26;
                    break;
            }

            a[encryptedByte_i] = (char)(abyte ^ key);
            end = (rlen = a.length);
            encryptedByte_i++;
        }
        String result = new String(a);
        return result.intern();
    }

    public String getName() {
        return strings[0];
    }

    public String getDescription() {
        return strings[1];
    }

    /**
     * Always true, so the end callback is requested for every tracked call.
     */
    public boolean shouldCallOnMethodEnd() {
        return true;
    }
}
