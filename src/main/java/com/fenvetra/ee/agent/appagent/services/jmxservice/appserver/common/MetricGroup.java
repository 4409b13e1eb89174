/*
 * Groups metric definitions under an MBean object name, its domain and a key, as a plain holder
 * with no checks. Each setter stores its argument as given, and getDefinitions returns the list it
 * holds, so changes through it are shared.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import java.util.List;

public class MetricGroup {
    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<MetricDefinition> getDefinitions() {
        return definitions;
    }

    public void setDefinitions(List<MetricDefinition> definitions) {
        this.definitions = definitions;
    }

    @Override
    public String toString() {
        // The key is left out, and definitions print through the list's own toString, which shows
        // each definition's name and unit.
        StringBuilder builder = new StringBuilder();
        builder.append("").append(domain);
        builder.append("").append(objectName);
        builder.append("").append(definitions);
        return builder.toString();
    }

    private String objectName;
    private String domain;
    private String key;
    private List<MetricDefinition> definitions;
}
