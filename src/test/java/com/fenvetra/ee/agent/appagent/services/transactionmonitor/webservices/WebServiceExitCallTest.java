/*
 * Configures the web-service exit point with the default discovery, then builds calls over fixed
 * call contexts and compares the single property each one produces and the display name derived
 * from it; at the end it turns the configuration off. The enabled flag is read from each new call,
 * so it follows the latest configure call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitPointConfig;
import com.fenvetra.ee.controller.BackendDiscoveryDefaults;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.WebServiceExitCallConstants;
import com.fenvetra.ee.util.ConstantKeys;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/**
 * The backend of a web-service exit call under the default discovery that the exit delegate hands on from the
 * controller's config: it is identified by the called service's name, else by its transport URL, else by the stack's
 * vendor name.
 */
public class WebServiceExitCallTest {

    /**
     * Passes the constant twice to ConstantKeys.createKey, which gives the keys that the call's
     * properties are compared against.
     */
    private static String key(WebServiceExitCallConstants constant) {
        return ConstantKeys.createKey(constant, constant);
    }

    /**
     * Wraps the given service name and URL in a call context whose operation is order and whose
     * property value is null; the fallback call's first argument is null.
     */
    private static WebServiceExitCall call(final String service, final String url) {
        return new WebServiceFallbackExitCall(null, new CallContext() {
            public String getServiceName() {
                return service;
            }

            public String getTransportUrl() {
                return url;
            }

            public String getOperationName() {
                return "order";
            }

            public String getPropertyValue() {
                return null;
            }
        });
    }

    private static void configure(boolean enabled) {
        new WebServiceConfigurator().configure(new ExitPointConfig(
                Collections.singletonList(new BackendDiscovery(BackendDiscoveryDefaults.WEB_SERVICE))), enabled);
    }

    @Test
    public void backendIsNamedByServiceThenUrlThenVendorUnderTheDefaultDiscovery() throws Exception {
        configure(true);
        assertTrue(call("Orders", null).isEnabled());

        // The name is 52 characters long; the property and the display name keep only its first
        // 50.
        String longName = "OrderService0123456789012345678901234567890123456789";
        WebServiceExitCall byService = call(longName, "http://localhost:8080/orders");
        Map<String, String> properties = byService.buildProperties();
        assertEquals(Collections.singletonMap(key(WebServiceExitCallConstants.SERVICE_NAME), longName.substring(0, 50)), properties);
        assertEquals(longName.substring(0, 50), byService.buildDisplayName(properties, null));

        // An empty service name counts as absent, so the URL names the backend.
        WebServiceExitCall byUrl = call("", "http://localhost:8080/orders");
        properties = byUrl.buildProperties();
        assertEquals(Collections.singletonMap(key(WebServiceExitCallConstants.TRANSPORT_URL), "http://localhost:8080/orders"), properties);
        assertEquals("http://localhost:8080/orders", byUrl.buildDisplayName(properties, null));

        // With neither a name nor a URL, the single property is the vendor name and the display
        // name is the fallback name.
        WebServiceExitCall byVendor = call(null, null);
        properties = byVendor.buildProperties();
        assertEquals(Collections.singleton(key(WebServiceExitCallConstants.VENDOR_NAME)), properties.keySet());
        assertEquals(byVendor.getFallbackName(), byVendor.buildDisplayName(properties, null));

        configure(false);
        assertFalse(call("Orders", null).isEnabled());
    }
}
