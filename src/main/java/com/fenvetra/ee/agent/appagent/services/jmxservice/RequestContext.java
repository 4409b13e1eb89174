package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.controller.api.dto.jmx.MBeanQuery;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * The query of the agent's own domain, handed to the helper that lives in the MBean server:
 * the server, the agent's MBean and the query; the helper loads its classes through it.
 */
class RequestContext {

    final JmxOperationHandler handler;
    MBeanServer server;
    ObjectName name;
    MBeanQuery query;

    RequestContext(JmxOperationHandler handler, Object unused) {
        this.handler = handler;
    }

    public Class loadClass(String className) throws ClassNotFoundException {
        return JmxOperationHandler.loadClassStatic(handler, server, className);
    }
}
