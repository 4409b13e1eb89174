/*
 * Tests AgentHelper's templating, where buildConfig pairs a template of ${...} placeholders with
 * values and render fills them in. A placeholder with no value, such as accountKey, makes render
 * throw AgentException.
 */
package com.fenvetra.ee.agent;

import static org.junit.Assert.assertEquals;

import com.fenvetra.ee.util.AgentException;

import org.junit.Test;

public class AgentHelperTest {

    @Test
    public void theInjectedScriptIsTheTemplateWithItsValues() throws Exception {
        AgentHelper helper = AgentHelper.getInstance();
        assertEquals("<script src='http://cdn/eum.js' data-key='AB-1' data-beacon='http://col'></script>",
                helper.render(helper.buildConfig("<script src='${jsUrl}' data-key='${applicationKey}' data-beacon='${beaconUrl}'></script>",
                        "AB-1", "http://col", "http://cdn/eum.js", null, "script")));
    }

    @Test(expected = AgentException.class)
    public void aTemplateNamingAnUnknownValueIsRefused() throws Exception {
        AgentHelper helper = AgentHelper.getInstance();
        helper.render(helper.buildConfig("${accountKey}", "AB-1", null, null, null, null));
    }
}
