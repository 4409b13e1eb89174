/*
 * Gathers end-user-monitoring settings: script and beacon URLs, account and application keys,
 * servlet rules that include or exclude requests, injection and parsing rules, the injected script
 * template, and the automatic and enabled switches. Every field is read-only here. getDefaultValue
 * returns an instance in which every reference is null and both switches are false, so readers
 * must handle null arrays and strings.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

/** End-user monitoring: the JavaScript agent, its injection and the requests it applies to. */
public class EUMConfiguration {
    private String eumBeaconUrl;
    private String eumCloudApplicationKey;
    private String eumJSUrl;
    /**
     * The include and exclude rules are separate arrays, and either may be null, as it is in the
     * default value.
     */
    private ServletMatchRule[] excludeRules;
    private String externalJSFetchURL;
    private String frameworksToEnableAttributeInjection;
    private String globalAccountName;
    private ServletMatchRule[] includeRules;
    private String injectedJSTemplate;
    private EUMInjectionRule[] injectionRules;
    private EUMParserRule[] parsingRules;
    private boolean automatic;
    private boolean enabled;

    public String getEumBeaconUrl() {
        return eumBeaconUrl;
    }

    public String getEumCloudApplicationKey() {
        return eumCloudApplicationKey;
    }

    public String getEumJSUrl() {
        return eumJSUrl;
    }

    public ServletMatchRule[] getExcludeRules() {
        return excludeRules;
    }

    public String getExternalJSFetchURL() {
        return externalJSFetchURL;
    }

    public String getFrameworksToEnableAttributeInjection() {
        return frameworksToEnableAttributeInjection;
    }

    public String getGlobalAccountName() {
        return globalAccountName;
    }

    public ServletMatchRule[] getIncludeRules() {
        return includeRules;
    }

    public String getInjectedJSTemplate() {
        return injectedJSTemplate;
    }

    public EUMInjectionRule[] getInjectionRules() {
        return injectionRules;
    }

    public EUMParserRule[] getParsingRules() {
        return parsingRules;
    }

    public boolean isAutomatic() {
        return automatic;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Makes a fresh object on each call, so callers never share or change a common default.
     */
    public static EUMConfiguration getDefaultValue() {
        return new EUMConfiguration();
    }
}
