package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver;

import java.util.Set;
import java.util.concurrent.Callable;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.QueryExp;

/** Queries the names of the MBeans of one server that match a rule, on the scheduler, so that a hung query can time out. */
class MBeanQueryTask implements Callable<Set<ObjectName>> {
    private final MBeanQueryHelper helper;
    private final ObjectName name;
    private final QueryExp query;
    private final MBeanServer server;

    MBeanQueryTask(MBeanQueryHelper helper, ObjectName name, QueryExp query, MBeanServer server) {
        this.helper = helper;
        this.name = name;
        this.query = query;
        this.server = server;
    }

    public Set<ObjectName> call() {
        return helper.queryMBeans(name, query, server);
    }
}
