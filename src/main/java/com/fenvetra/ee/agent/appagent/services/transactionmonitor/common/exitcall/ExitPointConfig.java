/*
 * Holds the agent's exit-point switches: per-family flags for interception, tracking and
 * asynchronous capture, plus three sets of custom exit-call names. The main constructor runs one
 * apply method per config key, and servicePropertyChanged reruns the matching one when a key
 * changes at runtime. Each apply method clears its flags, then tokenizes the value. A
 * custom-prefixed token becomes a new name set, and any other token becomes an exit point type
 * that sets one flag. Fields are volatile, and name sets are replaced whole rather than mutated,
 * so readers see either the old set or the new one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorComponent;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.ConstantKeys;
import com.fenvetra.ee.util.spi.Tokenizer;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Exit point configuration holding exit point specific flags
 */
public class ExitPointConfig implements ServicePropertyListener {


    private final static Logger LOGGER = Logger.getLogger(xorDecode(toXorChars("")));
    private static final String EMPTY = "";
    /**
     * Two spellings that applyInterceptSettings and applyTrackSettings rewrite to the WEB_SERVICE
     * name after normalizing a token.
     */
    public static final String webServiceAliasA = xorDecode(toXorChars(""));
    public static final String webServiceAliasB = xorDecode(toXorChars(""));

    /**
     * Config keys
     */
    public static final String enabledKey = xorDecode(toXorChars(""));
    public static final String interceptKey = xorDecode(toXorChars(""));
    public static final String trackKey = xorDecode(toXorChars(""));
    public static final String asyncKey = xorDecode(toXorChars(""));

    /**
     * Log messages
     */
    private static final String[] MESSAGES;

    static {
        // Twelve log texts filled once at class load; servicePropertyChanged and the apply methods
        // index into them.
        String[] messages = new String[12];
        messages[0] = xorDecode(toXorChars(""));
        messages[1] = xorDecode(toXorChars(""));
        messages[2] = xorDecode(toXorChars(""));
        messages[3] = xorDecode(toXorChars(""));
        messages[4] = xorDecode(toXorChars(""));
        messages[5] = xorDecode(toXorChars(""));
        messages[6] = xorDecode(toXorChars(""));
        messages[7] = xorDecode(toXorChars(""));
        messages[8] = xorDecode(toXorChars(""));
        messages[9] = xorDecode(toXorChars(""));
        messages[10] = xorDecode(toXorChars(""));
        messages[11] = xorDecode(toXorChars(""));
        MESSAGES = messages;
    }

    /**
     * Set to true when the services should be running at all; false otherwise.
     */
    private volatile boolean enabled = true;

    /**
     * Held true if HTTP monitoring should be intercepted
     */
    private volatile boolean httpActive = false;

    /**
     * Held true if RMI monitoring should be intercepted
     */
    private volatile boolean rmiActive = false;
    /**
     * Held true if JDBC monitoring should be intercepted
     */
    private volatile boolean jdbcActive = false;

    /**
     * Held true if JMS monitoring should be intercepted
     */
    private volatile boolean jmsActive = false;


    /**
     * Held true if cache monitoring should be intercepted
     */
    private volatile boolean cacheActive = false;


    /**
     * Held true if NoSql monitoring should be intercepted
     */
    private volatile boolean nosqlActive = false;


    /**
     * Held true if email calls should be intercepted; set by an EMAIL token in the intercept
     * setting.
     */
    private volatile boolean mailActive = false;


    /**
     * Held true if custom exit calls should be intercepted
     */
    private volatile boolean customActive = false;

    /**
     * Set to the list of custom names to intercept
     */
    private volatile Set<String> interceptedNames = new HashSet<String>();


    /**
     * HTTP OUT/Web Service calls should be stored
     */
    private volatile boolean httpTracked = false;

    /**
     * RMI calls should be stored
     */
    private volatile boolean rmiTracked = false;

    /**
     * JDBC calls should be stored
     */
    private volatile boolean jdbcTracked = false;

    /**
     * JMS calls should be stored
     */
    private volatile boolean jmsTracked = false;


    /**
     * Cache calls should be stored
     */
    private volatile boolean cacheTracked = false;


    /**
     * NoSql calls should be stored
     */
    private volatile boolean nosqlTracked = false;


    /**
     * Set by an EMAIL token in the track setting and returned by isAsyncType for EMAIL.
     */
    private volatile boolean mailTracked = false;


