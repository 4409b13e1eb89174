package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ArgumentSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;

/**
 * Selects the methods of a Thrift server that take only Thrift types (the protocols that a processed call reads and writes).
 */
class EntryParamFilter extends ArgumentSelector {

    public boolean matches(MethodDescriptor method) {
        String descriptor = method.getDescriptor();
        String arguments = descriptor.substring(1, descriptor.indexOf(')'));
        if (arguments.isEmpty()) {
            return false;
        }
        String prefix = 'L' + ThriftMonitorBootstrap.thriftPrefix.replace('.', '/');
        for (String argument : arguments.split(";")) {
            if (!argument.startsWith(prefix)) {
                return false;
            }
        }
        return true;
    }
}
