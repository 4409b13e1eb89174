package com.fenvetra.ee.controller.api.dto.jmx;

/** TODO */
public class Domains {
    private String[] domains;

    public void setDomains(String[] domains) {
        this.domains = domains;
    }
}
