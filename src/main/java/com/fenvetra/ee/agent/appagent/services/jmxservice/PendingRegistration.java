/*
 * Keeps an MBean, its object name and the registrar together so that registration can run later,
 * when register() hands them to the registrar's registerMBean.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import javax.management.ObjectName;

/**
 * An MBean held back until the registrar's delay has passed.
 */
class PendingRegistration {

    private final DeferredMBeanRegistrar registrar;
    private final Object mbean;
    private final ObjectName objectName;

    PendingRegistration(DeferredMBeanRegistrar registrar, Object mbean, ObjectName objectName) {
        this.registrar = registrar;
        this.mbean = mbean;
        this.objectName = objectName;
    }

    void register() {
        registrar.registerMBean(mbean, objectName);
    }
}
