package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.rest.controller.request.RestRequest2;

/**
 * Adds its part to each configuration request sent to the central server.
 */
public interface RequestFiller {

    void fillRequest(RestRequest2 req);
}
