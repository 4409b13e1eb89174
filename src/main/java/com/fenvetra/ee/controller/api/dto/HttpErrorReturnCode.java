package com.fenvetra.ee.controller.api.dto;

/** TODO */
public class HttpErrorReturnCode {
    private String lowerBound;
    private String name;
    private String upperBound;
    private boolean disable;

    public String getLowerBound() {
        return lowerBound;
    }

    public String getName() {
        return name;
    }

    public String getUpperBound() {
        return upperBound;
    }

    public boolean isDisable() {
        return disable;
    }
}
