package com.fenvetra.ee.controller.api.constants;

/** The kinds of entities of the controller's model. */
public enum EntityType {
    APPLICATION, APPLICATION_COMPONENT_NODE, BACKEND, BUSINESS_TRANSACTION, ERROR, JMX_CONFIG, RULE, SERVICE_END_POINT
}
