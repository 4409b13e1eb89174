package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;

import java.util.Comparator;

/**
 * Orders match points by name, so that the first matching rule does not depend on the order
 * the controller sent them in; unnamed ones come first.
 */
public class MatchPointComparator implements Comparator<CustomMatchPointDefinition> {

    public int compare(CustomMatchPointDefinition first, CustomMatchPointDefinition second) {
        String a = first.getName();
        String b = second.getName();
        if (a == null) {
            return b == null ? 0 : -1;
        }
        return b == null ? 1 : a.compareTo(b);
    }
}
