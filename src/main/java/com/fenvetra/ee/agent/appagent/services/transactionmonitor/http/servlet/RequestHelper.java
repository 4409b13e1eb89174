package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EUMContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

class RequestHelper {
	
	private static final String[] strings = {
        xorDecodeString(toCharArrayXor("")),
        xorDecodeString(toCharArrayXor("")),
        xorDecodeString(toCharArrayXor("")),
        xorDecodeString(toCharArrayXor("")),
        xorDecodeString(toCharArrayXor("")),
    };

    /**
     * @param  request HTTP request
     * @return <code>true</code> if the request should be skipped, <code>false</code> otherwise
     */
    static boolean shouldSkipRequest(HttpRequestData request) {
        return request.getHttpMethod().equals(strings[4]) || 
            ReflectionUtil.isInstanceOf(strings[2], request.getRequest()) ||
            ReflectionUtil.isInstanceOf(strings[3], request.getRequest());
    }

    /**
     * @param  request HTTP request
     * @param  logger log4j logger
     * @param  isDebugEnabled whether debug logging is enabled
     * @return the resolved name of the request URI
     */
    static String logAndSanitizeUri(HttpRequestData request, Logger logger, boolean isDebugEnabled) {
        if (isDebugEnabled) {
            logger.debug(strings[1] + request.getRequestUri() + 
                strings[0] + EUMContext.resolveName(request.getRequestUri()));
        }
        return EUMContext.resolveName(request.getRequestUri());    
    }    
    
    /* decoding of the obfuscated string constants */
	private static char[] toCharArrayXor(String str)
	{
		char[] cc = str.toCharArray();
		return cc;
	}
	
	private static String xorDecodeString(char[] catmp)
	{
		char[] cc = catmp;
		for(int i=0; i<cc.length; i++)
			cc[i] = (char)(cc[i]^(i%5==0?69:(i%5==1?105:(i%5==2?85:(i%5==3?67:5)))));
		String ss = new String(cc) ;
		return ss.intern();
	}
    
}
