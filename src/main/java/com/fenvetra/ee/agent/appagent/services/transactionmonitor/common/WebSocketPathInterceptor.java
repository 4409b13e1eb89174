/*
 * Intercepts a WebSocket open call to record the request path: before the method runs it reads a
 * URI from the first argument by reflection, then stores the path against the invoked object and
 * against a session object read from the same argument. Nothing is done after the method returns.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.URI;

public class WebSocketPathInterceptor extends AbstractInterceptor {
    /**
     * Identifies this interceptor by its position in the registry's Id enum.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.WebSocketOnOpenInterceptor.ordinal();
    private static final String name;
    private static final String description;

    private static final Logger log;

    static {
        // Name and description are decoded once, and the logger is named after the interceptor's
        // name.
        name = decodeXorString("".toCharArray());
        description = decodeXorString("".toCharArray());
        log = Logger.getLogger(name);
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Must return true because onMethodBeginTracked reads the call's arguments.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public Object onMethodBeginTracked(Object invokedObject,
                                       String invokedClassName, String invokedMethodName, Object[] paramValues,
                                       int mpId) {
        // Returns at once, recording nothing, while transaction monitoring is disabled.
        if (!TransactionMonitorConfig.isEnabled()) {
            return null;
        }

        try {
            // Requires at least two arguments, though only the first is read, as the request.
            if (paramValues != null && paramValues.length > 1) {
                Object request = paramValues[0];
                URI uri = (URI) ReflectionUtil.getValue(request, messages[4]);
                String path = uri.getPath();
                // A URI without a path records nothing, so the session path is not set either.
                if (path != null) {
                    TransactionPathRecorder.setPath(invokedObject, path);
                    if (log.isDebugEnabled()) {
                        log.debug(messages[1] + invokedObject + messages[3] + path);
                    }
                    Object session = ReflectionUtil.getValue(request, messages[0]);
                    TransactionPathRecorder.setSessionPath(session, path);
                }
            }
        } catch (ReflectionException2 e) {
            // Reflection failures marked as expected are ignored; others are logged as warnings,
            // and the intercepted call proceeds either way.
            if (!e.isExpected()) {
                log.warn(messages[2], e);
            }
        }

        // Null is returned in every case, so no state is carried to onMethodEndTracked.
        return null;
    }

    public void onMethodEndTracked(Object invokedObject, Object returnValue,
                                   String invokedClassName, String invokedMethodName, Object[] params,
                                   Throwable thrownException, Object state, int mpId) {
    }


    private static final String[] messages=new String[]{
      decodeXorString("".toCharArray()), decodeXorString("".toCharArray()), decodeXorString("".toCharArray()), decodeXorString("".toCharArray()), decodeXorString("".toCharArray())};

      /**
       * XORs each character in place with one of five keys chosen by its index modulo 5 and
       * interns the result.
       */
      private static String decodeXorString(char[] c) {
        for(int i = 0, len = c.length; i < len; i++) {
          switch(i % 5) { 
              case 1:
                  c[i] ^= 'h';
                  break;
              case 0:
                  c[i] ^= 'V';
                  break;
              case 2:  
                  c[i] ^= '_'; 
                  break;
              case 3: 
                  c[i] ^= '\002'; 
                  break;
              case 4: 
                  c[i] ^= '&'; 
                  break;
          }
        } 
        return new String(c).intern();

      }
}
