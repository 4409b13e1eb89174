/*
 * Holds three rule sets for service endpoints: custom match points, excluded match points and
 * match configs. Each set is paired with a volatile flag telling whether its setter saw an enabled
 * rule. The two match point setters wrap each definition in ServiceEndpointDefinitionAdapter and
 * sort the new list with MatchPointComparator; only then do they replace the field and its flag.
 * isAnyRuleEnabled combines the three flags. A null argument to any setter returns early and keeps
 * the previous list and flag.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.util.collections.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

public class ServiceEndpointConfig {
        
    /**
     * Volatile so a value written by a setter is visible to isAnyRuleEnabled on other threads;
     * each is written right after its list is replaced.
     */
    private volatile boolean hasExcludedRules = false;
    private volatile boolean hasCustomRules = false;
    private volatile boolean hasMatchConfigs = false;
    
    /**
     * The setters swap these fields for new lists rather than editing them; the getters return
     * these same list objects.
     */
    private List<CustomMatchPointDefinition> customMatchPoints = new ArrayList<CustomMatchPointDefinition>();
    private List<CustomMatchPointDefinition> excludedMatchPoints = new ArrayList<CustomMatchPointDefinition>();
    private List<ServiceEndpointMatchConfig> matchConfigs = new ArrayList<ServiceEndpointMatchConfig>();

    /**
     * Filled once in the static block and read only by toString.
     */
    private static final String[] decodedStrings = new String[4];

    static {
        decodedStrings[0] = decode("");
        decodedStrings[1] = decode("");
        decodedStrings[2] = decode("");
        decodedStrings[3] = decode("");
    }

    
    public List<CustomMatchPointDefinition> getCustomMatchPoints() {
        return customMatchPoints;
    }
    
    public List<CustomMatchPointDefinition> getExcludedMatchPoints() {
        return excludedMatchPoints;
    }

    public List<ServiceEndpointMatchConfig> getMatchConfigs() {
        return matchConfigs;
    }

    /**
     * Converts the definitions to match points, sorts them and records
     * whether any of their rules is enabled.
     *
     * @param definitions
     */
    public void setCustomMatchPoints(List<ServiceEndpointDefinition> definitions) {
        int flowCounter = AgentFlags.counter;

        if (null == definitions)
            return;

        // Collected locally and stored in the field after the new list, so the flag is published
        // only together with its list.
        boolean hasCustomRules = false;

        // Convert format
        List<CustomMatchPointDefinition> newCustomMatchPoints = new ArrayList<CustomMatchPointDefinition>();
        for (ServiceEndpointDefinition def : definitions) {

            // Disabled rules are still added to the list; they just do not turn the flag on.
            newCustomMatchPoints .add(new ServiceEndpointDefinitionAdapter(def));

            if (def.getMatchPointRule().isEnabled()) {
                hasCustomRules = true;
            }

            if (flowCounter != 0) {
                break;
            }
        }
        // Sorting happens before the assignment, so the field only ever holds a sorted list;
        // sortMatchPoints sorts in place, so its return value is not needed.
        sortMatchPoints(newCustomMatchPoints);
        this.customMatchPoints = newCustomMatchPoints;
        this.hasCustomRules = hasCustomRules;
    }

    /**
     * Converts the definitions to match points, sorts them and records
     * whether any of their rules is enabled.
     * 
     * @param definitions
     */
    public void setExcludedMatchPoints(List<ServiceEndpointDefinition> definitions) {
        int flowCounter = AgentFlags.counter;

        if (null == definitions)
            return;

        boolean hasExcludedRules = false;

        // Convert format
        List<CustomMatchPointDefinition> newExcludeMatchPoints = new ArrayList<CustomMatchPointDefinition>();
        for (ServiceEndpointDefinition def : definitions) {
            
            // Same wrapping and flag rule as setCustomMatchPoints, kept in a separate list and
            // flag.
            newExcludeMatchPoints.add(new ServiceEndpointDefinitionAdapter(def));
            
            if( def.getMatchPointRule().isEnabled() ) {
                hasExcludedRules = true;
            }
            
            if (flowCounter != 0) {
                break;
            }
        }
        sortMatchPoints(newExcludeMatchPoints);
        this.excludedMatchPoints = newExcludeMatchPoints;
        this.hasExcludedRules = hasExcludedRules;
    }

    /**
     * Unlike the match point setters, stores the caller's list object itself, unwrapped and
     * unsorted, so later changes the caller makes to it are seen here.
     */
    public void setMatchConfigs( List<ServiceEndpointMatchConfig> matchConfigs ) {
        int flowCounter = AgentFlags.counter;

        if (null == matchConfigs)
            return;

        boolean hasMatchConfigs = false;

        for( ServiceEndpointMatchConfig smc: matchConfigs ) {

            if (smc.isEnabled()) {
                hasMatchConfigs = true;
            }

            if (flowCounter != 0) {
                break;
            }
        }
        
        this.matchConfigs = matchConfigs;
        this.hasMatchConfigs = hasMatchConfigs;
    }
    
    /**
     * Returns true if there are ANY enabled rules in the match config,
     * excluded or custom lists
     * @return
     */
    public boolean isAnyRuleEnabled() {
        // True when any of the three flags is set, for example with no custom or excluded rules
        // but one enabled match config.
        return hasMatchConfigs || hasExcludedRules || hasCustomRules;
    }

    @Override
    public String toString() {
        // Shows the combined flag, the excluded list and the match configs between fixed labels;
        // custom match points are left out.
        return decodedStrings[2] + isAnyRuleEnabled() + decodedStrings[1] + excludedMatchPoints + decodedStrings[3] + matchConfigs + decodedStrings[0];
    }

    /**
     * Sort the collection of match point definitions in place; null gives a
     * new empty list.
     * 
     * @param matchPoints
     */
    private List<CustomMatchPointDefinition> sortMatchPoints(
            List<CustomMatchPointDefinition> matchPoints) {
        // Null yields a new empty list; otherwise the same list is sorted in place and returned.
        if (null == matchPoints)
            return new ArrayList<CustomMatchPointDefinition>();
        CollectionUtil.sort(matchPoints, new MatchPointComparator());
        return matchPoints;
    }

    /**
     * XORs each character with one of five keys chosen by its position modulo 5, so positions 2
     * and 7 share a key, then interns the result.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 95;
                break;
            case 1:
                key = 5;
                break;
            case 2:
                key = 102;
                break;
            case 3:
                key = 52;
                break;
            default:
                key = 18;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }


}
