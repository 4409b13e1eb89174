/*
 * Parses small XML snippets, turned into elements by the xml helper, through StringMatchFactory,
 * StringSetParser, DefaultAgentDelegate and ConfigParser. It checks the match types, patterns,
 * negation, rule flags and gatherer settings that result. Type attributes are written in lower or
 * upper case, and one test sets a Turkish default locale to check that lower-case types still map
 * to their enum constants. Omitted attributes are checked to fall back to defaults, and a null
 * element to give null.
 */
package com.fenvetra.protocol;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.StringReader;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ConfigParserTest {

    /**
     * Returns the root element of the parsed text, which is what each parser under test takes.
     */
    private static Element xml(String text) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(text))).getDocumentElement();
    }

    @Test
    public void stringMatchReadsTypePatternAndNegation() throws Exception {
        StringMatch match = StringMatchFactory.fromElement(
                xml("<match match-type='startswith' match-pattern='com.acme' negate='true'/>"));
        assertEquals(StringMatchType.STARTSWITH, match.getMatchType());
        assertTrue(match.isInverse());
        // negate='true' inverts the match, so a string that starts with com.acme gives false.
        assertFalse(match.matchString("com.acme.Shop"));

        // The INLIST text ' a,b ' is split on commas and its spaces are trimmed.
        StringMatch fromText = StringSetParser.parse(xml("<include match-type='INLIST'> a,b </include>"));
        assertArrayEquals(new String[]{"a", "b"}, fromText.getInList());
        // With no match-type attribute the type is expected to be EQUALS.
        assertEquals(StringMatchType.EQUALS, StringMatchFactory.fromElement(xml("<m>x</m>")).getMatchType());
    }

    @Test
    public void defaultDelegateReadsAClassAndMethodRule() throws Exception {
        // The rule has one class-name element and two method-name elements; the second method-name
        // has no match-type.
        POJOMatchRule rule = (POJOMatchRule) new DefaultAgentDelegate().parseRule(xml(
                "<match-rule match-type='implements_interface'><class-name match-type='EQUALS'>com.acme.Api</class-name>"
                        + "<method-name match-type='STARTSWITH'>get</method-name><method-name>put</method-name></match-rule>"));
        // With no enabled attribute the rule is enabled.
        assertTrue(rule.isEnabled());
        assertEquals(POJOMatchType.IMPLEMENTS_INTERFACE, rule.getMatchClassType());
        assertTrue(rule.getClassMatch().matchString("com.acme.Api"));
        assertEquals(2, rule.getMethodMatch().length);
        assertTrue(rule.getMethodMatch()[0].matchString("getOrder"));

        POJOMatchRule off = (POJOMatchRule) new DefaultAgentDelegate().parseRule(xml("<match-rule enabled='false'/>"));
        assertFalse(off.isEnabled());
        // With no match-type attribute the class match type defaults to MATCHES_CLASS.
        assertEquals(POJOMatchType.MATCHES_CLASS, off.getMatchClassType());
    }

    @Test
    public void lowerCaseTypesAreReadUnderATurkishLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // Under tr-TR, upper-casing maps i to a dotted capital I. These two checks therefore pass
        // only if the parsers' case conversion does not follow the default locale.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals(POJOMatchType.IMPLEMENTS_INTERFACE, ((POJOMatchRule) new DefaultAgentDelegate()
                    .parseRule(xml("<match-rule match-type='implements_interface'/>"))).getMatchClassType());
            assertEquals(StringMatchType.INLIST, StringMatchFactory.fromElement(xml("<m match-type='inlist'>a</m>")).getMatchType());
        } finally {
            // The default locale is restored in finally, so later tests are not affected.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void gathererReadsPositionAndTransformer() throws Exception {
        MethodInvocationDataGathererConfig config = ConfigParser.parseConfig(xml(
                "<gatherer name='user' gatherer-type='POSITION' position='2'>"
                        + "<transformer type='GETTER_METHODS' getters='getUser,getName' name='userName'/></gatherer>"));
        assertEquals("user", config.getName());
        assertEquals(2, config.getPosition());
        // The getters attribute is a comma list whose order is kept.
        assertArrayEquals(new String[]{"getUser", "getName"}, config.getObjectDataTransformer().getObjectStateGetterMethods());
        assertEquals("userName", config.getObjectDataTransformer().getUserDefinedName());
        // A gatherer with no attributes gives position 0.
        assertEquals(0, ConfigParser.parseMethodInvocationConfig(xml("<gatherer/>")).getPosition());
        assertEquals(null, ConfigParser.parseDataGathererConfig(null));
    }
}
