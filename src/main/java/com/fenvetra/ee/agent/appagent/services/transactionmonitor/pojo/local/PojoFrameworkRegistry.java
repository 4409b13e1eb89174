/*
 * Parses the framework resource into one definition per key, each holding a POJO entry point for
 * every class.method listed. load rebuilds the map under the object's lock, and getAll and get
 * read it under that same lock.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.local;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The local POJO frameworks, read from the agent's resource {@value #RESOURCE}: one line a
 * framework, {@code key=class.method[,class.method...]}; each method becomes a POJO entry point
 * local to the agent. Without the resource there are none.
 */
public class PojoFrameworkRegistry {
    /**
     * Looked up through this class's class loader, so the name is relative to the root of its
     * classpath.
     */
    static final String RESOURCE = "pojo-frameworks.properties";
    private static final Logger logger = Logger.getLogger(PojoFrameworkRegistry.class.getName());
    /**
     * Keeps keys in insertion order, which follows the iteration order of stringPropertyNames
     * rather than the order in the file.
     */
    private final Map<String, PojoFrameworkDefinition> definitions = new LinkedHashMap<String, PojoFrameworkDefinition>();

    public synchronized void load() {
        // Cleared first, so a reload replaces the old frameworks, and a missing or unreadable
        // resource leaves none.
        definitions.clear();
        InputStream in = PojoFrameworkRegistry.class.getClassLoader().getResourceAsStream(RESOURCE);
        if (in == null) {
            return;
        }
        Properties properties = new Properties();
        try {
            properties.load(in);
        } catch (IOException e) {
            logger.warn("Cannot read " + RESOURCE, e);
            return;
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
        for (String key : properties.stringPropertyNames()) {
            PojoFrameworkDefinition definition = new PojoFrameworkDefinition(key);
            for (String method : properties.getProperty(key).split(",")) {
                int dot = method.trim().lastIndexOf('.');
                // Requires text before the last dot: com.x.Svc.handle gives class com.x.Svc and
                // method handle, while handle, .handle or an empty item from a stray comma is
                // skipped.
                if (dot > 0) {
                    definition.getMatchPointDefinitions().add(entryPoint(key, method.trim().substring(0, dot), method.trim().substring(dot + 1)));
                }
            }
            // A key whose items were all skipped is still stored, with no entry points.
            definitions.put(key, definition);
        }
    }

    private static CustomMatchPointDefinition entryPoint(String key, String className, String methodName) {
        POJOMatchRule rule = new POJOMatchRule();
        rule.setMatchClassType(POJOMatchType.MATCHES_CLASS);
        rule.setClassMatch(new StringMatch(StringMatchType.EQUALS, className));
        rule.setMethodMatch(new StringMatch[] {new StringMatch(StringMatchType.INLIST, methodName)});
        rule.setEnabled(true);
        // Named key:class.method, e.g. web:com.x.Svc.handle, and marked local to the agent.
        CustomMatchPointDefinition definition = new CustomMatchPointDefinition(key + ":" + className + "." + methodName, rule);
        definition.setEntryPointType(TransactionEntryPointType.POJO);
        definition.setLocalToAgent();
        return definition;
    }

    public synchronized Collection<PojoFrameworkDefinition> getAll() {
        // Returns the map's live values view, so it reflects a later load.
        return definitions.values();
    }

    public synchronized PojoFrameworkDefinition get(String key) {
        return definitions.get(key);
    }
}
