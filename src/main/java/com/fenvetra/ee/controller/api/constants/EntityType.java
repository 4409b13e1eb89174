package com.fenvetra.ee.controller.api.constants;

/** TODO */
public enum EntityType {
    APPLICATION, APPLICATION_COMPONENT_NODE, BACKEND, BUSINESS_TRANSACTION, ERROR, JMX_CONFIG, RULE, SERVICE_END_POINT
}
