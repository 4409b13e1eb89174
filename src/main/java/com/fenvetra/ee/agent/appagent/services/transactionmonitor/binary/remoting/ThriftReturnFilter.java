package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ReturnSelector;

/**
 * Selects the methods of a Thrift client that its source declares (no compiler-made bridges).
 */
class ThriftReturnFilter extends ReturnSelector {

    public boolean isInstrumentable(MethodDescriptor method) {
        return !method.isSynthetic();
    }
}
