package com.fenvetra.ee.agent.appagent.services.objectmonitor.config;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.memory.CustomCacheConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The object-monitor configuration entries, by configuration id and by the member (class and method,
 * or class and static field) that defines the monitored object.
 */
public final class ThresholdLookup {
    private static final Map<Long, ConfigurationEntry> entries = new ConcurrentHashMap<Long, ConfigurationEntry>();
    private static final Map<String, Long> idsByMember = new ConcurrentHashMap<String, Long>();

    private ThresholdLookup() {
    }

    /** Registers an object defined by a method or constructor. */
    public static void register(ConfigurationEntry entry) {
        entries.put(entry.getId(), entry);
        POJOMethodDefinition method = entry.getConfiguration().getCacheObject().getPojoMethod();
        if (method != null) {
            idsByMember.put(memberKey(method.getClassName(), method.getMethodName()), entry.getId());
        }
    }

    /** Registers an object held by a static field. */
    public static void registerStaticField(ConfigurationEntry entry, String className, String fieldName) {
        entries.put(entry.getId(), entry);
        idsByMember.put(memberKey(className, fieldName), entry.getId());
    }

    /** Drops the entries of the type whose ids are not in the new configuration. */
    public static void removeMissing(Set<Long> ids, ConfigurationInfo.Type type) {
        for (Iterator<ConfigurationEntry> it = entries.values().iterator(); it.hasNext();) {
            ConfigurationEntry entry = it.next();
            if (entry.getType() == type && !ids.contains(entry.getId())) {
                it.remove();
                idsByMember.values().remove(entry.getId());
            }
        }
    }

    public static ConfigurationEntry get(Long id) {
        return id == null ? null : entries.get(id);
    }

    public static ConfigurationEntry getConfiguration(Long id) {
        return get(id);
    }

    public static ConfigurationEntry findById(Long id) {
        return get(id);
    }

    public static ConfigurationEntry find(long id) {
        return get(id);
    }

    /** @return the id of the object defined by the member, or null */
    public static Long findId(String className, String memberName) {
        return idsByMember.get(memberKey(className, memberName));
    }

    /** @return the instance-count threshold of the class: null, as no configuration carries one */
    public static Long getThreshold(String className) {
        return null;
    }

    /** The configurations of all registered objects. */
    public static CustomCacheConfiguration[] getCacheConfigurations() {
        List<CustomCacheConfiguration> configurations = new ArrayList<CustomCacheConfiguration>(entries.size());
        for (ConfigurationEntry entry : entries.values()) {
            configurations.add(entry.getConfiguration());
        }
        return configurations.toArray(new CustomCacheConfiguration[configurations.size()]);
    }

    private static String memberKey(String className, String memberName) {
        return className + '#' + memberName;
    }
}
