/*
 * Builds, once at class load, the backend discovery handlers used for exit calls and hands them
 * out through static getters. The static block first fills string-to-string property maps, mostly
 * keyed by decoded literals with values from ConstantKeys lookups of the exit-call constant
 * classes. It then pairs each fixed backend kind with a default identification property list and
 * one of those maps. Last, it scans the String constants of ExitPointConstants by reflection and
 * builds a handler for each one that a configured BackendDiscoveryConfig names as its exit point
 * sub type. These are published as one map for lookup by type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMIExitCallConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.BackendDiscoveryDefaults;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ExitPointConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPExitCallConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.JDBCExitCallConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.JMSExitCallConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.WebServiceExitCallConstants;
import com.fenvetra.ee.util.ConstantKeys;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.javaspecific.FieldUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExitPointRegistry {
    /**
     * Declared before the static block, so it is already set when the reflective scan below logs a
     * warning for a field it could not handle.
     */
    private static Logger logger = Logger.getLogger(decodeString(toMaskedChars("")));
    /**
     * Five entries, including the vendor name, and passed to webServiceHandler.
     */
    public static Map<String, String> webServiceProperties = new HashMap();
    /**
     * The same entries as webServiceProperties except the vendor name; this map goes to
     * soapHandler rather than the SOAP-named map.
     */
    public static Map<String, String> webServiceAttributes = new HashMap();
    /**
     * Holds one entry and is passed to miscHandler.
     */
    public static Map<String, String> miscProperties;
    /**
     * Passed to ejbHandler, while genericHandler receives soapProperties.
     */
    public static Map<String, String> genericProperties = new HashMap();
    /**
     * Both keys and values are decoded literals, with no ConstantKeys lookup; this map feeds
     * genericHandler.
     */
    public static Map<String, String> soapProperties;
    /**
     * Nothing in this class puts entries here; hostHandler receives the map as it stands when the
     * static block runs.
     */
    public static Map<String, String> hostProperties = new HashMap();
    public static Map<String, String> jdbcProperties;
    public static Map<String, String> httpProperties;
    public static Map<String, String> rmiProperties;
    public static Map<String, String> jmsProperties;
    public static Map<String, String> jmsDestinationProperties;
    public static Map<String, String> defaultProperties;
    public static Map<String, String> jmsHostProperties;
    public static Map<String, String> jmsAllProperties;
    /**
     * Values in this map and in lowercaseDefaults are lowercased with the default locale when the
     * map is filled.
     */
    public static Map<String, String> lowercaseProperties;
    public static Map<String, String> lowercaseDefaults;
    /**
     * Each handler field is assigned exactly once in the static block and afterwards only read
     * through the getters.
     */
    static BackendDiscovery webServiceHandler;
    static BackendDiscovery databaseHandler;
    static BackendDiscovery httpHandler;
    static BackendDiscovery rmiHandler;
    static BackendDiscovery hostHandler;
    static BackendDiscovery jmsHandler;
    static BackendDiscovery jmsDestinationHandler;
    static BackendDiscovery cacheHandler;
    static BackendDiscovery sessionHandler;
    static BackendDiscovery asyncHandler;
    static BackendDiscovery jmsFullHandler;
    static BackendDiscovery httpFullHandler;
    static BackendDiscovery soapHandler;
    static BackendDiscovery jmsHostHandler;
    static BackendDiscovery genericHandler;
    static BackendDiscovery miscHandler;
    static BackendDiscovery ejbHandler;
    static BackendDiscovery lowercaseHandler;
    static BackendDiscovery lowercaseDefaultHandler;
    /**
     * Empty until the static block ends, when it is replaced by a copy of the fully built handler
     * map.
     */
    public static Map<String, BackendDiscovery> handlersByType = new HashMap();

    static {
        // Each value comes from ConstantKeys.lookup, given the same WebServiceExitCallConstants
        // entry as both arguments.
        webServiceProperties.put(decodeString(toMaskedChars("")), ConstantKeys.lookup(WebServiceExitCallConstants.SERVICE_NAME, WebServiceExitCallConstants.SERVICE_NAME));
        webServiceProperties.put(decodeString(toMaskedChars("")), ConstantKeys.lookup(WebServiceExitCallConstants.TRANSPORT_URL, WebServiceExitCallConstants.TRANSPORT_URL));
        webServiceProperties.put(decodeString(toMaskedChars("")), ConstantKeys.lookup(WebServiceExitCallConstants.OPERATION_NAME, WebServiceExitCallConstants.OPERATION_NAME));
        webServiceProperties.put(decodeString(toMaskedChars("")), ConstantKeys.lookup(WebServiceExitCallConstants.SOAP_ACTION, WebServiceExitCallConstants.SOAP_ACTION));
        webServiceProperties.put(decodeString(toMaskedChars("")), ConstantKeys.lookup(WebServiceExitCallConstants.VENDOR_NAME, WebServiceExitCallConstants.VENDOR_NAME));
        // Same four lookups as above but without VENDOR_NAME, which is what sets this map apart
        // from webServiceProperties.
        webServiceAttributes.put(decodeString(toMaskedChars("")), ConstantKeys.lookup(WebServiceExitCallConstants.SERVICE_NAME, WebServiceExitCallConstants.SERVICE_NAME));
        webServiceAttributes.put(decodeString(toMaskedChars("")), ConstantKeys.lookup(WebServiceExitCallConstants.TRANSPORT_URL, WebServiceExitCallConstants.TRANSPORT_URL));
        webServiceAttributes.put(decodeString(toMaskedChars("")), ConstantKeys.lookup(WebServiceExitCallConstants.OPERATION_NAME, WebServiceExitCallConstants.OPERATION_NAME));
        webServiceAttributes.put(decodeString(toMaskedChars("")), ConstantKeys.lookup(WebServiceExitCallConstants.SOAP_ACTION, WebServiceExitCallConstants.SOAP_ACTION));
        // Literal-only map with seven entries and no constant lookups.
        soapProperties = new HashMap();
        soapProperties.put(decodeString(toMaskedChars("")), decodeString(toMaskedChars("")));
        soapProperties.put(decodeString(toMaskedChars("")), decodeString(toMaskedChars("")));
        soapProperties.put(decodeString(toMaskedChars("")), decodeString(toMaskedChars("")));
        soapProperties.put(decodeString(toMaskedChars("")), decodeString(toMaskedChars("")));
        soapProperties.put(decodeString(toMaskedChars("")), decodeString(toMaskedChars("")));
        soapProperties.put(decodeString(toMaskedChars("")), decodeString(toMaskedChars("")));
        soapProperties.put(decodeString(toMaskedChars("")), decodeString(toMaskedChars("")));
        // Created here rather than at declaration; it must exist before the put that follows.
        miscProperties = new HashMap();
        miscProperties.put(decodeString(toMaskedChars("")), decodeString(toMaskedChars("")));
        genericProperties.put(decodeString(toMaskedChars("")), decodeString(toMaskedChars("")));
        genericProperties.put(decodeString(toMaskedChars("")), decodeString(toMaskedChars("")));
        genericProperties.put(decodeString(toMaskedChars("")), decodeString(toMaskedChars("")));
        genericProperties.put(decodeString(toMaskedChars("")), decodeString(toMaskedChars("")));
        genericProperties.put(decodeString(toMaskedChars("")), decodeString(toMaskedChars("")));
        // Six JDBC entries: host, port, schema, vendor, major version and URL, all feeding
        // databaseHandler.
        jdbcProperties = new HashMap();
        jdbcProperties.put(decodeString(toMaskedChars("")), ConstantKeys.lookup(JDBCExitCallConstants.HOST, JDBCExitCallConstants.HOST));
        jdbcProperties.put(decodeString(toMaskedChars("")), ConstantKeys.lookup(JDBCExitCallConstants.PORT, JDBCExitCallConstants.PORT));
        jdbcProperties.put(decodeString(toMaskedChars("")), ConstantKeys.lookup(JDBCExitCallConstants.SCHEMA, JDBCExitCallConstants.SCHEMA));
        jdbcProperties.put(decodeString(toMaskedChars("")), ConstantKeys.lookup(JDBCExitCallConstants.VENDOR, JDBCExitCallConstants.VENDOR));
        jdbcProperties.put(decodeString(toMaskedChars("")), ConstantKeys.lookup(JDBCExitCallConstants.MAJOR_VERSION, JDBCExitCallConstants.MAJOR_VERSION));
        jdbcProperties.put(decodeString(toMaskedChars("")), ConstantKeys.lookup(JDBCExitCallConstants.URL, JDBCExitCallConstants.URL));
        // Four HTTP entries; this single map is shared by httpHandler and httpFullHandler.
        httpProperties = new HashMap();
        httpProperties.put(decodeString(toMaskedChars("")), ConstantKeys.lookup(HTTPExitCallConstants.HOST, HTTPExitCallConstants.HOST));
        httpProperties.put(decodeString(toMaskedChars("")), ConstantKeys.lookup(HTTPExitCallConstants.PORT, HTTPExitCallConstants.PORT));
        httpProperties.put(decodeString(toMaskedChars("")), ConstantKeys.lookup(HTTPExitCallConstants.URI, HTTPExitCallConstants.URI));
        httpProperties.put(decodeString(toMaskedChars("")), ConstantKeys.lookup(HTTPExitCallConstants.QUERY_STRING, HTTPExitCallConstants.QUERY_STRING));
        // Host, port and URL entries that feed rmiHandler.
        rmiProperties = new HashMap();
        rmiProperties.put(decodeString(toMaskedChars("")), ConstantKeys.lookup(RMIExitCallConstants.HOST, RMIExitCallConstants.HOST));
        rmiProperties.put(decodeString(toMaskedChars("")), ConstantKeys.lookup(RMIExitCallConstants.PORT, RMIExitCallConstants.PORT));
        rmiProperties.put(decodeString(toMaskedChars("")), ConstantKeys.lookup(RMIExitCallConstants.URL, RMIExitCallConstants.URL));
        // Destination name, destination type and vendor, which feed jmsHandler.
        jmsProperties = new HashMap();
        jmsProperties.put(decodeString(toMaskedChars("")), ConstantKeys.lookup(JMSExitCallConstants.DESTINATION_NAME, JMSExitCallConstants.DESTINATION_NAME));
        jmsProperties.put(decodeString(toMaskedChars("")), ConstantKeys.lookup(JMSExitCallConstants.DESTINATION_TYPE, JMSExitCallConstants.DESTINATION_TYPE));
        jmsProperties.put(decodeString(toMaskedChars("")), ConstantKeys.lookup(JMSExitCallConstants.VENDOR, JMSExitCallConstants.VENDOR));
        // Only destination name and type, which feed jmsDestinationHandler.
        jmsDestinationProperties = new HashMap();
        jmsDestinationProperties.put(decodeString(toMaskedChars("")), ConstantKeys.lookup(JMSExitCallConstants.DESTINATION_NAME, JMSExitCallConstants.DESTINATION_NAME));
        jmsDestinationProperties.put(decodeString(toMaskedChars("")), ConstantKeys.lookup(JMSExitCallConstants.DESTINATION_TYPE, JMSExitCallConstants.DESTINATION_TYPE));
        // Created empty, and no put into this map appears in this class.
        defaultProperties = new HashMap();
        // Adds HOST to the destination and vendor entries; passed to jmsHostHandler.
        jmsHostProperties = new HashMap();
        jmsHostProperties.put(decodeString(toMaskedChars("")), ConstantKeys.lookup(JMSExitCallConstants.HOST, JMSExitCallConstants.HOST));
        jmsHostProperties.put(decodeString(toMaskedChars("")), ConstantKeys.lookup(JMSExitCallConstants.DESTINATION_NAME, JMSExitCallConstants.DESTINATION_NAME));
        jmsHostProperties.put(decodeString(toMaskedChars("")), ConstantKeys.lookup(JMSExitCallConstants.DESTINATION_TYPE, JMSExitCallConstants.DESTINATION_TYPE));
        jmsHostProperties.put(decodeString(toMaskedChars("")), ConstantKeys.lookup(JMSExitCallConstants.VENDOR, JMSExitCallConstants.VENDOR));
        // Widest JMS set, with six entries adding port and major version; passed to
        // jmsFullHandler.
        jmsAllProperties = new HashMap();
        jmsAllProperties.put(decodeString(toMaskedChars("")), ConstantKeys.lookup(JMSExitCallConstants.DESTINATION_NAME, JMSExitCallConstants.DESTINATION_NAME));
        jmsAllProperties.put(decodeString(toMaskedChars("")), ConstantKeys.lookup(JMSExitCallConstants.DESTINATION_TYPE, JMSExitCallConstants.DESTINATION_TYPE));
        jmsAllProperties.put(decodeString(toMaskedChars("")), ConstantKeys.lookup(JMSExitCallConstants.HOST, JMSExitCallConstants.HOST));
        jmsAllProperties.put(decodeString(toMaskedChars("")), ConstantKeys.lookup(JMSExitCallConstants.PORT, JMSExitCallConstants.PORT));
        jmsAllProperties.put(decodeString(toMaskedChars("")), ConstantKeys.lookup(JMSExitCallConstants.MAJOR_VERSION, JMSExitCallConstants.MAJOR_VERSION));
        jmsAllProperties.put(decodeString(toMaskedChars("")), ConstantKeys.lookup(JMSExitCallConstants.VENDOR, JMSExitCallConstants.VENDOR));
        lowercaseProperties = new HashMap();
        // Only the value is lowercased; the key is used as decoded.
        lowercaseProperties.put(decodeString(toMaskedChars("")), decodeString(toMaskedChars("")).toLowerCase());
        lowercaseProperties.put(decodeString(toMaskedChars("")), decodeString(toMaskedChars("")).toLowerCase());
        lowercaseProperties.put(decodeString(toMaskedChars("")), decodeString(toMaskedChars("")).toLowerCase());
        lowercaseProperties.put(decodeString(toMaskedChars("")), decodeString(toMaskedChars("")).toLowerCase());
        lowercaseDefaults = new HashMap();
        lowercaseDefaults.put(decodeString(toMaskedChars("")), decodeString(toMaskedChars("")).toLowerCase());
        // Every property map is filled above before any handler is given one. Each handler is
        // built from a fixed BackendDiscoveryDefaults kind, then given that kind's identification
        // property list and its map.
        databaseHandler = new BackendDiscovery(BackendDiscoveryDefaults.DATABASE);
        databaseHandler.resolveIdentities(BackendDiscoveryDefaults.DB_IDENTIFICATION_PROPERTIES, jdbcProperties);
        ejbHandler = new BackendDiscovery(BackendDiscoveryDefaults.EJB);
        ejbHandler.resolveIdentities(BackendDiscoveryDefaults.EJB_IDENTIFICATION_PROPERTIES, genericProperties);
        httpHandler = new BackendDiscovery(BackendDiscoveryDefaults.HTTP);
        httpHandler.resolveIdentities(BackendDiscoveryDefaults.HTTP_IDENTIFICATION_PROPERTIES, httpProperties);
        rmiHandler = new BackendDiscovery(BackendDiscoveryDefaults.RMI);
        rmiHandler.resolveIdentities(BackendDiscoveryDefaults.RMI_IDENTIFICATION_PROPERTIES, rmiProperties);
        webServiceHandler = new BackendDiscovery(BackendDiscoveryDefaults.WEB_SERVICE);
        webServiceHandler.resolveIdentities(BackendDiscoveryDefaults.WEB_SERVICE_IDENTIFICATION_PROPERTIES, webServiceProperties);
        soapHandler = new BackendDiscovery(BackendDiscoveryDefaults.SOAP);
        soapHandler.resolveIdentities(BackendDiscoveryDefaults.SOAP_IDENTIFICATION_PROPERTIES, webServiceAttributes);
        jmsHandler = new BackendDiscovery(BackendDiscoveryDefaults.JMS);
        jmsHandler.resolveIdentities(BackendDiscoveryDefaults.JMS_IDENTIFICATION_PROPERTIES, jmsProperties);
        jmsDestinationHandler = new BackendDiscovery(BackendDiscoveryDefaults.JMS_DESTINATION);
        jmsDestinationHandler.resolveIdentities(BackendDiscoveryDefaults.JMS_DESTINATION_IDENTIFICATION_PROPERTIES, jmsDestinationProperties);
        cacheHandler = new BackendDiscovery(BackendDiscoveryDefaults.CACHE);
        // Cache, session and async handlers call resolveIdentities with no arguments and get no
        // property map.
        cacheHandler.resolveIdentities();
        sessionHandler = new BackendDiscovery(BackendDiscoveryDefaults.SESSION_DATABASE);
        sessionHandler.resolveIdentities();
        asyncHandler = new BackendDiscovery(BackendDiscoveryDefaults.ASYNC);
        asyncHandler.resolveIdentities();
        httpFullHandler = new BackendDiscovery(BackendDiscoveryDefaults.HTTP_FULL);
        httpFullHandler.resolveIdentities(BackendDiscoveryDefaults.HTTP_FULL_IDENTIFICATION_PROPERTIES, httpProperties);
        jmsHostHandler = new BackendDiscovery(BackendDiscoveryDefaults.JMS_HOST);
        jmsHostHandler.resolveIdentities(BackendDiscoveryDefaults.JMS_HOST_IDENTIFICATION_PROPERTIES, jmsHostProperties);
        genericHandler = new BackendDiscovery(BackendDiscoveryDefaults.GENERIC);
        // Gets soapProperties, not genericProperties, which went to ejbHandler.
        genericHandler.resolveIdentities(BackendDiscoveryDefaults.GENERIC_SERVICE_IDENTIFICATION_PROPERTIES, soapProperties);
        miscHandler = new BackendDiscovery(BackendDiscoveryDefaults.MISC);
        miscHandler.resolveIdentities(BackendDiscoveryDefaults.MISC_IDENTIFICATION_PROPERTIES, miscProperties);
        jmsFullHandler = new BackendDiscovery(BackendDiscoveryDefaults.JMS_FULL);
        jmsFullHandler.resolveIdentities(BackendDiscoveryDefaults.JMS_FULL_IDENTIFICATION_PROPERTIES, jmsAllProperties);
        hostHandler = new BackendDiscovery(BackendDiscoveryDefaults.HOST);
        hostHandler.resolveIdentities(BackendDiscoveryDefaults.HOST_IDENTIFICATION_PROPERTIES, hostProperties);
        lowercaseHandler = new BackendDiscovery(BackendDiscoveryDefaults.LOWERCASE);
        lowercaseHandler.resolveIdentities(BackendDiscoveryDefaults.LOWERCASE_IDENTIFICATION_PROPERTIES, lowercaseProperties);
        lowercaseDefaultHandler = new BackendDiscovery(BackendDiscoveryDefaults.LOWERCASE_DEFAULTS);
        lowercaseDefaultHandler.resolveIdentities(BackendDiscoveryDefaults.LOWERCASE_DEFAULTS_IDENTIFICATION_PROPERTIES, lowercaseDefaults);
        // Register a handler for every exit point sub type constant that has a matching discovery config
        Map<String, BackendDiscovery> handlers = new HashMap();
        // Collected into a local map first, so handlersByType only ever holds the empty initial
        // map or the complete result.
        List<Field> fields = FieldUtils.getFields(ExitPointConstants.class);
        BackendDiscoveryConfig[] configs = MetricAccumulator.getBackendDiscoveryConfigs();
        for (Field field : fields) {
            try {
                // The null receiver reads a static field; any failure here, or in the matching
                // below, lands in the catch for this field only.
                Object value = ReflectionUtil.getFieldValue(field, (Object) null);
                // Null values and non-String constants are skipped without a warning.
                if ((value != null) && ((value instanceof String))) {
                    String type = (String) value;
                    // Every config is checked; if two configs name the same sub type, each builds
                    // a handler and the later put replaces the earlier one.
                    for (BackendDiscoveryConfig config : configs) {
                        if (type.equals(config.getExitPointSubType())) {
                            // Unlike the fixed handlers, these are built from the config itself
                            // and resolved with no property map.
                            BackendDiscovery handler = new BackendDiscovery(config);
                            handler.resolveIdentities();
                            handlers.put(type, handler);
                        }
                    }
                }
            } catch (Exception e) {
                // The failing Field is appended to the message, and the loop goes on to the next
                // constant.
                logger.warn(decodeString(toMaskedChars("")) + field);
            }
        }
        // Published once, after the scan ends; keys are the constant string values, not the field
        // names.
        handlersByType = CollectionUtil.copyOf(handlers);
    }

    /**
     * Like the other getters below, returns the handler built at class load, so callers share one
     * instance per kind.
     */
    public static BackendDiscovery getWebServiceHandler() {
        return webServiceHandler;
    }

    public static BackendDiscovery getSoapHandler() {
        return soapHandler;
    }

    public static BackendDiscovery getJmsHostHandler() {
        return jmsHostHandler;
    }

    public static BackendDiscovery getHttpFullHandler() {
        return httpFullHandler;
    }

    public static BackendDiscovery getGenericHandler() {
        return genericHandler;
    }

    public static BackendDiscovery getMiscHandler() {
        return miscHandler;
    }

    public static BackendDiscovery getEjbHandler() {
        return ejbHandler;
    }

    public static BackendDiscovery getDatabaseHandler() {
        return databaseHandler;
    }

    public static BackendDiscovery getHttpHandler() {
        return httpHandler;
    }

    public static BackendDiscovery getRmiHandler() {
        return rmiHandler;
    }

    public static BackendDiscovery getHostHandler() {
        return hostHandler;
    }

    public static BackendDiscovery getJmsHandler() {
        return jmsHandler;
    }

    public static BackendDiscovery getJmsDestinationHandler() {
        return jmsDestinationHandler;
    }

    public static BackendDiscovery getCacheHandler() {
        return cacheHandler;
    }

    public static BackendDiscovery getSessionHandler() {
        return sessionHandler;
    }

    public static BackendDiscovery getJmsFullHandler() {
        return jmsFullHandler;
    }

    public static BackendDiscovery getLowercaseHandler() {
        return lowercaseHandler;
    }

    public static BackendDiscovery getLowercaseDefaultHandler() {
        return lowercaseDefaultHandler;
    }

    /**
     * Looks up the handler built from a matching config for this sub type string; per the Map
     * contract, a type that no config matched yields null.
     */
    public static BackendDiscovery getHandler(String type) {
        return handlersByType.get(type);
    }

    // First stage of decoding an obfuscated string literal
    private static char[] toMaskedChars(String value) {
        // toCharArray gives a fresh array, which both helpers then change in place.
        char[] arr = value.toCharArray();
        int length = arr.length;
        // Only a one-character input is XORed with 0x6A here; longer input passes through
        // unchanged to decodeString.
        if (length == 1) {
            arr[0] = ((char) (arr[0] ^ 0x6A));
        }
        return arr;
    }

    // Second stage: XOR each char with a five-value rolling mask
    private static String decodeString(char[] arr) {
        int length = arr.length;
        // Alias, not a copy: the loop rewrites the caller's array in place.
        char[] decoded = arr;
        for (int i = 0; (length = length) > i; i++) {
            int mask;
            // The mask cycles with the index modulo 5; for example, index 7 gives 7 % 5 = 2 and
            // uses 105.
            switch (i % 5) {
                case 0:
                    mask = 66;
                    break;
                case 1:
                    mask = 45;
                    break;
                case 2:
                    mask = 105;
                    break;
                case 3:
                    mask = 16;
                    break;
                default:
                    mask = 106;
                    break;
            }
            decoded[i] = ((char) (decoded[i] ^ mask));
        }
        // intern makes equal decoded strings share one canonical instance.
        return new String(decoded).intern();
    }
}
