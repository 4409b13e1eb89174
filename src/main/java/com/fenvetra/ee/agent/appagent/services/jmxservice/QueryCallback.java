package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.controller.api.dto.jmx.MBeanQuery;

import java.util.List;
import java.util.concurrent.Callable;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.QueryExp;

/**
 * Handed to a server-specific helper that queries JVM MBeans; calling it collects the MBeans
 * of one server into the result list and tells whether the result limit was reached.
 */
class QueryCallback implements Callable<Boolean> {

    private final JmxOperationHandler handler;
    private final List beanList;
    private final QueryExp query;
    private final MBeanQuery jmxQuery;
    private final boolean namesOnly;
    private final ObjectName name;
    private final MBeanServer server;

    QueryCallback(JmxOperationHandler handler, List beanList, QueryExp query, MBeanQuery jmxQuery,
                  boolean namesOnly, ObjectName name, MBeanServer server) {
        this.handler = handler;
        this.beanList = beanList;
        this.query = query;
        this.jmxQuery = jmxQuery;
        this.namesOnly = namesOnly;
        this.name = name;
        this.server = server;
    }

    public Boolean call() {
        return JmxOperationHandler.collectBeansStatic(handler, beanList, query, jmxQuery, namesOnly, name, server);
    }
}
