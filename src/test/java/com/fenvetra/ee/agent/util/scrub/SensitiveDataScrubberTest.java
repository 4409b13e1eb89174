/*
 * Checks that scrub rules read from sensitive-data-filter elements mask only values whose names
 * match a rule of the same kind, both in prefixed system-property arguments and in environment
 * maps. It also checks that a lower-case kind name is still read under a Turkish default locale,
 * and that an unknown kind is refused.
 */
package com.fenvetra.ee.agent.util.scrub;

import static org.junit.Assert.assertEquals;

import com.fenvetra.ee.util.XmlUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class SensitiveDataScrubberTest {

    @Test
    public void hidesTheValuesOfMatchingNamesOfTheirKind() throws Exception {
        // The kind appears once in lower case with a hyphen and once as the enum name; both must
        // map to a type.
        Set<ScrubRule> rules = SensitiveDataScrubber.parseScrubRules(XmlUtil.parse(
                "<config><sensitive-data-filter applies-to=\"system-properties\" match-pattern=\".*password.*\"/>"
                + "<sensitive-data-filter applies-to=\"ENVIRONMENT_VARIABLES\" match-pattern=\"SECRET\"/></config>")
                .getDocumentElement());
        SensitiveDataScrubber scrubber = new SensitiveDataScrubber(rules, null);
        String[] args = { "-Ddb.password=s3cret", "-Xmx1g", "-Duser=bob" };
        // The array is changed in place: the -D prefix marks property entries, the name before =
        // is matched, and only the value after it is replaced.
        scrubber.scrub(args, SensitiveDataConfig.Type.SYSTEM_PROPERTIES, "-D");
        assertEquals("-Ddb.password=" + SensitiveDataScrubber.MASK, args[0]);
        assertEquals("-Duser=bob", args[2]);
        Map<String, String> env = new HashMap<>();
        env.put("SECRET", "x");
        env.put("db.password", "y");
        scrubber.scrub(env, SensitiveDataConfig.Type.ENVIRONMENT_VARIABLES);
        assertEquals(SensitiveDataScrubber.MASK, env.get("SECRET"));
        // db.password matches the system-property rule but not the environment one, so each rule
        // applies only to its own kind.
        assertEquals("y", env.get("db.password"));
    }

    @Test
    public void lowerCaseKindIsReadUnderATurkishLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // Turkish case rules map i to a dotted capital İ, so "system-properties" would not match
        // the enum name unless case conversion uses a fixed locale.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals(SensitiveDataConfig.Type.SYSTEM_PROPERTIES, SensitiveDataScrubber.parseScrubRules(XmlUtil.parse(
                    "<config><sensitive-data-filter applies-to=\"system-properties\" match-pattern=\"x\"/></config>")
                    .getDocumentElement()).iterator().next().getType());
        } finally {
            // Restores the default locale so later tests are unaffected.
            Locale.setDefault(locale);
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownKindIsRefused() throws Exception {
        SensitiveDataScrubber.parseScrubRules(XmlUtil.parse(
                "<c><sensitive-data-filter applies-to=\"cookies\" match-pattern=\"x\"/></c>").getDocumentElement());
    }
}
