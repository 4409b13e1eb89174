package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ContextObject;

/**
 * Marks that the thread runs inside a message receive, so that the receive's nested calls are not
 * taken for a new one.
 */
public class ReceiveMarker implements ContextObject {

    private boolean insideReceive;

    public boolean isInsideReceive() {
        return insideReceive;
    }

    public void setInsideReceive(boolean insideReceive) {
        this.insideReceive = insideReceive;
    }
}
