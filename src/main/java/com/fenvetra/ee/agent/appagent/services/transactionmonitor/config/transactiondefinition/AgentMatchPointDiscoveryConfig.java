package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ExcludeRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchPointDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.ConstantKeys;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * Agent-side version of {@code MatchPointDiscoveryConfig}.
 *
 */
public class AgentMatchPointDiscoveryConfig extends MatchPointDiscoveryConfig
{
    private final transient Logger logger;
    /**
     * for all rules of matchType Servlet and EQUALS or INLIST className matching, the classNames are stored
     * in the HashSet below and those rules are removed from the excludes
     */
    private transient Set<String> excludedClasses = null;


    public AgentMatchPointDiscoveryConfig(boolean enabled, Object userData, ExcludeRule[] excludes, Logger logger)
    {
        super(enabled, userData, excludes);
        this.logger = logger;

        buildOptimizedSetForServletClassNameMatch(excludes);
    }

    @Override
    public void setExcludes(ExcludeRule[] excludes)
    {
        super.setExcludes(excludes);
        buildOptimizedSetForServletClassNameMatch(excludes);
    }

    public Set<String> getExcludedClasses()
    {
        return excludedClasses;
    }

    private void buildOptimizedSetForServletClassNameMatch(ExcludeRule[] excludes)
    {
        Set<ExcludeRule> tracedExcludes = null;
        // Create excludedClasses if there's a match
        Set<String> excludedClasses = null;
        if(excludes != null && excludes.length > 0)
        {
            for (ExcludeRule excludeRule : excludes)
            {
                final IMatchPointRule matchPointRule = excludeRule.getMatchPointRule();
                if(matchPointRule instanceof ServletMatchRule)
                {
                    final StringMatch className = ((ServletMatchRule)matchPointRule).getClassName();
                    if(className != null)
                    {
                        if(excludedClasses == null)
                        {
                            excludedClasses = new HashSet<String>();
                        }
                        if(tracedExcludes == null)
                        {
                            //set up the processing for this first ExcludeRule
                            tracedExcludes = new HashSet<ExcludeRule>();
                            CollectionUtil.addAll(tracedExcludes, excludes);
                        }

                        final StringMatchType type = className.getMatchType();
                        if(type == StringMatchType.EQUALS)
                        {
                            excludedClasses.add(className.getMatchPattern());
                            tracedExcludes.remove(excludeRule);
                        }
                        else if(type == StringMatchType.INLIST)
                        {
                            final String[] classNames = className.getInList();
                            for(String clazz : classNames)
                            {
                                excludedClasses.add(clazz);
                            }
                            tracedExcludes.remove(excludeRule);
                        }
                        else
                        {
                            final String lookupString = ConstantKeys.stringValue(type, type);
                            logger.debug(lookupStrings[1] + lookupString + lookupStrings[0]);
                        }
                    }
                }
            }
        }
        if(tracedExcludes != null){
            ExcludeRule[] newExcludeRules = new ExcludeRule[tracedExcludes.size()];
            CollectionUtil.copyToArray(newExcludeRules, tracedExcludes);
            super.setExcludes(newExcludeRules);
        }
        this.excludedClasses = excludedClasses;
    }
    private static final String[] lookupStrings;
    static{
        String[] strs=new String[2];
        char[] chars="".toCharArray();
        for (int i = 0, j = chars.length; i < j; i++) {
            char ch = chars[i];
            switch (i % 5) {
                case 0: ch ^= 'J'; break;
                case 1: ch ^= '\u007f'; break;
                case 2: ch ^= 'U'; break;
                case 3: ch ^= '\u0007'; break;
                default: ch ^= '`'; break;
            }
            chars[i] = ch;
        }
        strs[0]=new String(chars).intern();
        chars="".toCharArray();
        for (int i = 0, j = chars.length; i < j; i++) {
            char ch = chars[i];
            switch (i % 5) {
                case 0: ch ^= 'J'; break;
                case 1: ch ^= '\u007f'; break;
                case 2: ch ^= 'U'; break;
                case 3: ch ^= '\u0007'; break;
                default: ch ^= '`'; break;
            }
            chars[i] = ch;
        }
        strs[1]=new String(chars).intern();
        lookupStrings=strs;
    }
}
