/*
 * Holds the conditions of a JMS entry-point rule: a destination match, a correlation-ID match, a
 * content match and an array of property conditions, with the enabled and excluded flags. There
 * are no setters, and getters return fields as stored, null or false when unset.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/** A rule that matches JMS messages as business-transaction entry points. */
public class MessageMatchRule implements IMatchPointRule {
    private boolean excluded;
    private boolean enabled;
    private MessageDestinationMatchData destination;
    private StringMatch jmsCorrelationID;
    private MessageContentMatchData messageContent;
    private MessagePropertyMatchData[] messageProperties;

    public MessageDestinationMatchData getDestination() {
        return destination;
    }

    public StringMatch getJmsCorrelationID() {
        return jmsCorrelationID;
    }

    public MessageContentMatchData getMessageContent() {
        return messageContent;
    }

    /**
     * Returns the stored array itself, not a copy, so changes made through it alter the rule.
     */
    public MessagePropertyMatchData[] getMessageProperties() {
        return messageProperties;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isExcluded() {
        return excluded;
    }
}
