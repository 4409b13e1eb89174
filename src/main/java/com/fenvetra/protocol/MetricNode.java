/*
 * Collects path segments and key:value properties in the order they are added, plus an optional
 * trailing name, and renders them joined by '|'. The add, append and put variants all delegate to
 * addSegment or addProperty and return this for chaining. copy keeps the parts and the name apart,
 * while createChild folds the name into the child's parts so the child can take a name of its own.
 */
package com.fenvetra.protocol;

import java.util.ArrayList;
import java.util.List;

/** Builds a metric path: segments and name:value properties joined by '|'. */
public class MetricNode {
    private static final String SEPARATOR = "|";

    private final MetricScope scope;
    private final List<String> parts;
    private String name;

    public MetricNode(MetricScope scope) {
        this.scope = scope;
        this.parts = new ArrayList<String>();
    }

    public MetricNode(String name) {
        // A null name leaves the node with no segments, so its path is the empty string.
        this((MetricScope) null);
        if (name != null) {
            parts.add(name);
        }
    }

    private MetricNode(MetricScope scope, List<String> parts) {
        this.scope = scope;
        // Copies the list, so the new node can grow without changing the node it came from.
        this.parts = new ArrayList<String>(parts);
    }

    public MetricNode addSegment(String segment) {
        parts.add(segment);
        return this;
    }

    public MetricNode add(String segment) {
        return addSegment(segment);
    }

    public MetricNode append(String segment) {
        return addSegment(segment);
    }

    public MetricNode addProperty(String key, String value) {
        // A property becomes one segment, so addProperty("tier", "web") after addSegment("BT")
        // gives "BT|tier:web".
        parts.add(key + ":" + value);
        return this;
    }

    public MetricNode add(String key, String value) {
        return addProperty(key, value);
    }

    public MetricNode addKeyValue(String key, String value) {
        return addProperty(key, value);
    }

    public MetricNode put(String key, String value) {
        return addProperty(key, value);
    }

    public MetricNode copy() {
        MetricNode copy = new MetricNode(scope, parts);
        copy.name = name;
        return copy;
    }

    /** A node below this one: this path, with a name of its own set later. */
    public MetricNode createChild() {
        // The parent's name becomes a fixed part of the child: a parent with parts [A] and name B
        // gives a child whose path is A|B until it gets a name.
        return new MetricNode(scope, getPathParts());
    }

    public void setName(String name) {
        this.name = name;
    }

    private List<String> getPathParts() {
        List<String> all = new ArrayList<String>(parts);
        // The name always comes last, even after segments added once it was set.
        if (name != null) {
            all.add(name);
        }
        return all;
    }

    public String getPath() {
        StringBuilder path = new StringBuilder();
        for (String part : getPathParts()) {
            // The separator goes only between parts, so the path has no leading or trailing '|';
            // an empty part still yields adjacent separators, as parts A, empty, B give "A||B".
            if (path.length() > 0) {
                path.append(SEPARATOR);
            }
            path.append(part);
        }
        return path.toString();
    }

    public String serialize() {
        return getPath();
    }

    @Override
    public String toString() {
        return getPath();
    }
}
