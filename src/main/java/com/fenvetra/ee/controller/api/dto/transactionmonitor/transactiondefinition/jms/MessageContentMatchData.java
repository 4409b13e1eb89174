package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/** The content part of a {@link MessageMatchRule}: the message type, and a match on a text or map message. */
public class MessageContentMatchData {
    private MessageType messageMatchType;
    private StringMatch textMessageMatchData;
    private MessagePropertyMatchData[] mapMessageMatchData;

    public MessageType getMessageMatchType() {
        return messageMatchType;
    }

    public StringMatch getTextMessageMatchData() {
        return textMessageMatchData;
    }

    public MessagePropertyMatchData[] getMapMessageMatchData() {
        return mapMessageMatchData;
    }
}
