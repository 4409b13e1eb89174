package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;

/**
 * A service endpoint definition as a custom match point, so that the business transaction
 * matchers find the endpoints: the endpoint's name, entry-point type and match rule.
 */
public class ServiceEndpointDefinitionAdapter extends CustomMatchPointDefinition {

    public ServiceEndpointDefinitionAdapter(ServiceEndpointDefinition definition) {
        super(definition.getName(), definition.getMatchPointRule());
        setEntryPointType(definition.getEntryPointType());
    }
}
