package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import static org.junit.Assert.assertEquals;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.URISegmentNamer;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * REST entry points are named from the first segments of their path: CXF endpoints by the segment count of the
 * CXF property, JAX-RS resources by the segment settings of the JAX-RS naming.
 */
public class CxfPathNamingTest {

    @Test
    public void pathsAreCutToTheirFirstSegments() {
        CxfPathNaming.setSegmentCount(2);
        assertEquals("/shop/orders", CxfPathNaming.name("/shop//orders/42/items"));
        CxfPathNaming.setSegmentCount(WebServicesMonitorService.DEFAULT_SEGMENT_COUNT);
        assertEquals("/shop/orders/42", CxfPathNaming.name("shop/orders/42/items"));

        Map<String, String> settings = new HashMap<String, String>();
        settings.put("count", "1");
        settings.put("scheme", "first-n-segments");
        assertEquals("/shop", URISegmentNamer.buildName("/shop/orders/42", settings));
        settings.put("count", "");
        assertEquals("/shop/orders/42", URISegmentNamer.buildName("/shop/orders/42/", settings));
        assertEquals("/", URISegmentNamer.buildName("/", settings));
    }
}
