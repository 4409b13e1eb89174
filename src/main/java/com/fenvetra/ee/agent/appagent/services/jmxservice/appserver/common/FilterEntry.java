/*
 * Parses an object-name pattern and two comma-separated name lists into lookup maps of excluded
 * attributes and operations, where the entry "*" stands for every attribute or operation.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * An MBean pattern with the attributes and operations that are left out for its MBeans;
 * "*" leaves out all of them.
 */
public class FilterEntry {

    private static final String ALL = "*";

    private final ObjectName filter;

    private final Map<String, String> excludedAttributes;

    private final Map<String, String> excludedOperations;

    public FilterEntry(String objectName, String attributes, String operations) throws MalformedObjectNameException {
        // The ObjectName constructor throws MalformedObjectNameException on a bad pattern, so an
        // entry with one is never built.
        this.filter = new ObjectName(objectName);
        this.excludedAttributes = toMap(attributes);
        this.excludedOperations = toMap(operations);
    }

    private static Map<String, String> toMap(String names) {
        // A null, empty or blank list gives an immutable empty map, which excludes nothing and
        // throws if written to.
        if (names == null || names.trim().length() == 0) {
            return Collections.emptyMap();
        }
        Map<String, String> map = new HashMap<String, String>();
        // Example: " a, ,b ,* " splits into a, a blank, b and *; the blank is dropped after
        // trimming, leaving keys a, b and *, each mapped to itself.
        for (String name : names.split(",")) {
            name = name.trim();
            if (name.length() > 0) {
                map.put(name, name);
            }
        }
        return map;
    }

    public ObjectName getFilter() {
        return filter;
    }

    public ObjectName getObjectNameFilter() {
        return getFilter();
    }

    public Map<String, String> getExcludedAttributes() {
        return excludedAttributes;
    }

    public Map<String, String> getAttributeMap() {
        return getExcludedAttributes();
    }

    public Map<String, String> getExcludedOperations() {
        return excludedOperations;
    }

    public boolean isAllAttributesExcluded() {
        return excludedAttributes.containsKey(ALL);
    }

    public boolean isAllOperationsExcluded() {
        return excludedOperations.containsKey(ALL);
    }
}
