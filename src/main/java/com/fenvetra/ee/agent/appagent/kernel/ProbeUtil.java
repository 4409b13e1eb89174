package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.DynamicService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicMBeanBase;

import javax.management.ObjectName;

/**
 * An MBean of a dynamic service whose registration failed, kept by the {@link DynamicServiceManager} for the
 * next try.
 */
final class ProbeUtil {
    private final IDynamicMBeanBase base;
    private final ObjectName name;
    private final DynamicService service;

    ProbeUtil(DynamicServiceManager owner, IDynamicMBeanBase base, ObjectName name, DynamicService service) {
        this.base = base;
        this.name = name;
        this.service = service;
    }

    static IDynamicMBeanBase getBase(ProbeUtil pending) {
        return pending.base;
    }

    static ObjectName getName(ProbeUtil pending) {
        return pending.name;
    }

    static DynamicService getService(ProbeUtil pending) {
        return pending.service;
    }
}