    /**
     * Custom exit calls should be stored
     */
    private volatile boolean customTracked = false;

    /**
     * Set to the list of interesting custom exit cals.
     */
    private volatile Set<String> trackedNames = new HashSet<String>();


    /**
     * Per-family flags set by applyAsyncSettings and read by shouldCapture, which consults them
     * for asynchronous exit calls only.
     */
    private volatile boolean asyncRmi = false;
    private volatile boolean asyncJms = false;
    private volatile boolean asyncCache = false;
    private volatile boolean asyncNosql = false;
    private volatile boolean asyncMail = false;
    private volatile boolean asyncCustom = false;

    /**
     * Set to the list of tracked names.
     */
    private volatile Set<String> asyncNames = new HashSet<String>();

    /**
     * Indexed by TransactionExitPointType ordinal in hasActiveHandler, so it needs a slot for
     * every enum constant; a null slot means no handler. Only the map-based constructor sets it.
     */
    private TransactionMonitorComponent[] exitPointHandlers;

    /**
     * Starts as an empty list; the list-based constructor replaces it with the caller's list,
     * which getBackendDiscoveries returns as is.
     */
    private List<BackendDiscovery> backendDiscoveries = new java.util.ArrayList<BackendDiscovery>();

    /**
     * Name of the CUSTOM type. A token starting with it carries a list of custom exit-call names
     * rather than a single type, and parseNameList strips it off.
     */
    private static final String customPrefix = ConstantKeys.nameOf(TransactionExitPointType.CUSTOM, TransactionExitPointType.CUSTOM) + EMPTY;

    /**
     * Construct the config from initial values from the config properties
     *
     * @param initialValues
     */
    public ExitPointConfig(Map<String, String> initialValues, TransactionMonitorComponent[] exitPointHandlers) {
        // Each apply method resets its group before parsing, so a missing key leaves that group at
        // its defaults: enabled true and every family flag false. The handler array is assigned
        // last and is not needed while parsing.
        applyEnabledSetting(initialValues.get(enabledKey));
        applyInterceptSettings(initialValues.get(interceptKey));
        applyTrackSettings(initialValues.get(trackKey));
        applyAsyncSettings(initialValues.get(asyncKey));
        this.exitPointHandlers = exitPointHandlers;
    }

    /**
     * The backend discoveries of one exit point, as handed to its handler's configure.
     */
    public ExitPointConfig(List<BackendDiscovery> backendDiscoveries) {
        // Built this way, no apply method runs and no handler array is set, so the flags keep
        // their declared defaults and hasActiveHandler has no array to read.
        this.backendDiscoveries = backendDiscoveries;
    }

    public List<BackendDiscovery> getBackendDiscoveries() {
        return backendDiscoveries;
    }

    /**
     * Return true if a handler is present for the type and it is enabled.
     */
    public boolean hasActiveHandler(TransactionExitPointType type) {
        // Needs the array to have a slot at the type's ordinal; a handler counts only when it is
        // present and reports itself enabled.
        TransactionMonitorComponent handler = exitPointHandlers[type.ordinal()];
        return handler != null && handler.isEnabled();
    }

    /**
     * Return true if any services are enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    public boolean isIntercepted(String customName) {
        // Checks the name against the set built from the custom token of the intercept setting.
        return interceptedNames.contains(customName);
    }

    public boolean isTrackedType(TransactionExitPointType type) {
        // A family counts when the intercept setting switched it on, or when an enabled handler is
        // registered for the exact type asked about. For example, an intercept value listing JMS
        // makes JMS true with no handler at all. CUSTOM depends only on customActive, and no
        // handler is consulted for it.
        switch (type) {
            case HTTP:
            case WEB_SERVICE:
                return httpActive || hasActiveHandler(type);
            case JDBC:
                return jdbcActive || hasActiveHandler(type);

            case RMI:
            case RMI_INCOMING:
            case EJB:
            case EJB_INCOMING:
                return rmiActive || hasActiveHandler(type);

            case JMS:
                return jmsActive || hasActiveHandler(type);


            case APP_SERVER_CACHE:
            case CACHE:
                return cacheActive || hasActiveHandler(type);

            case NOSQL:
                return nosqlActive || hasActiveHandler(type);


            case EMAIL:
                return mailActive || hasActiveHandler(type);

            case CUSTOM:
                return customActive;
            default:
                return false;
        }
    }

    public boolean isExcluded(String customName) {
        // Checks the name against the set built from the custom token of the track setting.
        return trackedNames.contains(customName);
    }


    /**
     * Return true if exit calls of the given type should be stored
     */
    public boolean isAsyncType(TransactionExitPointType type) {
        // Reads the flags filled by applyTrackSettings. RMI, EJB and EJB_INCOMING share
        // rmiTracked, while RMI_INCOMING and unlisted types reach the default and give false.
        switch (type) {
            case HTTP:
            case WEB_SERVICE:
                return httpTracked;
            case JDBC:
                return jdbcTracked;
            case RMI:
            case EJB:
            case EJB_INCOMING:
                return rmiTracked;
            case JMS:
                return jmsTracked;
            case APP_SERVER_CACHE:
            case CACHE:
                return cacheTracked;
            case NOSQL:
                return nosqlTracked;
            case EMAIL:
                return mailTracked;
            case CUSTOM:
                return customTracked;
            default:
                return false;
        }
    }

