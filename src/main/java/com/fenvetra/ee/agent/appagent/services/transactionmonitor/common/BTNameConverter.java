package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;

/**
 * Writes a part of a business transaction as text, as correlation headers and connection tags
 * carry it: its id, name, component, entry type, or the type and name of the rule that matched it.
 */
public final class BTNameConverter {

    private BTNameConverter() {
    }

    public static String convert(TransactionContext context, BTStringConverter.ConversionType type) {
        if (context == null) {
            return null;
        }
        CustomMatchPointDefinition rule = context.getMatchCriteria() == null ? null : context.getMatchCriteria().getMatchRule();
        switch (type) {
            case ID:
                return String.valueOf(context.getId());
            case NAME:
                return context.getInternalName();
            case COMPONENT:
                return String.valueOf(context.getComponentId());
            case TYPE:
                return context.getEntryPointType() == null ? null : context.getEntryPointType().name();
            case MATCH_CRITERIA_TYPE:
                return rule == null || rule.getEntryPointType() == null ? null : rule.getEntryPointType().name();
            case MATCH_CRITERIA_VALUE:
                return rule == null ? null : rule.getName();
            default:
                return null;
        }
    }
}
