/*
 * Checks that AgentMatchPointDiscoveryConfig derives its excluded servlet classes from its exclude
 * rules and rebuilds them when the rules are replaced. An exclusion that is dropped from the rules
 * must no longer apply.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ExcludeRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import org.junit.Test;

import java.lang.reflect.Field;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AgentMatchPointDiscoveryConfigTest {

    @Test
    public void aServletClassExclusionDroppedFromTheRulesNoLongerApplies() throws Exception {
        ServletMatchRule rule = new ServletMatchRule();
        // The rule's className field is set by reflection with access forced, to an EQUALS match
        // on example.AdminServlet.
        Field className = ServletMatchRule.class.getDeclaredField("className");
        className.setAccessible(true);
        className.set(rule, new StringMatch(StringMatchType.EQUALS, "example.AdminServlet"));
        AgentMatchPointDiscoveryConfig config = new AgentMatchPointDiscoveryConfig(true, null,
                new ExcludeRule[] {new ExcludeRule("admin", rule)}, null);
        assertTrue(config.getExcludedClasses().contains("example.AdminServlet"));

        // Replacing the rules with an empty array clears the derived set.
        config.setExcludes(new ExcludeRule[0]);

        // With no exclude rules the config reports null, not an empty set.
        assertNull(config.getExcludedClasses());
    }
}
