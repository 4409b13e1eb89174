/*
 * Handles servlet calls only at method end: begin tracking is off, end tracking is on, and
 * parameters are not requested. At each end, checkAndCapture first reads the transaction context's
 * request info. If the servlet object is that request's target and the context is still an entry
 * point, it records the servlet entry and clears the entry-point flag. onMethodEndTracked then
 * reads the request context. When that context's request data targets the same object and the
 * context is not yet completed, it runs the superclass end handling and marks the context
 * completed. matchEntryPoint builds request names for servlet rules through a ServletMatcher.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMatcher;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ServletRequestInterceptor extends TransactionEntryPointInterceptor {
    private static final String name = decode("");
    private static final String description = decode("");
    private static final Logger logger = Logger.getLogger(name);
    /**
     * The id comes from the enum's ordinal, so it shifts if constants in
     * FastInterceptorClassRegistry.Id are reordered.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.ServleRequestInterceptor.ordinal();
    /**
     * Created for each interceptor instance from the transaction monitor available at
     * construction. Only matchEntryPoint uses it.
     */
    private final ServletMatcher requestNameBuilder = new ServletMatcher(TransactionMonitorAgentService.getTransactionMonitor());
    private static final String[] strings = {decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};



    @Override
    public void onMethodEndTracked(Object object, Object servletObj, String className, String methodName, Object[] args, Throwable throwable, Object retVal, final int activationId) {
        if (logger.isDebugEnabled()) {
            logger.debug(strings[1] + servletObj.toString() + strings[4] + className + strings[3] + methodName);
        }
        // Runs first, so the servlet entry is recorded from the transaction context before the
        // request context below is checked for completion.
        checkAndCapture(servletObj, className, methodName, args, retVal, activationId);
        TransactionContext3 context = TransactionMonitorAgentService.getTransactionMonitor().getRequestContext();
        if (context != null) {

            if (logger.isDebugEnabled()) {
                logger.debug(strings[5] + context.toString());
            }

            HttpRequestData httpRequestData = context.getHttpRequestData();
            if (httpRequestData != null) {
                // Uses reference identity, not equals. Only the exact object the request data was
                // bound to consumes it, so method ends on any other object in the same request
                // fall through without reporting.
                if (httpRequestData.getTarget() == servletObj) {
                    httpRequestData.setConsumed(true);
                    // Completed is checked before the superclass call and set only after it, so a
                    // later end for the same target within this context is not reported a second
                    // time.
                    if (!context.isCompleted()) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(strings[2]);
                        }
                        super.onMethodEndTracked(object, servletObj, className, methodName, args, throwable, retVal, activationId);
                        context.setCompleted(true);
                    }
                }
            }
        }
    }


    /**
     * At the end of the http request, marks the request data as completed and reports the entry only once.
     */
    private void checkAndCapture(final Object servletObj, final String className, final String methodName, final Object[] args, final Object retVal, final int activationId) {
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3 context = (com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3) TransactionMonitorAgentService.getTransactionMonitor().getTransactionContext();
        HttpRequestData httpRequestData = context.getRequestInfo();
        // Requires both request info and a servlet context. Otherwise nothing is recorded and the
        // entry-point flag is left unchanged.
        if ((null != httpRequestData) && context.isServlet()) {
            if (httpRequestData.getTarget() == servletObj) {
                httpRequestData.setConsumed(true);
                if (context.isEntryPoint()) {
                    trackServletEntry(servletObj, className, methodName, args, retVal, activationId, false);
                    // Cleared after recording, so repeated ends on the same target record the
                    // entry only once.
                    context.setEntryPoint(false);
                }
            }
        }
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


    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }


    @Override
    protected boolean wantsParameters() {
        return false;
    }


    /**
     * With begin tracking off and end tracking on, all matching and reporting for this interceptor
     * happens when the intercepted method returns.
     */
    @Override
    protected boolean isBeginTrackingEnabled() {
        return false;
    }

    @Override
    protected boolean isEndTrackingEnabled() {
        return true;
    }

    @Override
    protected String matchEntryPoint(Object thisObj, String className, String methodName, Object[] args, Object retVal, int hash, TransactionEntryPointType transactionEntryPointType, IMatchPointRule iMatchPointRule, String pointRuleName, boolean wantsParameter, TransactionContext4 context) {
        String requestName = null;
        // A name is built only for a SERVLET entry point with a ServletMatchRule and an
        // HttpRequestData context. Every other combination returns null, which is still logged
        // when debug is enabled.
        if (transactionEntryPointType == TransactionEntryPointType.SERVLET && iMatchPointRule instanceof ServletMatchRule) {
            if (context instanceof HttpRequestData) {
                HttpRequestData requestData = (HttpRequestData) context;
                if (null != context) {
                    requestName = requestNameBuilder.buildRuleName(context, iMatchPointRule, pointRuleName, null);
                }
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug(strings[0] + requestName);
        }
        return requestName;
    }


    /**
     * Uses the same position-keyed XOR scheme as the other classes, with this class's own five
     * keys. The result is interned.
     */
    private static String decode(String string) {
        char[] chars = string.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 102;
                    break;
                case 1:
                    key = 22;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 115;
                    break;
                default:
                    key = 71;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
