package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.FilterEntry;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.MetricHandler;

import java.util.Collections;
import java.util.List;

/** Keeps, for the app server's own MBeans, the filters of the MBeans and attributes that are collected. */
public class WebSphereMonitor {
    private final MetricHandler handler;
    private volatile List<FilterEntry> filters = Collections.emptyList();

    public WebSphereMonitor(MetricHandler handler) {
        this.handler = handler;
    }

    public void setFilters(List<FilterEntry> filters) {
        this.filters = filters == null ? Collections.<FilterEntry>emptyList() : filters;
    }
}