    public boolean isTrackedName(String customName) {
        // Checks the name against the set built from the custom token of the async setting.
        return asyncNames.contains(customName);
    }


    /**
     * Return true if the given exit call should be captured
     */
    public boolean shouldCapture(TransactionExitPointType type, ExitCall exitCall) {
        if (!exitCall.isAsync()) {
            // synchronous calls are always captured
            return true;
        }

        // For asynchronous calls the answer comes from the async flags. HTTP, WEB_SERVICE, JDBC
        // and RMI_INCOMING have no async flag and reach the default, so asynchronous calls of
        // those types are not captured.
        switch (type) {
            case RMI:
            case EJB:
            case EJB_INCOMING:
                return asyncRmi;
            case JMS:
                return asyncJms;
            case APP_SERVER_CACHE:
            case CACHE:
                return asyncCache;
            case NOSQL:
                return asyncNosql;
            case EMAIL:
                return asyncMail;
            case CUSTOM:
                return asyncCustom;
            default:
                return false;
        }

    }

    /**
     * Listen for changes in the service properties
     *
     * @param name
     * @param key
     * @param newValue
     */
    public void servicePropertyChanged(String name, String key, String newValue) {
        // The name argument is not consulted: only the key decides which apply method runs, and a
        // key matching none of the four is logged and otherwise ignored. Because each apply method
        // resets its group first, a new value replaces the old one rather than adding to it.
        LOGGER.info(MESSAGES[1] + key + MESSAGES[0] + newValue + EMPTY);

        if (key.equals(interceptKey)) {
            applyInterceptSettings(newValue);
            return;
        }

        if (key.equals(trackKey)) {
            applyTrackSettings(newValue);
            return;
        }

        if (key.equals(asyncKey)) {
            applyAsyncSettings(newValue);
            return;
        }

        if (key.equals(enabledKey)) {
            applyEnabledSetting(newValue);
        }

    }


    private void applyAsyncSettings(String config) {
        // Clears the RMI, JMS, cache, NoSQL and mail async flags so a family left out of the new
        // value is turned off; asyncCustom and asyncNames are not cleared here.
        asyncRmi = false;
        asyncJms = false;
        asyncCache = false;
        asyncNosql = false;
        asyncMail = false;

        if (StringUtils.isEmpty(config)) {
            return;
        }

        Tokenizer tokens = StringUtils.tokenize(config, EMPTY);
        while (tokens.hasNext()) {
            String token = tokens.next().trim();
            try {
                // A custom-prefixed token replaces asyncNames with a new set. Duplicate names
                // collapse, and if several such tokens appear the last one wins. Without such a
                // token the previous set stays in place.
                if (token.startsWith(customPrefix)) {    // include all the custom exit calls listed
                    List<String> customVals = parseNameList(token);
                    Set<String> customSet = new HashSet<String>(customVals.size());
                    for (String val : customVals) {
                        customSet.add(val);
                    }
                    this.asyncNames = customSet;
                    LOGGER.info(MESSAGES[6] + asyncNames);
                } else { // assume it is a single atom.
                    // Unlike the intercept and track settings, no web service alias rewriting
                    // happens here, so a token goes to parseExitPointType exactly as normalized.
                    token = StringUtils.normalize(token);
                    TransactionExitPointType type = parseExitPointType(token);
                    LOGGER.info(ConstantKeys.displayNameOf(type, type) + MESSAGES[5]);
                    // A type that parses but has no async flag, such as HTTP or JDBC, reaches the
                    // default and is only logged.
                    switch (type) {
                        case EJB:
                        case EJB_INCOMING:
                        case RMI: {
                            asyncRmi = true;
                            break;
                        }
                        case JMS: {
                            asyncJms = true;
                            break;
                        }
                        case CACHE:
                        case APP_SERVER_CACHE: {
                            asyncCache = true;
                            break;
                        }
                        case NOSQL: {
                            asyncNosql = true;
                            break;
                        }
                        case EMAIL: {
                            asyncMail = true;
                            break;
                        }
                        case CUSTOM:    // handle custom names as a group parameter rather than specific names
                            asyncCustom = true;
                            break;

                        default:
                            LOGGER.info(MESSAGES[7] + token);
                    }
                }
            } catch (Exception e) {
                // A token that fails, whether in parsing or in building the name set, is logged
                // and skipped so the remaining tokens are still applied.
                LOGGER.warn(MESSAGES[7] + token);
            }
        }

    }


