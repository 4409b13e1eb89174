package com.fenvetra.ee.controller.api.dto;

/** TODO */
public class InfoPointGathererConfig {
    private long id;
    private String jsonDefinition;
    private String methodDefinition;
    private String metricDefinitions;
    private String name;

    public long getId() {
        return id;
    }

    public String getJsonDefinition() {
        return jsonDefinition;
    }

    public String getMethodDefinition() {
        return methodDefinition;
    }

    public String getMetricDefinitions() {
        return metricDefinitions;
    }

    public String getName() {
        return name;
    }
}
