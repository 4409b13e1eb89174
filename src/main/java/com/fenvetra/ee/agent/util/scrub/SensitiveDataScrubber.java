package com.fenvetra.ee.agent.util.scrub;

import com.fenvetra.ee.util.logging.AgentLogger;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Hides sensitive values (passwords, keys) before the JVM's arguments, system properties and
 * environment are sent to the controller: the value of each one whose name matches a scrub rule
 * of its kind is replaced by a mask.
 */
public class SensitiveDataScrubber {

    public static final String MASK = "****";

    /** The configuration element of one rule, and its attributes. */
    static final String RULE_ELEMENT = "sensitive-data-filter";
    static final String APPLIES_TO = "applies-to";
    static final String MATCH_PATTERN = "match-pattern";

    private final Set<ScrubRule> rules;
    private final AgentLogger log;

    public SensitiveDataScrubber(Set<ScrubRule> rules, AgentLogger log) {
        this.rules = rules != null ? rules : new LinkedHashSet<ScrubRule>();
        this.log = log;
    }

    /**
     * The rules of a configuration document: each sensitive-data-filter element names the kind of
     * data it applies to (a {@link SensitiveDataConfig.Type}, any case, '-' for '_') and a regular
     * expression for the names to hide.
     *
     * @throws IllegalArgumentException for an unknown kind or an invalid expression
     */
    public static Set<ScrubRule> parseScrubRules(Element root) {
        Set<ScrubRule> rules = new LinkedHashSet<>();
        NodeList filters = root.getElementsByTagName(RULE_ELEMENT);
        for (int i = 0; i < filters.getLength(); i++) {
            Element e = (Element) filters.item(i);
            SensitiveDataConfig.Type type = SensitiveDataConfig.Type.valueOf(
                    e.getAttribute(APPLIES_TO).trim().toUpperCase(Locale.ROOT).replace('-', '_'));
            try {
                rules.add(new ScrubRule(type, Pattern.compile(e.getAttribute(MATCH_PATTERN).trim())));
            } catch (PatternSyntaxException ex) {
                throw new IllegalArgumentException(ex.getMessage(), ex);
            }
        }
        return rules;
    }

    private boolean hides(SensitiveDataConfig.Type type, String name) {
        for (ScrubRule rule : rules) {
            if (rule.matches(type, name)) {
                return true;
            }
        }
        return false;
    }

    /** Masks the values of the map whose keys match a rule of that kind. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void scrub(Map values, SensitiveDataConfig.Type type) {
        for (Object e : values.entrySet()) {
            Map.Entry entry = (Map.Entry) e;
            if (hides(type, String.valueOf(entry.getKey()))) {
                entry.setValue(MASK);
            }
        }
    }

    /** Masks the value of each argument prefix + name=value whose name matches a rule of that kind. */
    public void scrub(String[] args, SensitiveDataConfig.Type type, String prefix) {
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            int eq = arg == null ? -1 : arg.indexOf('=');
            if (eq > 0 && arg.startsWith(prefix) && hides(type, arg.substring(prefix.length(), eq))) {
                args[i] = arg.substring(0, eq + 1) + MASK;
                if (log != null && log.isDebugEnabled()) {
                    log.debug("Hid the value of " + arg.substring(0, eq));
                }
            }
        }
    }
}
