/*
 * Static helpers that copy request data into a map supplied by the caller and change that map in
 * place. They copy headers (keys carry a fixed prefix), request parameters or a reflected
 * parameter map, session attributes when the kernel enables them, and class-name-to-method-name
 * pairs taken from getCookies. A put for a key that is already present overwrites the earlier
 * value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.TransactionRequestReflector;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RequestParameterCollector {

    /**
     * Header names are first copied into a set, so duplicate names are read only once.
     */
    public static void collectAllParameters(Map<String, String> parameters, HttpRequestData httpRequestDetails, Logger logger) {
        Set<String> params = new HashSet<String>(httpRequestDetails.getHeaderNames());
        collectValuesForNames(params, parameters, httpRequestDetails, logger);
    }

    /**
     * httpRequestDetails takes precedence. reflected is used only when it is null and non-empty.
     * collectExtraParameters runs in either case.
     */
    public static void collectRequestParameters(Map<String, String> parameters, final Map<String, String[]> reflected, HttpRequestData httpRequestDetails, Logger logger) {

        if (logger.isDebugEnabled()) {
            logger.debug(encodedStrings[7]);
        }
        if (httpRequestDetails != null) {
            for (String name : httpRequestDetails.getParameterNames()) {
                String[] stringValues = httpRequestDetails.getParameterValues(name);
                if ( logger.isDebugEnabled() )
                {
                    logger.debug(encodedStrings[4]+name+ encodedStrings[6] + stringValues);
                }
                // Several values for one name are joined into a single string.
                String stringValue = StringUtils.join(stringValues);
                parameters.put(name, stringValue);
            }
        }
        else if (reflected != null && reflected.size() > 0) {
            for (Object key : reflected.keySet()) {
                // Each key is converted with String.valueOf, and that string is used for the value
                // lookup.
                String s = String.valueOf(key);
                String[] stringValues = reflected.get(s);
                parameters.put(s, CollectionUtil.arrayToString(stringValues));
            }
        }

        collectExtraParameters(httpRequestDetails, parameters);
    }

    /**
     * Does nothing when the request is null or session attribute collection is disabled. A null
     * attribute map is ignored.
     */
    public static void collectExtraParameters(final HttpRequestData httpRequestDetails,
                                              final Map<String, String> parameters)
    {
        final AgentKernel agentKernel = AgentKernel.getInstance();
        if (httpRequestDetails != null && agentKernel.isSessionAttributeCollectionEnabled())
        {

            final TransactionRequestReflector invoker = TransactionRequestReflector.getInstance();

            final Map<String, String> attributesFromRequestSession = invoker.getSessionAttributes(httpRequestDetails.getRequest());

            if (attributesFromRequestSession != null)
            {
                CollectionUtil.putAll(parameters, attributesFromRequestSession);
            }
        }


    }

    /**
     * Each entry from getCookies whose class name is in names is stored as class name to method
     * name. When class names repeat, the later entry wins. httpRequestDetails must not be null.
     */
    public static void collectNamedParameters(Map<String, String> parameters, Set<String> names, HttpRequestData httpRequestDetails, Logger logger) {
        if (logger.isDebugEnabled()) {
            logger.debug(encodedStrings[5] + names);
        }

        for (RequestDetails details : httpRequestDetails.getCookies()) {
            String className = details.getClassName();
            if (names.contains(className)) {
                if (logger.isDebugEnabled()) {
                    logger.debug(encodedStrings[4] + className + encodedStrings[0] + details.getMethodName() + "");
                }
                parameters.put(className, details.getMethodName());
            }
        }
    }

    /**
     * Every entry's class name is collected first, so every entry matches. For example, entries
     * (A, x) and (A, y) leave A mapped to y.
     */
    public static void collectParameters(Map<String, String> parameters, HttpRequestData httpRequestDetails, Logger logger) {

        Set<String> names = new HashSet<String>();
        for (RequestDetails details : httpRequestDetails.getCookies()) {
            names.add(details.getClassName());
        }
        collectNamedParameters(parameters, names, httpRequestDetails, logger);
    }

    public static void collectValuesForNames(Set<String> names, Map<String, String> parameters, HttpRequestData httpRequestDetails, Logger logger) {
        if (logger.isDebugEnabled()) {
            logger.debug(encodedStrings[2] + names);
        }

        for (String name : names) {

            String value = httpRequestDetails.getHeader(name);

            if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[1] + name + encodedStrings[0] + value + "");
            }
            // The key is the prefix at index 3 followed by the header name, and the value is
            // whatever getHeader returned.
            parameters.put(encodedStrings[3] + name, value);
        }
    }

    /**
     * XORs each character in place with a key chosen by index modulo 5 and interns the result.
     */
    private static String getEncodedString(char [] chars) {
        final int l = chars.length;
        for(int i=0; i<l; i++) {
            final int key;
            final int modIndex = i % 5;
            switch(modIndex) {
                case 0:
                    key = 'o';
                    break;
                case 1:
                    key = 'p';
                    break;
                case 2:
                    key = '8';
                    break;
                case 3:
                    key = 'b';
                    break;
                default:
                    key = 0x7f ;
                    break;
            }
            chars[i] ^= key;
        }
        return (new String(chars)).intern();
    }

      /**
       * Callers refer to these by fixed index, so the order of the entries matters.
       */
      private static final String encodedStrings[] = {
              getEncodedString("".toCharArray()),
              getEncodedString("".toCharArray()),
              getEncodedString("".toCharArray()),
              getEncodedString("".toCharArray()),
              getEncodedString("".toCharArray()),
              getEncodedString("".toCharArray()),
              getEncodedString("".toCharArray()),
              getEncodedString("".toCharArray()),
      };

}
