package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import java.util.Map;

/**
 * The cookies of a Play request, by name, as the transaction context keeps them.
 */
public class CookieMapWrapper {
    private final Map cookies;

    public CookieMapWrapper(Map cookies) {
        this.cookies = cookies;
    }
}
