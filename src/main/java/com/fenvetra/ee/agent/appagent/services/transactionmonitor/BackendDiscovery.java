/*
 * Holds one backend discovery rule that is built from a BackendDiscoveryConfig, copying its name,
 * flags, priority, exit-point type, discovery conditions and identity options at construction.
 * resolveIdentities later fills three parallel arrays indexed like the identity options it is
 * given: an ExitCallKey made by BackendIdentityFactory, an identity value, and the StringMatch of
 * a discovery condition for that option. Until resolveIdentities has run, those three arrays are
 * null. Several getters are aliases, returning the property names or the matches under other
 * names.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class BackendDiscovery {

    private static Logger logger;
    private final boolean discoveryEnabled;
    private final boolean correlationEnabled;
    private final boolean supportsCorrelation;
    /**
     * Priority is the only copied config value that can change after construction, through
     * setPriority. hasPositivePriority reads the current value.
     */
    private int priority;
    private final String exitPointType;
    private final String name;
    private final BackendDiscoveryCondition[] discoveryConditions;
    private String[] identityValues;
    private StringMatch[] matches;
    private final BackendIdentityOption[] identityOptions;
    /**
     * Set to true once any identity option has a discovery condition. Only the initializer sets it
     * to false, so it stays true across later calls to resolveIdentities.
     */
    private boolean identityMatched = false;
    private boolean namePrefixed;
    private ExitCallKey[] identityResolvers;
    private final BackendDiscoveryConfig config;
    /**
     * Text pieces for logging and toString. Indexes 2 to 4 surround the name and priority, 1
     * follows each item, 0 separates the options from the conditions, 5 is the warning for a null
     * option, and 6 is a format pattern that takes an option's name.
     */
    private static final String[] strings = {decodeString(encodeToChars("")),
            decodeString(encodeToChars("")), decodeString(encodeToChars("")),
            decodeString(encodeToChars("")),
            decodeString(encodeToChars("")),
            decodeString(encodeToChars("")),
            decodeString(encodeToChars(""))};

    static {
        logger = Logger.getLogger(decodeString(encodeToChars("")));
    }

    /**
     * Every field is read from config here, so a null config throws a NullPointerException.
     */
    public BackendDiscovery(BackendDiscoveryConfig config) {
        this.config = config;
        this.name = config.getName();
        this.discoveryEnabled = config.isDiscoveryEnabled();
        this.correlationEnabled = config.isCorrelationEnabled();
        this.supportsCorrelation = config.isSupportsCorrelation();
        this.priority = config.getPriority();
        this.exitPointType = config.getExitPointType();
        this.discoveryConditions = config.getDiscoveryConditions();
        this.identityOptions = config.getIdentityOptions();
    }

    public void resolveIdentities() {
        // Passing no map makes each resolved identity value the option's own name.
        resolveIdentities(config.getIdentityOptions(), null);
    }

    /**
     * Replaces all three arrays on each call, sizing them to the argument, so a null argument
     * throws. Each option is matched by name against the config's own options, and the resolver is
     * built from the config's option. For options [host, port] with the map {host=db1}, the values
     * become [db1, null]. A null option is logged and leaves nulls at its index.
     */
    public void resolveIdentities(BackendIdentityOption[] identityOptions, Map<String, String> identityValueMap) {
        identityResolvers = new ExitCallKey[identityOptions.length];
        identityValues = new String[identityOptions.length];
        matches = new StringMatch[identityOptions.length];

        for (int index = 0; index < identityOptions.length; index++) {
            final BackendIdentityOption identityOption = identityOptions[index];
            if (identityOption == null) {
                logger.warn(strings[5]);
                continue;
            }

            // This local shadows the field and only records whether the option's name was found
            // among the config's options.
            boolean identityMatched = false;
            final BackendIdentityOption[] existingIdentityOptions = config.getIdentityOptions();
            // When the config has no identity options, no resolver or value is set and the
            // not-found message is not logged.
            if (existingIdentityOptions != null && existingIdentityOptions.length > 0) {
                for (BackendIdentityOption existingOption : existingIdentityOptions) {
                    if (identityOption.getName().equals(existingOption.getName())) {
                        identityMatched = true;
                        final ExitCallKey identity = BackendIdentityFactory.create(existingOption);
                        this.identityResolvers[index] = identity;

                        String identityValue;
                        // An empty map is treated the same as no map, so the option name is used
                        // as the value.
                        if (identityValueMap != null && !identityValueMap.isEmpty()) {
                            identityValue = identityValueMap.get(existingOption.getName());
                        } else {
                            identityValue = existingOption.getName();
                        }
                        // A name missing from the map leaves null at that index.
                        if (identityValue != null) {
                            this.identityValues[index] = identityValue;
                        }
                        break;
                    }
                }
                if (!identityMatched) {
                    logger.info(String.format(strings[6], identityOption.getName()));
                }
            }

            // The first condition whose identity name equals the option's name wins. Its match
            // goes into the same index, and later conditions with that name are ignored.
            if (config.getDiscoveryConditions() != null) {
                StringMatch match = null;
                for (BackendDiscoveryCondition condition : config.getDiscoveryConditions()) {
                    if (identityOption.getName().equals(condition.getIdentityName())) {
                        match = condition.getMatch();
                        if (identityOption.getName().equals(condition.getIdentityName())) {
                            matches[index] = match;
                            this.identityMatched = true;
                            break;
                        }
                    }
                }
            }
        }
    }

    public boolean hasPositivePriority() {
        return this.priority > 0;
    }

    @Override
    public String toString() {
        final boolean debugMode = AgentFlags.debugMode;
        // In debug mode only the first option and the first condition are written, and the shared
        // counter is bumped once per call when there is at least one option. Null option or
        // condition arrays throw here.
        final StringBuffer result = new StringBuffer();
        result.append(strings[4] + getName() + strings[2] + getPriority() + strings[3]);
        final BackendIdentityOption[] identityOptions = getIdentityOptions();
        for (BackendIdentityOption identityOption : identityOptions) {
            result.append(identityOption.toString() + strings[1]);
            if (debugMode) {
                final int counter = AgentFlags.counter;
                AgentFlags.counter = counter + 1;
                break;
            }
        }
        result.append(strings[0]);
        final BackendDiscoveryCondition[] discoveryConditions = getDiscoveryConditions();
        for (BackendDiscoveryCondition condition : discoveryConditions) {
            result.append(condition.toString() + strings[1]);
            if (debugMode) {
                break;
            }
        }
        return result.toString();
    }

    public boolean isIdentityMatched() {
        return identityMatched;
    }

    /**
     * Whether the backend names that this discovery rule makes begin with the rule's name.
     */
    public boolean isNamePrefixed() {
        return namePrefixed;
    }

    /** @return the name that calls named by this definition are displayed under when no identifying value names them */
    public String getDisplayName() {
        return name;
    }

    public String getName() {
        return name;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isDiscoveryEnabled() {
        return discoveryEnabled;
    }

    public BackendDiscoveryCondition[] getDiscoveryConditions() {
        return discoveryConditions;
    }

    public boolean isCorrelationEnabled() {
        return correlationEnabled;
    }

    public BackendIdentityOption[] getIdentityOptions() {
        return identityOptions;
    }

    public String[] getIdentityValues() {
        return identityValues;
    }

    public StringMatch[] getMatches() {
        return matches;
    }

    public ExitCallKey[] getIdentityResolvers() {
        return identityResolvers;
    }

    /** The exit-point type of the backends that this discovery names. */
    public String getBackendType() {
        return exitPointType;
    }

    /** The names of the identifying properties, in the order of the identity values. */
    public String[] getPropertyNames() {
        // A null options array gives an empty result, and a null option gives null at its index,
        // so positions line up with getIdentityValues.
        String[] names = new String[identityOptions == null ? 0 : identityOptions.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = identityOptions[i] == null ? null : identityOptions[i].getName();
        }
        return names;
    }

    /**
     * getRankedProperties, getKeyNames and getMatchVariables each return a fresh array from
     * getPropertyNames.
     */
    public String[] getRankedProperties() {
        return getPropertyNames();
    }

    public String[] getKeyNames() {
        return getPropertyNames();
    }

    public String[] getMatchVariables() {
        return getPropertyNames();
    }

    /** Whether a discovery condition matches an identifying property. */
    public boolean hasMatchConditions() {
        return isIdentityMatched();
    }

    /** The condition on each identifying property, null where it has none. */
    public StringMatch[] getMatchConditions() {
        return getMatches();
    }

    public BackendDiscoveryConfig getConfig() {
        return config;
    }


    // First step of decoding an obfuscated string literal.
    private static char[] encodeToChars(String value) {
        final char[] string = value.toCharArray();
        if (string.length == 1) {
            // A one-character input is XORed with 45, the same value as the default key below,
            // before decodeString applies its key for index 0, which is 84.
            string[0] ^= 45;
        }
        return string;
    }

    // Decodes an obfuscated string literal with a rotating XOR key.
    private static String decodeString(char[] words) {
        int n = words.length;
        char[] string = words;
        for (int i = 0; i < n; ++i) {
            int key = 0;
            // The key cycles with the position modulo 5: index 7 gives 2 and uses 118, and index 4
            // falls to the default of 45.
            switch (i % 5) {
                case 0: {
                    key = 84;
                    break;
                }
                case 1: {
                    key = 93;
                    break;
                }
                case 2: {
                    key = 118;
                    break;
                }
                case 3: {
                    key = 120;
                    break;
                }
                default: {
                    key = 45;
                    break;
                }
            }
            string[i] = (char) (string[i] ^ key);
        }
        return new String(string).intern();
    }
}
