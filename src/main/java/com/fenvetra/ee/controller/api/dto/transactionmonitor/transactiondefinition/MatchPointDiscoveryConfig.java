/*
 * Describes discovery for one entry-point type: an enabled flag, a naming scheme, exclude rules,
 * naming properties, a naming config and a discovery resolution. Only the enabled flag is final.
 * The constructor also fills the scheme and the excludes, and the other three fields stay null
 * until their setters run.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.DiscoveryResolution;

import java.util.Map;

/** How business transactions of one entry-point type are discovered and named. */
public class MatchPointDiscoveryConfig {
    private final boolean enabled;
    /**
     * Typed as Object, so whatever value the constructor or setter receives is kept as is, and
     * callers must know which type they stored.
     */
    private Object namingScheme;
    /**
     * The caller's array reference is kept, and the getter returns that same array rather than a
     * copy.
     */
    private ExcludeRule[] excludes;
    private Map<String, String> namingSchemeProperties;
    private DiscoveryNamingConfig namingConfig;
    private DiscoveryResolution discoveryResolution;

    public MatchPointDiscoveryConfig(boolean enabled, Object namingScheme, ExcludeRule[] excludes) {
        this.enabled = enabled;
        this.namingScheme = namingScheme;
        this.excludes = excludes;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Object getNamingScheme() {
        return namingScheme;
    }

    public void setNamingScheme(Object namingScheme) {
        this.namingScheme = namingScheme;
    }

    public ExcludeRule[] getExcludes() {
        return excludes;
    }

    public void setExcludes(ExcludeRule[] excludes) {
        this.excludes = excludes;
    }

    public Map<String, String> getNamingSchemeProperties() {
        return namingSchemeProperties;
    }

    public void setNamingSchemeProperties(Map<String, String> namingSchemeProperties) {
        this.namingSchemeProperties = namingSchemeProperties;
    }

    public DiscoveryNamingConfig getNamingConfig() {
        return namingConfig;
    }

    public void setNamingConfig(DiscoveryNamingConfig namingConfig) {
        this.namingConfig = namingConfig;
    }

    public DiscoveryResolution getDiscoveryResolution() {
        return discoveryResolution;
    }

    public void setDiscoveryResolution(DiscoveryResolution discoveryResolution) {
        this.discoveryResolution = discoveryResolution;
    }
}
