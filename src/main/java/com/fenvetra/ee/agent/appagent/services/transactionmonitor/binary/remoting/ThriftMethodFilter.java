package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AbstractInstrumentationFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassEvent;

/**
 * Selects the classes of a Thrift service: classes outside the Thrift library with a supertype in it.
 */
class ThriftMethodFilter extends AbstractInstrumentationFilter {

    public boolean matches(ClassEvent event) {
        String prefix = ThriftMonitorBootstrap.thriftPrefix;
        if (event.isInterface() || event.getClassName().startsWith(prefix)) {
            return false;
        }
        for (String supertype : event.getSupertypes()) {
            if (supertype.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
