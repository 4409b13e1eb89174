package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * The class filter of the request-header rules: any class qualifies, the rules' method signatures
 * select the header accessors; the filter carries the names of the headers that are captured.
 */
public class HeaderFilter extends AbstractInstrumentationFilter {
    private final String[] headerNames;

    public HeaderFilter(String[] headerNames) {
        this.headerNames = headerNames;
    }

    public boolean matches(ClassEvent event) {
        return true;
    }
}
