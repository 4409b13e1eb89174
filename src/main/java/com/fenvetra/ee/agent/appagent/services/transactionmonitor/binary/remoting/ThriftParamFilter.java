package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ArgumentSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;

/**
 * Selects the calls of a Thrift client: its methods, not its constructors or class initializer.
 */
class ThriftParamFilter extends ArgumentSelector {

    public boolean matches(MethodDescriptor method) {
        return !method.getMethodName().startsWith("<");
    }
}
