/*
 * Builds, once at class load, the fixed backend discovery settings: for each exit point type, the
 * properties whose values identify a backend. The options method turns enum constant names into
 * identity arrays, several fields reuse one array, and config wraps an exit type and an array into
 * a BackendDiscoveryConfig. Static fields run in textual order, so each array is set before the
 * aliases and configs that read it.
 */
package com.fenvetra.ee.controller;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPExitCallConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.JDBCExitCallConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.JMSExitCallConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.WebServiceExitCallConstants;

/** The backend discovery that applies until the controller sends its own: per exit type, the identity properties. */
public class BackendDiscoveryDefaults {
    /**
     * One option per JDBC exit constant, in the enum's declaration order, since values() returns
     * them that way.
     */
    public static final BackendIdentityOption[] DB_IDENTIFICATION_PROPERTIES = options(JDBCExitCallConstants.values());
    public static final BackendIdentityOption[] HTTP_IDENTIFICATION_PROPERTIES = options(HTTPExitCallConstants.values());
    /**
     * The same array object as HTTP_IDENTIFICATION_PROPERTIES, not a copy, so an element replaced
     * through either name shows in both.
     */
    public static final BackendIdentityOption[] HTTP_FULL_IDENTIFICATION_PROPERTIES = HTTP_IDENTIFICATION_PROPERTIES;
    public static final BackendIdentityOption[] WEB_SERVICE_IDENTIFICATION_PROPERTIES = options(WebServiceExitCallConstants.values());
    /**
     * This and the next field share the web service array, so both identify by every web service
     * property.
     */
    public static final BackendIdentityOption[] SOAP_IDENTIFICATION_PROPERTIES = WEB_SERVICE_IDENTIFICATION_PROPERTIES;
    public static final BackendIdentityOption[] GENERIC_SERVICE_IDENTIFICATION_PROPERTIES = WEB_SERVICE_IDENTIFICATION_PROPERTIES;
    public static final BackendIdentityOption[] JMS_IDENTIFICATION_PROPERTIES = options(JMSExitCallConstants.values());
    /**
     * Only the destination name and type, in that order; the option names are the constants'
     * names.
     */
    public static final BackendIdentityOption[] JMS_DESTINATION_IDENTIFICATION_PROPERTIES =
            options(JMSExitCallConstants.DESTINATION_NAME, JMSExitCallConstants.DESTINATION_TYPE);
    public static final BackendIdentityOption[] JMS_FULL_IDENTIFICATION_PROPERTIES = JMS_IDENTIFICATION_PROPERTIES;
    /**
     * Host and port of the JMS constants only, without the destination properties.
     */
    public static final BackendIdentityOption[] JMS_HOST_IDENTIFICATION_PROPERTIES =
            options(JMSExitCallConstants.HOST, JMSExitCallConstants.PORT);
    public static final BackendIdentityOption[] HOST_IDENTIFICATION_PROPERTIES =
            options(HTTPExitCallConstants.HOST, HTTPExitCallConstants.PORT);
    /**
     * Mixes constants of two enums; options keep only name(), so this gives three options HOST,
     * PORT and URL.
     */
    public static final BackendIdentityOption[] RMI_IDENTIFICATION_PROPERTIES =
            options(HTTPExitCallConstants.HOST, HTTPExitCallConstants.PORT, JDBCExitCallConstants.URL);
    /**
     * EJB reuses the RMI array and the last three reuse the host array, so changing one of those
     * arrays changes all its aliases.
     */
    public static final BackendIdentityOption[] EJB_IDENTIFICATION_PROPERTIES = RMI_IDENTIFICATION_PROPERTIES;
    public static final BackendIdentityOption[] MISC_IDENTIFICATION_PROPERTIES = HOST_IDENTIFICATION_PROPERTIES;
    public static final BackendIdentityOption[] LOWERCASE_IDENTIFICATION_PROPERTIES = HOST_IDENTIFICATION_PROPERTIES;
    public static final BackendIdentityOption[] LOWERCASE_DEFAULTS_IDENTIFICATION_PROPERTIES = HOST_IDENTIFICATION_PROPERTIES;

