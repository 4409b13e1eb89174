package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/** The destination part of a {@link MessageMatchRule}: its type and a match on its name. */
public class MessageDestinationMatchData {
    private MessageDestinationType destinationType;
    private StringMatch destinationNameData;

    public MessageDestinationType getDestinationType() {
        return destinationType;
    }

    public StringMatch getDestinationNameData() {
        return destinationNameData;
    }
}
