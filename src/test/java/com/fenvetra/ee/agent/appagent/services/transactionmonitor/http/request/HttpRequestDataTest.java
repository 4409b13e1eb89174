/*
 * Checks that a request's network transaction is described by the class of init's second argument,
 * not its first.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class HttpRequestDataTest {

    @Test
    public void theNetworkTransactionOfARequestCarriesTheTargetsClassName() {
        HttpRequestData data = new HttpRequestData().init(new Object(), new StringBuilder(), "key");

        assertEquals(StringBuilder.class.getName(), data.getNetworkTransaction().getDescriptor());
    }
}