    /**
     * Same options as SESSION_DATABASE below; the two differ only in exit type, JDBC versus DB.
     */
    public static final BackendDiscoveryConfig DATABASE = config(TransactionExitPointType.JDBC, DB_IDENTIFICATION_PROPERTIES);
    public static final BackendDiscoveryConfig SESSION_DATABASE = config(TransactionExitPointType.DB, DB_IDENTIFICATION_PROPERTIES);
    public static final BackendDiscoveryConfig HTTP = config(TransactionExitPointType.HTTP, HTTP_IDENTIFICATION_PROPERTIES);
    /**
     * Same type and same array as HTTP, so equal in content but a separate config object.
     */
    public static final BackendDiscoveryConfig HTTP_FULL = config(TransactionExitPointType.HTTP, HTTP_FULL_IDENTIFICATION_PROPERTIES);
    public static final BackendDiscoveryConfig WEB_SERVICE = config(TransactionExitPointType.WEB_SERVICE, WEB_SERVICE_IDENTIFICATION_PROPERTIES);
    public static final BackendDiscoveryConfig SOAP = config(TransactionExitPointType.WEB_SERVICE, SOAP_IDENTIFICATION_PROPERTIES);
    /**
     * GENERIC, MISC and LOWERCASE_DEFAULTS all use the CUSTOM type; GENERIC identifies by the web
     * service properties, the other two by host and port.
     */
    public static final BackendDiscoveryConfig GENERIC = config(TransactionExitPointType.CUSTOM, GENERIC_SERVICE_IDENTIFICATION_PROPERTIES);
    public static final BackendDiscoveryConfig JMS = config(TransactionExitPointType.JMS, JMS_IDENTIFICATION_PROPERTIES);
    public static final BackendDiscoveryConfig JMS_DESTINATION = config(TransactionExitPointType.JMS, JMS_DESTINATION_IDENTIFICATION_PROPERTIES);
    public static final BackendDiscoveryConfig JMS_FULL = config(TransactionExitPointType.JMS, JMS_FULL_IDENTIFICATION_PROPERTIES);
    public static final BackendDiscoveryConfig JMS_HOST = config(TransactionExitPointType.JMS, JMS_HOST_IDENTIFICATION_PROPERTIES);
    public static final BackendDiscoveryConfig RMI = config(TransactionExitPointType.RMI, RMI_IDENTIFICATION_PROPERTIES);
    public static final BackendDiscoveryConfig EJB = config(TransactionExitPointType.EJB, EJB_IDENTIFICATION_PROPERTIES);
    public static final BackendDiscoveryConfig CACHE = config(TransactionExitPointType.CACHE, HOST_IDENTIFICATION_PROPERTIES);
    public static final BackendDiscoveryConfig ASYNC = config(TransactionExitPointType.CUSTOM_ASYNC, MISC_IDENTIFICATION_PROPERTIES);
    public static final BackendDiscoveryConfig HOST = config(TransactionExitPointType.NETWORK, HOST_IDENTIFICATION_PROPERTIES);
    public static final BackendDiscoveryConfig MISC = config(TransactionExitPointType.CUSTOM, MISC_IDENTIFICATION_PROPERTIES);
    /**
     * The only config of the RABBITMQ type here, identified by host and port.
     */
    public static final BackendDiscoveryConfig LOWERCASE = config(TransactionExitPointType.RABBITMQ, LOWERCASE_IDENTIFICATION_PROPERTIES);
    public static final BackendDiscoveryConfig LOWERCASE_DEFAULTS = config(TransactionExitPointType.CUSTOM, LOWERCASE_DEFAULTS_IDENTIFICATION_PROPERTIES);

    /**
     * Each constant becomes a new option named by its name(), in argument order; no arguments give
     * an empty array, and a null element throws NullPointerException.
     */
    private static BackendIdentityOption[] options(Enum<?>... properties) {
        BackendIdentityOption[] options = new BackendIdentityOption[properties.length];
        for (int i = 0; i < properties.length; i++) {
            options[i] = new BackendIdentityOption(properties[i].name());
        }
        return options;
    }

    /**
     * Passes the exit type's name() as both of the first two constructor arguments; for HTTP both
     * are the text HTTP.
     */
    private static BackendDiscoveryConfig config(TransactionExitPointType type, BackendIdentityOption[] options) {
        return new BackendDiscoveryConfig(type.name(), type.name(), options);
    }
}
