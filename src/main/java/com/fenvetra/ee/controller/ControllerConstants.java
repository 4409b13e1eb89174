/*
 * Exposes three backend identity arrays under controller names; each is the very same array held
 * in BackendDiscoveryDefaults, not a copy.
 */
package com.fenvetra.ee.controller;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;

/** Identity properties of the backend types that the controller names. */
public class ControllerConstants {
    public static final BackendIdentityOption[] BACKEND_IDENTITY = BackendDiscoveryDefaults.HOST_IDENTIFICATION_PROPERTIES;
    public static final BackendIdentityOption[] RMI_EXIT_POINT = BackendDiscoveryDefaults.RMI_IDENTIFICATION_PROPERTIES;
    /**
     * The RabbitMQ name maps to the host and port options.
     */
    public static final BackendIdentityOption[] RABBITMQ_BACKEND_TYPE = BackendDiscoveryDefaults.LOWERCASE_IDENTIFICATION_PROPERTIES;
}
