/*
 * Holds one condition on a JMS message property: how it is checked, the property's plain name, its
 * declared JMS type and a string match on the value.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/** A condition on a JMS message property. */
public class MessagePropertyMatchData {
    private PropertyMatchType matchType;
    private String name;
    private JMSPropertyType type;
    private StringMatch value;

    public PropertyMatchType getMatchType() {
        return matchType;
    }

    public String getName() {
        return name;
    }

    public JMSPropertyType getType() {
        return type;
    }

    public StringMatch getValue() {
        return value;
    }
}
