package com.fenvetra.ee.rest;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

/**
 * Command URLs are stored with their ${name} references resolved from the system properties;
 * a reference without a value stays as it is.
 */
public class RestRequestRegistryTest {

    @Test
    public void commandUrlsResolveSystemProperties() {
        System.setProperty("restRegistryTest.host", "ctl.local");
        RestRequestRegistry registry = new RestRequestRegistry(Collections.singletonList(new RestRequestConfig(
                "poll", "http://${restRegistryTest.host}/${restRegistryTest.none}/poll", null, RESTArgumentType.STRING)));
        assertEquals("http://ctl.local/${restRegistryTest.none}/poll", registry.getUrl("poll"));
    }
}
