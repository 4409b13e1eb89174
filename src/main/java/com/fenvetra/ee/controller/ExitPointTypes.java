package com.fenvetra.ee.controller;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;

/** Identity properties of the exit types that the agent names by default. */
public class ExitPointTypes {
    public static final BackendIdentityOption[] HTTP = BackendDiscoveryDefaults.HTTP_IDENTIFICATION_PROPERTIES;
    public static final BackendIdentityOption[] JDBC = BackendDiscoveryDefaults.DB_IDENTIFICATION_PROPERTIES;
    public static final BackendIdentityOption[] WEB_SERVICE = BackendDiscoveryDefaults.WEB_SERVICE_IDENTIFICATION_PROPERTIES;
}
