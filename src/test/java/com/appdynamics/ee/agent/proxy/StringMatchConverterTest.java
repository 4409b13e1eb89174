/*
 * Checks how StringMatchConverter maps StringMatch rules and match types to protobuf
 * StringMatchCondition values.
 */
package com.appdynamics.ee.agent.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import appdynamics.pb.Common.StringMatchCondition;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

import org.junit.Test;

public class StringMatchConverterTest
{
    @Test
    public void convertsAMatchRuleWithItsTypeAndNegation()
    {
        StringMatch match = new StringMatch(StringMatchType.WILDCARD_MATCH, "/api/*");
        match.setInverse(true);
        StringMatchCondition condition = StringMatchConverter.toProtoCondition(match);
        assertEquals(StringMatchCondition.Type.MATCHES_REGEX, condition.getType());
        assertEquals(match.getExtendedMatchPattern(), condition.getMatchStrings(0));
        // The inverse flag set above comes through as isNot.
        assertTrue(condition.getIsNot());
        assertEquals(StringMatchCondition.Type.STARTS_WITH, StringMatchConverter.toProtoType(StringMatchType.STARTSWITH));
        assertEquals(StringMatchCondition.Type.IS_IN_LIST, StringMatchConverter.toProtoType(StringMatchType.INLIST));
    }
}
