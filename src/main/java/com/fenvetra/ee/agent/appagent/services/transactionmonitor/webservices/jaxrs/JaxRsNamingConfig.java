/*
 * Holds the agent-wide JAX-RS naming settings in static state: the current segment list and a
 * concurrent map of naming overrides. Instances act as property listeners. The constructor
 * registers for three properties, then feeds the current agent properties through
 * servicePropertyChanged. That method swaps in default or parsed segments for the template
 * property and updates the overrides map for the segment-count and URI-scheme properties.
 * parseTemplate turns a template string into literal and parameter parts with a
 * TEXT/PARAM/GETTER_CHAIN state machine. On a syntax error it logs a warning, publishes a
 * configuration-error event and returns null, so the earlier segments stay in place.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.SchemeLabels;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.URISegmentScheme;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JaxRsNamingConfig
        implements ServicePropertyListener {
    private static final Logger logger = Logger.getLogger(decodeXorChars(toXorChars("")));
    /**
     * templateProperty, uriSchemeProperty and segmentCountProperty are the three property names
     * registered by the constructor and handled by servicePropertyChanged.
     */
    public static final String templateProperty = decodeXorChars(toXorChars(""));
    public static final String uriSchemeProperty = decodeXorChars(toXorChars(""));
    public static final String segmentCountProperty = decodeXorChars(toXorChars(""));
    /**
     * These six keywords are gathered into specialKeywords at class init; the leading, middle and
     * trailing ones also make up defaultSegments.
     */
    public static final String additionalParam = decodeXorChars(toXorChars(""));
    public static final String supplementaryParam = decodeXorChars(toXorChars(""));
    public static final String leadingDefaultParam = decodeXorChars(toXorChars(""));
    public static final String middleDefaultParam = decodeXorChars(toXorChars(""));
    public static final String auxiliaryParam = decodeXorChars(toXorChars(""));
    public static final String trailingDefaultParam = decodeXorChars(toXorChars(""));
    /**
     * Name given to every part built from an indexed template parameter; the parsed index is
     * stored alongside it.
     */
    public static final String indexedArgParam = decodeXorChars(toXorChars(""));
    /**
     * Matched against the lower-cased parameter name; group 1 is parsed as the argument index.
     */
    private static final Pattern indexPattern = Pattern.compile(decodeXorChars(toXorChars("")));
    /**
     * Assigned, as an unmodifiable set, in the last static block; static initializers run in
     * textual order, so the keyword constants it holds already exist by then.
     */
    private static Set<String> specialKeywords = null;

    /**
     * Used when the template property is empty: three keyword parts separated by two literal
     * parts, wrapped unmodifiable so callers of getSegments cannot change the default.
     */
    private static final List<JaxRsNamePart> defaultSegments = Collections
            .unmodifiableList(Arrays.asList(
                    new JaxRsNamePart[]{
                            new JaxRsNamePart(leadingDefaultParam), new JaxRsLiteralNamePart(""),
                            new JaxRsNamePart(middleDefaultParam), new JaxRsLiteralNamePart(""),
                            new JaxRsNamePart(trailingDefaultParam) }));
    /**
     * Volatile so a list swapped in by servicePropertyChanged becomes visible to threads that
     * format names; the field is replaced as a whole on each change.
     */
    private static volatile List<JaxRsNamePart> segments = defaultSegments;
    /**
     * Handed to URISegmentNamer through getNamingOverrides; seeded by the last static block and
     * updated on property changes.
     */
    private static final ConcurrentHashMap<String, String> namingOverrides = new ConcurrentHashMap<String, String>();
    /**
     * Filled by the numbered static blocks below; decodedStrings[0] is the service name used for
     * registration and for applying the initial properties.
     */
    private static final String[] decodedStrings = new String[13];

    public JaxRsNamingConfig(AgentConfigData agentConfig, IConfigManager configManager) {
        // Registration happens before the initial properties are applied, so one handler serves
        // both the starting values and later changes.
        configManager.registerConfigPropertyChangeListener(decodedStrings[0],
                new String[]{templateProperty, uriSchemeProperty, segmentCountProperty},
                this);

        applyInitialProperties(agentConfig.getProperties());
    }

    /**
     * Registers nothing and applies no properties, so the static defaults stay in force.
     */
    protected JaxRsNamingConfig() { }

    private void applyInitialProperties(Map<String, String> props) {
        String key, val;

        // With branchFlag nonzero the do-while stops after one property; otherwise it walks every
        // key. Unrelated properties are passed along too and match none of the three names.
        boolean flag = AgentFlags.branchFlag != 0;
        Iterator i = props.keySet().iterator();
        do {
            if (!i.hasNext())
                break;

            key = (String) i.next();
            val = props.get(key);
            servicePropertyChanged(decodedStrings[0], key, val);
        } while (!flag);
    }

    /**
     * Logs each change, then acts on at most one of the three property names; serviceName is not
     * consulted.
     */
    public void servicePropertyChanged(String serviceName, String name, String value) {
        logger.info(decodedStrings[10] + name + decodedStrings[9] + value);

        boolean flag = AgentFlags.branchFlag != 0;
        update:
        {
            if (templateProperty.equals(name)) {
                // An empty template restores defaultSegments; with branchFlag nonzero the code
                // still falls through to parseTemplate.
                if (StringUtils.isEmpty(value)) {
                    segments = defaultSegments;
                    if (!flag)
                        break update;
                }

                // A parse failure returns null and keeps the current segments. For example, an
                // unclosed "{" leaves whichever template was active.
                List newSegments = parseTemplate(value);
                if (newSegments != null) {
                    segments = newSegments;
                }
                if (!flag)
                    break update;
            }

            if (segmentCountProperty.equals(name)) {
                // The value is parsed with 0 passed as the fallback and stored back as a string
                // under decodedStrings[11].
                int newVal = StringUtils.parseInt(value, 0);
                namingOverrides.put(decodedStrings[11], Integer.toString(newVal));
                if (!flag)
                    break update;
            }

            if (uriSchemeProperty.equals(name))
                namingOverrides.put(decodedStrings[12], SchemeLabels.toLabel(SchemeLabels.fromLabel(value)));
        }

        // When switchCounter is nonzero, branchFlag is set to the opposite of the value read at
        // entry.
        if (AgentFlags.switchCounter != 0) {
            AgentFlags.branchFlag = flag ? 0 : 1;
        }
    }

    public static List<JaxRsNamePart> getSegments() {
        return segments;
    }

    /**
     * Walks the template once. Text outside braces accumulates into literal parts. "{" flushes
     * that text and starts a parameter, ":" ends the parameter name and starts a getter chain, and
     * "}" emits a parameter part. With branchFlag 0, "a{b:c}d" yields literal a, parameter b with
     * format c, and literal d.
     */
    protected static List<JaxRsNamePart> parseTemplate(String template) {
        List segments = new ArrayList();

        StringBuilder accumulator = new StringBuilder();
        JaxRsConfiguration.ParserState state = JaxRsConfiguration.ParserState.TEXT;
        String getterName = null;
        try {
            boolean flag = AgentFlags.branchFlag != 0;
            int i = 0;
            while (i < template.length()) {
                character:
                {
                    // a backslash takes the next character literally
                    if (template.charAt(i) == '\\') {
                        i++;
                        // A trailing backslash has no next character, so it is dropped.
                        if (i >= template.length()) {
                            break character;
                        }
                        accumulator.append(template.charAt(i));
                        if (!flag) {
                            break character;
                        }
                    }

                    // In TEXT state a stray "}" is an error whose message carries its index.
                    if (state == JaxRsConfiguration.ParserState.TEXT) {
                        if (template.charAt(i) == '{') {
                            addLiteralSegment(accumulator.toString(), segments);
                            accumulator = new StringBuilder();
                            state = JaxRsConfiguration.ParserState.PARAM;
                            if (!flag)
                                break character;
                        }

                        if (template.charAt(i) == '}') {
                            throw new JaxRsTemplateException(decodedStrings[5] + i, null);
                        }
                        accumulator.append(template.charAt(i));
                    } else {
                        // A nested "{" inside a parameter or getter chain is an error.
                        if (template.charAt(i) == '{') {
                            throw new JaxRsTemplateException(decodedStrings[7] + i, null);
                        }
                        if (template.charAt(i) == '}') {
                            // In a getter chain, the name saved at the colon becomes the part's
                            // name and the text after it becomes its format.
                            if (state == JaxRsConfiguration.ParserState.GETTER_CHAIN) {
                                addParameterSegment(getterName, accumulator.toString(), segments);
                                if (flag)
                                    addParameterSegment(accumulator.toString(), null, segments);
                            } else {
                                addParameterSegment(accumulator.toString(), null, segments);
                            }

                            // Reset so the next parameter starts without a leftover getter name or
                            // text.
                            getterName = null;
                            accumulator = new StringBuilder();
                            state = JaxRsConfiguration.ParserState.TEXT;
                        } else if (template.charAt(i) == ':') {
                            getterName = accumulator.toString();
                            state = JaxRsConfiguration.ParserState.GETTER_CHAIN;
                            accumulator = new StringBuilder();
                            if (flag) {
                                accumulator.append(template.charAt(i));
                            }
                        } else {
                            accumulator.append(template.charAt(i));
                        }
                    }
                }
                i++;
                // A nonzero branchFlag stops the walk after the first character.
                if (flag)
                    break;
            }

            // Ending inside a parameter or getter chain, as in "a{b", is an error.
            if ((state == JaxRsConfiguration.ParserState.GETTER_CHAIN) || (state == JaxRsConfiguration.ParserState.PARAM)) {
                throw new JaxRsTemplateException(decodedStrings[8], null);
            }

            // Flushes any trailing text after the last parameter.
            addLiteralSegment(accumulator.toString(), segments);
            return segments;
        } catch (JaxRsTemplateException ex) {
            // The error is logged. When the transaction monitor and its event service both exist,
            // it is also published as an AGENT_CONFIGURATION_ERROR event with the message. The
            // method then returns null.
            logger.warn(decodedStrings[4], ex);

            TransactionMonitor tm = TransactionMonitorAgentService.getTransactionMonitor();
            if ((tm != null) && (tm.getEventService() != null)) {
                long event_ts = System.currentTimeMillis();
                Map parms = new HashMap();
                parms.put(decodedStrings[6], ex.getMessage());
                tm.getEventService().publishEvent(new AgentEventData(event_ts, NotificationSeverity.ERROR, EventType.AGENT_CONFIGURATION_ERROR, parms, decodedStrings[4]));
            }
        }

        return null;
    }

    /**
     * Empty literals are skipped, so adjacent parameters such as "{a}{b}" produce no empty part
     * between them.
     */
    private static void addLiteralSegment(String literal, List<JaxRsNamePart> list) {
        if (StringUtils.isNotEmpty(literal)) {
            JaxRsNamePart np = new JaxRsLiteralNamePart(literal);
            list.add(np);
        }
    }

    /**
     * Keyword names, checked in lower case, keep their name as written plus the format. Names
     * matching indexPattern become an indexed part. Any other name throws, and so does an indexed
     * name whose group 1 parses to the -1 fallback.
     */
    private static void addParameterSegment(String name, String format, List<JaxRsNamePart> list) throws JaxRsTemplateException {
        JaxRsNamePart np;
        if (specialKeywords.contains(name.toLowerCase())) {
            np = new JaxRsNamePart(name, format);
            list.add(np);
            return;
        }
        Matcher m = indexPattern.matcher(name.toLowerCase());
        if (m.matches()) {
            int index = StringUtils.parseInt(m.group(1), -1);
            if (index == -1) {
                throw new JaxRsTemplateException(decodedStrings[3] + m.group(1), null);
            }
            np = new JaxRsNamePart(indexedArgParam, format, Integer.valueOf(index));
            list.add(np);
            // With branchFlag nonzero, the indexed part is added and execution still reaches the
            // unknown-name throw below.
            if ((AgentFlags.branchFlag == 0)) {
                return;
            }
        }
        throw new JaxRsTemplateException(decodedStrings[2] + name + decodedStrings[1], null);
    }

    /**
     * Returns the live concurrent map, not a copy, so readers see later updates.
     */
    public static Map<String, String> getNamingOverrides() {
        return namingOverrides;
    }

    static {
        decodedStrings[0] = decodeXorChars(toXorChars(""));
    }

    static {
        decodedStrings[1] = decodeXorChars(toXorChars(""));
    }

    static {
        decodedStrings[2] = decodeXorChars(toXorChars(""));
    }

    static {
        decodedStrings[3] = decodeXorChars(toXorChars(""));
    }

    static {
        decodedStrings[4] = decodeXorChars(toXorChars(""));
    }

    static {
        decodedStrings[5] = decodeXorChars(toXorChars(""));
    }

    static {
        decodedStrings[6] = decodeXorChars(toXorChars(""));
    }

    static {
        decodedStrings[7] = decodeXorChars(toXorChars(""));
    }

    static {
        decodedStrings[8] = decodeXorChars(toXorChars(""));
    }

    static {
        decodedStrings[9] = decodeXorChars(toXorChars(""));
    }

    static {
        decodedStrings[10] = decodeXorChars(toXorChars(""));
    }

    static {
        decodedStrings[11] = decodeXorChars(toXorChars(""));
    }

    static {
        decodedStrings[12] = decodeXorChars(toXorChars(""));
    }

    /**
     * Only a one-character input is changed, XORed with 0x14; other inputs pass through as their
     * char arrays.
     */
    private static char[] toXorChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1)
            chars[0] = ((char) (chars[0] ^ 0x14));
        return chars;
    }

    // XORs each character with a key that repeats every five positions
    private static String decodeXorChars(char[] chars) {
        int i = 0;

        for (int len = chars.length; i < len; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 88;
                    break;
                case 1:
                    key = 88;
                    break;
                case 2:
                    key = 104;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 20;
                    break;
            }
            chars[i] = ((char) (chars[i] ^ key));
        }

        return new String(chars).intern();
    }

    static {
        // Runs last among the static initializers, after the keyword constants and
        // decodedStrings[11] and [12] exist. It seeds both override keys; the URI-scheme key
        // starts as the FIRST_N_SEGMENTS label, and servicePropertyChanged later overwrites both.
        specialKeywords = new HashSet();
        specialKeywords.add(additionalParam);
        specialKeywords.add(supplementaryParam);
        specialKeywords.add(leadingDefaultParam);
        specialKeywords.add(middleDefaultParam);
        specialKeywords.add(auxiliaryParam);
        specialKeywords.add(trailingDefaultParam);

        specialKeywords = Collections.unmodifiableSet(specialKeywords);

        namingOverrides.put(decodedStrings[11], "");
        namingOverrides.put(decodedStrings[12], SchemeLabels.toLabel(URISegmentScheme.FIRST_N_SEGMENTS));
    }
}
