/*
 * Marks a wrapped JMS message as a bytes message by setting the inherited message type to BYTES on
 * construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageType;

/**
 * A JMS bytes message.
 */
public class BytesMessageImpl extends ExitCallBase {

    public BytesMessageImpl() {
        this.messageType = MessageType.BYTES;
    }
}
