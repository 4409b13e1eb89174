package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.appagent.services.bciengine.templates.IHttpServletRequest;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * The accessor of a request whose class the request template was merged into. The template's
 * interface declares no accessor, so the request is read by reflection, as any other request.
 */
class ReflectionAccess extends TransactionRequestReflector {

    ReflectionAccess(IHttpServletRequest request, Logger logger) {
        if (logger.isTraceEnabled()) {
            logger.trace(request.getClass().getName());
        }
    }
}
