package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.MBeanMetricTarget;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.MetricAttribute;

import java.security.PrivilegedExceptionAction;

import javax.management.ObjectName;

/**
 * Handed to the app server's helper, which runs it with the server's rights: queries the
 * stats of the stored target and collects them.
 */
class CollectorCallback implements PrivilegedExceptionAction<Object> {

    private final WebSphereMBeanCollector collector;

    ObjectName owner;

    MBeanMetricTarget target;

    MetricAttribute attribute;

    CollectorCallback(WebSphereMBeanCollector collector) {
        this.collector = collector;
    }

    public Object run() throws Exception {
        WebSphereMBeanCollector.runQueryAndCollect(collector, owner, target, attribute);
        return null;
    }
}
