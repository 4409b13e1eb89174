/*
 * Turns a transaction start-point XML element into a TransactionMatchPointConfig, made of an
 * enabled flag, an auto-discovery config and a set of custom match points. createMatchPointConfig
 * is the single entry point. It parses the discovery section, with its naming scheme, properties,
 * resolution and exclude rules, and then the custom definitions. Individual rule elements are
 * located and parsed through the injected AgentDelegate2, and naming schemes are resolved by id
 * through the MonitorConfig. The element and collaborators are fixed at construction, and all
 * parsing reads them without changing them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.transactiondefinition.AgentMatchPointDiscoveryConfig;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.DiscoveryResolution;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ExcludeRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchPointDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.protocol.AgentDelegate2;
import com.fenvetra.protocol.ConfigProcessor;
import com.fenvetra.ee.util.DomPrinter;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MatchPointConfigReader implements ConfigProcessor {
    private static final Logger logger;
    private Element element;
    /**
     * Supplies the child element name that holds a rule and parses that element into an
     * IMatchPointRule, for both exclude rules and custom match points.
     */
    private AgentDelegate2 ruleFactory;
    /**
     * Resolves the naming scheme id read from the XML into a NamingScheme object.
     */
    private MonitorConfig namingSchemeProvider;
    /**
     * Attribute names, child element names and log texts, looked up by fixed index in the methods
     * below.
     */
    private static final String[] strings = {decode(createChars("")),
            decode(createChars("")), decode(createChars("")), decode(createChars("")),
            decode(createChars("")), decode(createChars("")),
            decode(createChars("")), decode(createChars("")),
            decode(createChars("")), decode(createChars("")),
            decode(createChars("")), decode(createChars("")), decode(createChars("")),
            decode(createChars("")), decode(createChars("")),
            decode(createChars("")),
            decode(createChars("")),
            decode(createChars("")),
            decode(createChars("")), decode(createChars("")), decode(createChars("")),
            decode(createChars(""))};

    static {
        logger = Logger.getLogger(decode(createChars("")));
    }

    public MatchPointConfigReader(Element element, AgentDelegate2 ruleFactory, MonitorConfig namingSchemeProvider) {
        this.element = element;
        this.ruleFactory = ruleFactory;
        this.namingSchemeProvider = namingSchemeProvider;
    }

    public TransactionMatchPointConfig createMatchPointConfig() {
        Element startPointElement = element;

        // A null element yields a disabled config with no discovery and no custom points, rather
        // than an exception.
        if (startPointElement != null) {
            if (logger.isTraceEnabled()) {
                logger.trace(strings[16] + DomPrinter.toXmlString(startPointElement));
            }

            Map<String, String> timingAttrs = XmlUtil.getAttributes(startPointElement);
            // Boolean.parseBoolean gives false for a missing attribute or any text other than
            // "true" in any case, so timing is off unless the attribute is set explicitly.
            boolean timingEnabled = Boolean.parseBoolean(timingAttrs.get(strings[0]));

            MatchPointDiscoveryConfig discoveryConfig = parseDiscoveryConfig(startPointElement);

            return new TransactionMatchPointConfig(timingEnabled, discoveryConfig, readCustomMatchPoints());
        } else {
            logger.debug(strings[15]);
            return new TransactionMatchPointConfig(false, null, null);
        }
    }

    /**
     * Returns null when the custom-definitions child is absent, but an empty set when it is
     * present and has no entries. Callers can tell these two cases apart.
     */
    private Set<CustomMatchPointDefinition> readCustomMatchPoints() {
        Element customDefsRoot = XmlUtil.getChildElement(element, strings[21]);

        if (customDefsRoot != null) {
            return parseCustomMatchPoints(customDefsRoot);
        } else {
            return null;
        }
    }

    private MatchPointDiscoveryConfig parseDiscoveryConfig(Element startPointElement) {
        logger.trace(strings[8]);

        Element discoveryRoot = XmlUtil.getChildElement(startPointElement, strings[7]);

        // Without a discovery child, auto-discovery is off and both the scheme and the exclude
        // rules are null. Compare parseExcludeRules, which returns an empty array.
        if (discoveryRoot == null) {
            logger.debug(strings[1]);
            return new AgentMatchPointDiscoveryConfig(false, null, null, logger);
        }

        Map<String, String> discoveryAttrs = XmlUtil.getAttributes(discoveryRoot);
        // Reads the same attribute name (entry 0) that holds the enabled flag on the start-point
        // element.
        boolean autoDiscoveryEnabled = Boolean.parseBoolean(discoveryAttrs.get(strings[0]));

        Element namingSchemeRoot = XmlUtil.getChildElement(discoveryRoot, strings[4]);
        Map<String, String> namingSchemeAttrs = XmlUtil.getAttributes(namingSchemeRoot);
        String namingSchemeId = namingSchemeAttrs.get(strings[3]);

        logger.trace(strings[5] + namingSchemeId);

        NamingScheme scheme = namingSchemeProvider.getNamingScheme(namingSchemeId);

        // Exclude rules are parsed here, before the naming config and properties are attached, so
        // a failing rule parse stops the whole discovery config.
        MatchPointDiscoveryConfig discoveryConfig = new AgentMatchPointDiscoveryConfig(autoDiscoveryEnabled, scheme, parseExcludeRules(discoveryRoot), logger);

        DiscoveryNamingConfig namingConfig = new DiscoveryNamingConfig();
        namingConfig.setNamingSchemeType(namingSchemeId);
        discoveryConfig.setNamingConfig(namingConfig);

        // A DOM attribute that is absent comes back as an empty string, so only a non-empty value
        // sets a resolution. Otherwise the config keeps its default.
        String resolutionHint = discoveryRoot.getAttribute(strings[6]);
        if (resolutionHint != null && !"".equals(resolutionHint)) {
            discoveryConfig.setDiscoveryResolution(DiscoveryResolution.fromString(resolutionHint));
        }

        // The same property map is stored twice, as a map on the discovery config and as
        // name-value pairs on the naming config, so both views hold the same entries.
        Map<String, String> properties = XmlUtil.getPropertyMap(namingSchemeRoot, strings[2]);
        discoveryConfig.setNamingSchemeProperties(properties);

        namingConfig.setProperties(NameValuePair.convertMap(properties));

        return discoveryConfig;
    }

    private Set<CustomMatchPointDefinition> parseCustomMatchPoints(Element customDefsRoot) {
        // The flag is read once, before the loop. When it is true, the loop stops after the first
        // element, whether that element parsed or failed.
        boolean skipRest = AgentFlags.skipRest;
        List<Element> customMPElements = XmlUtil.getChildElements(customDefsRoot, strings[13]);
        Set<CustomMatchPointDefinition> customMatchPoints = new HashSet<CustomMatchPointDefinition>();

        for (Element customMpElement : customMPElements) {
            // Each definition is parsed in its own try, so a bad element is logged and skipped
            // while later ones are still read. Definitions that are equal collapse into one entry
            // of the HashSet.
            try {
                customMatchPoints.add(parseCustomMatchPoint(customMpElement));
            } catch (Throwable t) {
                logger.warn(strings[14], t);
            }
            if (skipRest) {
                break;
            }
        }

        return customMatchPoints;
    }

    private CustomMatchPointDefinition parseCustomMatchPoint(Element customMpElement) {
        Map<String, String> customMPAttrs = XmlUtil.getAttributes(customMpElement);
        String type = customMPAttrs.get(strings[20]);
        // The id falls back to the value 0 passed to parseLong.
        long id = StringUtils.parseLong(customMPAttrs.get(strings[19]), 0);

        Element ruleElement = XmlUtil.getChildElement(customMpElement, ruleFactory.getRuleElementName());

        if (logger.isTraceEnabled()) {
            logger.trace(strings[18] + DomPrinter.toXmlString(ruleElement));
        }

        IMatchPointRule rule = parseMatchPointRule(ruleElement);

        if (logger.isTraceEnabled()) {
            logger.trace(strings[17] + rule);
        }

        CustomMatchPointDefinition mpd = new CustomMatchPointDefinition(type, rule);
        mpd.setId(id);

        return mpd;
    }

    private ExcludeRule[] parseExcludeRules(Element discoveryRoot) {
        // Unlike custom match points, a rule that fails to parse here is not caught, so its
        // exception reaches createMatchPointConfig's caller.
        boolean skipRest = AgentFlags.skipRest;
        Element excludeRulesRoot = XmlUtil.getChildElement(discoveryRoot, strings[12]);

        if (excludeRulesRoot == null) {
            return new ExcludeRule[0];
        }

        List<Element> excludeRuleElements = XmlUtil.getChildElements(excludeRulesRoot, strings[11]);
        // The array is sized to the number of child elements. If the loop breaks early because of
        // skipRest, every slot after the first stays null.
        ExcludeRule[] excludeRules = new ExcludeRule[excludeRuleElements.size()];

        int i = 0;
        for (Element excludeRuleElement : excludeRuleElements) {
            Element ruleElement = XmlUtil.getChildElement(excludeRuleElement, ruleFactory.getRuleElementName());

            if (logger.isDebugEnabled()) {
                logger.debug(strings[10] + DomPrinter.toXmlString(ruleElement));
            }

            IMatchPointRule rule = parseMatchPointRule(ruleElement);

            if (logger.isDebugEnabled()) {
                logger.debug(strings[9] + rule);
            }

            // Each exclude rule is built with null as its first argument and the parsed rule as
            // its second.
            excludeRules[i++] = new ExcludeRule(null, rule);
            if (skipRest) {
                break;
            }
        }

        return excludeRules;
    }

    private IMatchPointRule parseMatchPointRule(Element ruleElement) {
        return ruleFactory.parseRule(ruleElement);
    }

    /**
     * Only a single-character input is XORed here, with 95, before decode applies its own index-0
     * key of 5; other lengths are passed through unchanged.
     */
    private static char[] createChars(String str) {
        char[] charArray = str.toCharArray();
        if (charArray.length == 1) {
            charArray[0] = (char) (charArray[0] ^ 95);
        }
        return charArray;
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(char[] c) {
        // Works on the caller's array in place, choosing one of five keys by index modulo 5. For
        // example, index 3 uses '+'.
        char[] result = c;
        int resultLength = result.length;
        for (int i = 0; i < resultLength; i++) {
            switch (i % 5) {
                case 0:
                    result[i] = (char) (result[i] ^ 5);
                    break;
                case 1:
                    result[i] = (char) (result[i] ^ 'o');
                    break;
                case 2:
                    result[i] = (char) (result[i] ^ 'E');
                    break;
                case 3:
                    result[i] = (char) (result[i] ^ '+');
                    break;
                default:
                    result[i] = (char) (result[i] ^ '_');
                    break;
            }
        }
        return new String(result).intern();
    }
}
