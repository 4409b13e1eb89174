/*
 * Gathers, by reflection, the static BackendDiscoveryConfig fields of BackendDiscoveryDefaults
 * into an array in the order FieldUtils returns the fields, dropping null values and any config
 * equal to one already taken.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.BackendDiscoveryDefaults;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryConfig;
import com.fenvetra.ee.util.javaspecific.FieldUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * The backend discovery configurations that apply before the controller sends its own: each default
 * that {@link BackendDiscoveryDefaults} declares.
 */
public class MetricAccumulator {

    private MetricAccumulator() {
    }

    public static BackendDiscoveryConfig[] getBackendDiscoveryConfigs() {
        List<BackendDiscoveryConfig> configs = new ArrayList<BackendDiscoveryConfig>();
        for (Field field : FieldUtils.getFields(BackendDiscoveryDefaults.class)) {
            // Only static fields whose declared type is exactly BackendDiscoveryConfig count,
            // because the types are compared with equals; a field declared as a subtype or
            // supertype is passed over.
            if (Modifier.isStatic(field.getModifiers()) && BackendDiscoveryConfig.class.equals(field.getType())) {
                // A null target suffices here because the field was checked to be static.
                Object config = ReflectionUtil.getFieldValue(field, (Object) null);
                // contains compares with equals, so two fields holding equal configs give one
                // entry.
                if (config != null && !configs.contains(config)) {
                    configs.add((BackendDiscoveryConfig) config);
                }
            }
        }
        return configs.toArray(new BackendDiscoveryConfig[configs.size()]);
    }
}
