/*
 * Pairs a naming scheme type string with its name-value properties, filled either by the
 * two-argument constructor or by the setters.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.NameValuePair;

/** The naming scheme of discovered business transactions and its properties. */
public class DiscoveryNamingConfig {
    private String namingSchemeType;
    /**
     * The same array reference is stored and returned, so a caller that changes the array changes
     * what the getter shows.
     */
    private NameValuePair[] properties;

    public DiscoveryNamingConfig() {
    }

    public DiscoveryNamingConfig(String namingSchemeType, NameValuePair[] properties) {
        this.namingSchemeType = namingSchemeType;
        this.properties = properties;
    }

    public String getNamingSchemeType() {
        return namingSchemeType;
    }

    public void setNamingSchemeType(String namingSchemeType) {
        this.namingSchemeType = namingSchemeType;
    }

    public NameValuePair[] getProperties() {
        return properties;
    }

    public void setProperties(NameValuePair[] properties) {
        this.properties = properties;
    }
}