    private static TransactionExitPointType parseExitPointType(String s) {
        // Each apply method wraps this call in a try block, so anything it throws affects only the
        // current token.
        return ConstantKeys.parse(TransactionExitPointType.class, s);
    }

    /**
     * Parse the set of custom names from the config value indicated by the token passed in.
     *
     * @param configValue
     */
    private List<String> parseNameList(String configValue) {
        // Skips the CUSTOM name plus one separator character, then splits the rest; with a
        // six-character name, the list starts at index 7. A token equal to the bare name makes
        // substring throw, which the caller's catch turns into a warning.
        String valueString = configValue.substring(ConstantKeys.nameOf(TransactionExitPointType.CUSTOM, TransactionExitPointType.CUSTOM).length() + 1);
        return StringUtils.split(valueString, EMPTY);
    }

    /**
     * Apply the enabled setting settings
     *
     * @param config
     */
    private void applyEnabledSetting(String config) {
        // Starts from true, so an absent or empty value enables the services. Otherwise
        // Boolean.parseBoolean gives true only for "true" in any letter case, so "TRUE" enables
        // while "yes" or "1" disables.
        enabled = true;    // default
        if (StringUtils.isEmpty(config)) {
            return;
        }

        enabled = Boolean.parseBoolean(config);

    }

    /**
     * Apply the intercept settings.
     *
     * @param config
     */
    private void applyInterceptSettings(String config) {
        // Clears the seven family intercept flags first so the new value fully defines them;
        // customActive and interceptedNames are not reset here.
        httpActive = false;
        jdbcActive = false;
        rmiActive = false;
        jmsActive = false;
        cacheActive = false;
        nosqlActive = false;
        mailActive = false;

        if (StringUtils.isEmpty(config)) {
            return;
        }

        Tokenizer tokens = StringUtils.tokenize(config, EMPTY);
        while (tokens.hasNext()) {
            String token = tokens.next().trim();
            try {
                if (token.startsWith(customPrefix)) {    // include all the custom exit calls listed
                    List<String> customVals = parseNameList(token);
                    Set<String> customSet = new HashSet<String>(customVals.size());
                    for (String val : customVals) {
                        customSet.add(val);
                    }
                    this.interceptedNames = customSet;
                    LOGGER.info(MESSAGES[3] + interceptedNames);
                } else { // assume it is a single atom.
                    // convert aliases to the full exit point type String
                    token = StringUtils.normalize(token);
                    // The aliases are compared against the normalized token and rewritten to the
                    // WEB_SERVICE name before the token is parsed.
                    if (token.equals(webServiceAliasA) || token.equals(webServiceAliasB)) {
                        token = ConstantKeys.nameOf(TransactionExitPointType.WEB_SERVICE, TransactionExitPointType.WEB_SERVICE);
                    }

                    TransactionExitPointType type = parseExitPointType(token);
                    LOGGER.info(ConstantKeys.displayNameOf(type, type) + MESSAGES[2]);
                    // WEB_SERVICE and HTTP share one flag, as do RMI with the two EJB types and
                    // the two cache types; RMI_INCOMING, CUSTOM and any other parsed type are only
                    // logged.
                    switch (type) {
                        case EJB:
                        case EJB_INCOMING:
                        case RMI: {
                            rmiActive = true;
                            break;
                        }
                        case JMS: {
                            jmsActive = true;
                            break;
                        }
                        case APP_SERVER_CACHE:
                        case CACHE: {
                            cacheActive = true;
                            break;
                        }
                        case NOSQL: {
                            nosqlActive = true;
                            break;
                        }
                        case EMAIL: {
                            mailActive = true;
                            break;
                        }

                        case WEB_SERVICE:
                        case HTTP: {
                            httpActive = true;
                            break;
                        }
                        case JDBC: {
                            jdbcActive = true;
                            break;
                        }

                        default:
                            LOGGER.info(MESSAGES[4] + token);
                    }
                }
            } catch (Exception e) {
                // A failing token is logged and skipped; flags set by earlier tokens remain set.
                LOGGER.warn(MESSAGES[4] + token);
            }
        }
    }


