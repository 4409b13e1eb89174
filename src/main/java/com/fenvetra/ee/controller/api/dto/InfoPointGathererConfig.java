/*
 * Defines an information point: the method to instrument, the metrics computed there, an id, a
 * name and a JSON definition string. The id, name and method can be set. The JSON text and the
 * metric array are read-only.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

/** An information point: the method to instrument and the metrics gathered there. */
public class InfoPointGathererConfig {
    private long id;
    private String jsonDefinition;
    private POJOMethodDefinition methodDefinition;
    /**
     * Each entry carries its own gatherer and time rollup, and the array may be null.
     */
    private InfoPointMetricDefinition[] metricDefinitions;
    private String name;

    public long getId() {
        return id;
    }

    public String getJsonDefinition() {
        return jsonDefinition;
    }

    public POJOMethodDefinition getMethodDefinition() {
        return methodDefinition;
    }

    public InfoPointMetricDefinition[] getMetricDefinitions() {
        return metricDefinitions;
    }

    public String getName() {
        return name;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMethodDefinition(POJOMethodDefinition methodDefinition) {
        this.methodDefinition = methodDefinition;
    }
}
