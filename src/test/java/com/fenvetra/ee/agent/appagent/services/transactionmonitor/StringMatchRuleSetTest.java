package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AnnotationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassEvent;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The class filter of include and exclude name rules: a loading class is selected by an include rule that names
 * its package, and a class that an exclude rule names is left out.
 */
public class StringMatchRuleSetTest {

    private static ClassEvent loading(String internalName) {
        return new ClassEvent(null, internalName, "java/lang/Object", new String[0], 0,
                Collections.<AnnotationInfo>emptyList());
    }

    @Test
    public void includeRuleNamingThePackageSelectsItsClasses() {
        StringMatchRuleSet rules = new StringMatchRuleSet();
        rules.addInclude(new StringMatch(StringMatchType.STARTSWITH, "com.shop."));
        assertTrue(rules.matches(loading("com/shop/Orders")));
    }

    @Test
    public void excludedClassIsLeftOut() {
        StringMatchRuleSet rules = new StringMatchRuleSet();
        rules.addInclude(new StringMatch(StringMatchType.STARTSWITH, "com.shop."));
        rules.addExclude(new StringMatch(StringMatchType.ENDSWITH, "Test"));
        assertFalse(rules.matches(loading("com/other/OrdersTest")));
    }
}
