package com.fenvetra.ee.controller.api.dto;

/** An error page that marks the requests redirected to it as errors. */
public class ErrorRedirectPage {
    private String match;
    private String name;
    private boolean disable;

    public String getMatch() {
        return match;
    }

    public String getName() {
        return name;
    }

    public boolean isDisable() {
        return disable;
    }
}
