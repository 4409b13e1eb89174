package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ReturnSelector;

/**
 * Selects the methods of a Thrift server that return nothing or a boolean, as a processed call does.
 */
class EntryReturnFilter extends ReturnSelector {

    public boolean isInstrumentable(MethodDescriptor method) {
        String descriptor = method.getDescriptor();
        return descriptor.endsWith(")V") || descriptor.endsWith(")Z");
    }
}