    private void applyTrackSettings(String config) {
        // Mirrors applyInterceptSettings: the same seven families are cleared and the same
        // custom-prefix and alias handling applies, but results go to the tracked flags and
        // trackedNames.
        httpTracked = false;
        jdbcTracked = false;
        rmiTracked = false;
        jmsTracked = false;
        cacheTracked = false;
        nosqlTracked = false;
        mailTracked = false;


        if (StringUtils.isEmpty(config)) {
            return;
        }

        Tokenizer tokens = StringUtils.tokenize(config, EMPTY);
        while (tokens.hasNext()) {
            String token = tokens.next().trim();
            try {
                if (token.startsWith(customPrefix)) { // include all the custom exit calls listed
                    List<String> customVals = parseNameList(token);
                    Set<String> customSet = new HashSet<String>(customVals.size());
                    for (String val : customVals) {
                        customSet.add(val);
                    }
                    this.trackedNames = customSet;
                    LOGGER.info(MESSAGES[11] + trackedNames);
                } else {
                    token = StringUtils.normalize(token);
                    if (token.equals(webServiceAliasA) || token.equals(webServiceAliasB)) {
                        token = ConstantKeys.nameOf(TransactionExitPointType.WEB_SERVICE, TransactionExitPointType.WEB_SERVICE);
                    }

                    TransactionExitPointType type = parseExitPointType(token);
                    LOGGER.info(MESSAGES[8] + ConstantKeys.displayNameOf(type, type) + MESSAGES[10]);
                    // A type without a tracked flag, for example CUSTOM or RMI_INCOMING, is only
                    // logged; this method never sets customTracked.
                    switch (type) {
                        case EJB:
                        case EJB_INCOMING:
                        case RMI: {
                            rmiTracked = true;
                            break;
                        }
                        case JMS: {
                            jmsTracked = true;
                            break;
                        }
                        case APP_SERVER_CACHE:
                        case CACHE: {
                            cacheTracked = true;
                            break;
                        }
                        case NOSQL: {
                            nosqlTracked = true;
                            break;
                        }
                        case EMAIL: {
                            mailTracked = true;
                            break;
                        }

                        case HTTP:
                        case WEB_SERVICE: {
                            httpTracked = true;
                            break;
                        }
                        case JDBC: {
                            jdbcTracked = true;
                            break;
                        }

                        default:
                            LOGGER.info(MESSAGES[9] + token);
                    }
                }
            } catch (Exception e) {
                LOGGER.warn(MESSAGES[9] + token);
            }
        }
    }

    /**
     * For a one-character input, flips that character with a fixed value before xorDecode runs;
     * other lengths pass through unchanged.
     */
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x48;
        }
        return chars;
    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static String xorDecode(char[] chars) {
        // XORs each character in place with a key chosen by its position modulo 5, so the keys
        // repeat every five characters. It then interns the result so equal constants share one
        // instance.
        int length = chars.length;
        for (int index = 0; length > index; ++index) {
            char c = chars[index];
            int key;
            switch (index % 5) {
                case 0: {
                    key = 51;
                    break;
                }
                case 1: {
                    key = 25;
                    break;
                }
                case 2: {
                    key = 41;
                    break;
                }
                case 3: {
                    key = 51;
                    break;
                }
                default: {
                    key = 72;
                }
            }
            chars[index] = (char) (c ^ key);
        }
        return new String(chars).intern();
    }

}
