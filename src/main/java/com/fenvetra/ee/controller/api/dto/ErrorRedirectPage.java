package com.fenvetra.ee.controller.api.dto;

/** TODO */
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
