/*
 * Loads an agent XML configuration file each time it changes and spreads its settings. The file is
 * read from `filename`, or from a bundled stream in standalone mode. Each load does four things in
 * turn: it applies top-level properties and scrub rules to `ConfigManager`, passes per-service
 * config elements to registered `ConfigElementHandler`s, and merges per-service property values
 * into `servicePropertyValues`. Listeners registered per (service, property) are notified only
 * when a stored value is new, changed or gone. Property sets pushed back in REST requests take a
 * second path, `applyNodeProperties` then `updateProperties`, and that path is skipped while the
 * local `enabled` flag is set. The first document load only records values; later loads notify
 * listeners.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.ServicePropertyRegistry;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.config.EventHandlerRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigElementHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.util.PropertyMaps;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.rest.controller.request.NodeProperties;
import com.fenvetra.ee.rest.controller.request.RestRequest2;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.DateFormatter;
import com.fenvetra.ee.util.DomPrinter;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.collections.ObjectUtils;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.ee.util.javaspecific.MapIterator;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;
import com.fenvetra.util.org.apache.log4j.helpers.FileWatchdog;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Exposes `getServiceProperties`, `addPropertyListener`, `registerElementHandler` and
 * `getProperty` to the rest of the agent, all backed by maps keyed by service name.
 */
public class XmlConfigWatchdog extends FileWatchdog implements ServicePropertyRegistry {

    /**
     * Static initialization finishes before any instance exists, so `stringTable` is already
     * filled when `setName` reads entry 44.
     */
    public XmlConfigWatchdog(String filename, ConfigChangeListener registry) {
        super(filename);
        setName(stringTable[44]);
        this.registry = registry;
        // Instance fields get their values only after `super(filename)` returns, so any
        // `doOnChange` reached from inside the superclass constructor stops at the `!active`
        // guard. Setting `active` here lets the explicit call below do the first real load.
        active = true;
        this.doOnChange();
    }

    private Document parseConfigDocument() throws IOException, SAXException, ParserConfigurationException {
        // In standalone mode the document comes from `AppAgentConfigFiles.openConfigStream()`, and
        // `filename` is not read at all.
        if (AgentKernel.getInstance().isStandalone()) {
            Document doc = XmlUtil.parseStream(AppAgentConfigFiles.openConfigStream());
            return doc;
        }
        File file = new File(filename);
        return XmlUtil.parseFile(file);
    }

    protected void doOnChange() {
        // Guards against calls made before the constructor has set `active`.
        if (!active) {
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug(stringTable[10] + DateFormatter.format(Clock.now()) + "");
        }

        // Any `Throwable` from parsing or applying is logged at warn level and swallowed, so the
        // watchdog keeps running. Steps that finished before the failure, such as `applyConfig`,
        // stay applied.
        try {
            Document doc = parseConfigDocument();

            //print the doc if trace logging is on:
            Element docElement = doc.getDocumentElement();
            if (logger.isTraceEnabled()) {
                logger.trace(stringTable[11] + DomPrinter.toXmlString(docElement));
            }

            // apply config properties
            Element topConfig = XmlUtil.getChildElement(docElement, stringTable[4]);
            // `enabled` is refreshed only when the top-level config element exists; otherwise it
            // keeps its previous value, which is false before any load.
            if (topConfig != null) {
                Map<String, String> props = XmlUtil.readPropertyMap(topConfig, stringTable[7]);
                ConfigManager.getInstance().applyConfig(props);
                enabled = ConfigManager.getInstance().getBoolean(enabledKey, false);
                logger.info(stringTable[6] + enabled);
            }
            // Bad scrub rules are caught on their own, so the service handling below still runs
            // when the rules throw `IllegalArgumentException`.
            try {
                Set patterns = SensitiveDataScrubber.parseScrubRules(docElement);
                ConfigManager.getInstance().setScrubRules(patterns);
                logger.info(stringTable[5] + patterns.size() + stringTable[9]);
            } catch (IllegalArgumentException ex) {
                logger.warn(stringTable[12], ex);
            }

            //handle the config elements/services found in the document:
            notifyElementHandlers(doc);
            // Element handlers run before the property values are merged and before listeners are
            // notified.
            applyDocument(doc);
        } catch (Throwable e) {
            logger.warn(stringTable[8], e);
        }
    }

    /**
     * For each child element named by `stringTable[7]`, merges all of its attributes into
     * `attributeOverrides` under the value of its `stringTable[13]` attribute. A later element
     * with the same name overwrites matching attribute keys and keeps the rest. Entries build up
     * across reloads. The returned map is read from those same child elements.
     */
    private Map<String, String> readAttributeOverrides(Element configElementElement) {
        List<Element> attributeOverrideElements = XmlUtil.getChildElements(configElementElement, stringTable[7]);
        for (Element attributeOverrideElement : attributeOverrideElements) {
            String propertyName = attributeOverrideElement.getAttribute(stringTable[13]);
            Map<String, String> props = XmlUtil.getAttributes(attributeOverrideElement);
            Map<String, String> existingOverrides = attributeOverrides.get(propertyName);
            if (existingOverrides == null) {
                attributeOverrides.put(propertyName, props);
            } else {
                existingOverrides.putAll(props);
            }
        }
        return XmlUtil.readPropertyMap(configElementElement, stringTable[7]);
    }

    /**
     * Returns the set of services whose values were found, stored as map keys with the dummy value
     * 1. A service listed in both sections below appears once.
     */
    Map<String, Integer> collectServiceNames(Document doc) {
        Map<String, Integer> result = new HashMap<String, Integer>();
        //collect services with config
        Element element = doc.getDocumentElement();
        // First section: services under the `stringTable[17]` element. A service counts only when
        // its `stringTable[16]` attribute parses as true through `Boolean.valueOf`, so a missing
        // attribute means disabled.
        Element services = XmlUtil.getChildElement(element, stringTable[17]);
        List<Element> serviceElements = XmlUtil.getChildElements(services, stringTable[14]);
        for (Element serviceElement : serviceElements) {
            String serviceName = XmlUtil.getAttributes(serviceElement).get(stringTable[13]);
            boolean enabled = Boolean.valueOf(XmlUtil.getAttributes(serviceElement).get(stringTable[16]));
            if (enabled) {
                Element configElementElement = XmlUtil.getChildElement(serviceElement, stringTable[4]);
                if (configElementElement != null) {
                    Map<String, String> props = readAttributeOverrides(configElementElement);
                    if (!props.isEmpty()) {
                        // override values
                        if (servicePropertyValues.get(serviceName) == null) {
                            // Values are stored here only when the service has no entry yet. A
                            // service that already has stored values keeps them in this section.
                            Map<String, String> newServProps = new HashMap<String, String>();
                            newServProps.putAll(props);
                            servicePropertyValues.put(serviceName, newServProps);
                        }
                        result.put(serviceName, 1);
                    }
                }
            }
        }

        //collect services with properties
        List<Element> serviceConfigElements = XmlUtil.getChildElements(element, stringTable[15]);
        // Second section: `stringTable[15]` elements directly under the root, naming their service
        // in the `stringTable[14]` attribute. Elements with a blank name are skipped.
        for (Element serviceConfigElement : serviceConfigElements) {
            String serviceName = XmlUtil.getAttributes(serviceConfigElement).get(stringTable[14]);

            if (!StringUtils.isBlank(serviceName)) {
                Map<String, String> props = readAttributeOverrides(serviceConfigElement);
                if (!props.isEmpty()) {
                    // tell the listeners of changed values before the stored ones are overridden
                    notifyListeners(serviceName, props);
                    // override values
                    Map<String, String> newServProps = getServiceProperties(serviceName);
                    newServProps.putAll(props);
                    servicePropertyValues.put(serviceName, newServProps);
                    result.put(serviceName, 1);
                }

            }
        }
        return result;
    }

    /** Check for changes in the xml, and notify the right listeners */
    private void applyDocument(Document doc) {
        // On the first call, values are only collected and logged, and `initialized` is then set.
        // On later calls, each collected service first loses stale properties and then has its
        // listeners notified. When `enabled` is false, later calls stop at once.
        if (initialized) {
            if (!enabled) {
                logger.info(stringTable[29]);
                // Resetting `timestamp` makes the next non-full-sync `fillNodeProperties` send 0
                // instead of the last received node-properties timestamp.
                timestamp = 0;
                return;
            }
            logger.info(stringTable[31]);
            logger.info(stringTable[33]);
            Iterator it = collectServiceNames(doc).keySet().iterator();
            while (it.hasNext()) {
                String serviceName = (String) it.next();
                Map<String, String> props = getServiceProperties(serviceName);
                if (logger.isDebugEnabled())
                    logger.debug(stringTable[30] + props + stringTable[32] + serviceName + "");

                // Stale properties are removed before notifying, so listeners see an empty-string
                // change for dropped names before any new values arrive.
                removeStaleProperties(serviceName, props);
                notifyListeners(serviceName, props);
            }
            logger.info(stringTable[34]);
            return;
        }

        Map<String, Integer> availableServices = collectServiceNames(doc);

        // log the properties of the collected services
        if (logger.isDebugEnabled()) {
            for (String s: availableServices.keySet()) {
                String serviceName = s;
                logger.debug(stringTable[28] + servicePropertyValues.get(serviceName) + "");
            }
        }

        //now write out all service props..
        if (logger.isInfoEnabled()) {
            // Logs every stored service, including services from earlier loads, not just the ones
            // collected in this pass.
            MapIterator mapIterator = servicePropertyValues.keyIterator();
            while (mapIterator.hasNext()) {
                String serviceName = (String) mapIterator.next();
                logger.info(stringTable[36] + serviceName + stringTable[35] + servicePropertyValues.get(serviceName) + "");
            }
        }
        initialized = true;
    }

    /**
     * Returns the live stored map when present, so callers that change it change the stored state.
     * Otherwise it returns a new empty map that is not stored.
     */
    public Map<String, String> getServiceProperties(String serviceName) {
        Map<String, String> props = servicePropertyValues.get(serviceName);
        if (props == null) {
            props = new HashMap<String, String>();
        }
        return props;
    }

    public void registerElementHandler(String configElementId, ConfigElementHandler handler) {
        // Keyed by service name, matching the lookup in `dispatchElement`; a second registration
        // for the same service replaces the first.
        elementHandlers.put(configElementId, handler);
    }

    public void addPropertyListener(String serviceName, String name, ServicePropertyListener listener) {

        //here we register the property name with the registry
        registry.registerProperty(serviceName, name);

        // Holds one listener per (service, property name); adding another for the same pair
        // replaces the earlier one.
        Map<String, ServicePropertyListener> listeners = servicePropertyListeners.get(serviceName);
        if (listeners == null) {
            listeners = new HashMap<String, ServicePropertyListener>();
            if (logger.isTraceEnabled()) {
                logger.trace(stringTable[38] + name + stringTable[32] + serviceName + stringTable[37] + listener + "");
            }
            listeners.put(name, listener);
            servicePropertyListeners.put(serviceName, listeners);
        } else {
            if (logger.isTraceEnabled()) {
                logger.trace(stringTable[38] + name + stringTable[32] + serviceName + stringTable[37] + listener + "");
            }
            listeners.put(name, listener);
        }
    }

    private void notifyElementHandlers(Document doc) {
        if (logger.isDebugEnabled()) {
            logger.debug(stringTable[47]);
        }
        Element element = doc.getDocumentElement();
        // Walks the same enabled-service list as `collectServiceNames`, but looks for the child
        // element `stringTable[45]` and hands it to the service's handler.
        Element servicesElement = XmlUtil.getChildElement(element, stringTable[17]);
        List<Element> serviceElements = XmlUtil.getChildElements(servicesElement, stringTable[14]);
        for (Element serviceElement : serviceElements) {
            String serviceName = XmlUtil.getAttributes(serviceElement).get(stringTable[13]);
            boolean enabled = Boolean.valueOf(XmlUtil.getAttributes(serviceElement).get(stringTable[16]));
            if (enabled) {
                Element configElementElement = XmlUtil.getChildElement(serviceElement, stringTable[45]);
                if (configElementElement != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(stringTable[46] + serviceName);
                    }
                    dispatchElement(serviceName, configElementElement);
                }
            }
        }
    }

    /**
     * Receives properties that belong to no service, plus every value change sent to listeners,
     * through `handleProperty`.
     */
    private EventHandlerRegistry configStore = new EventHandlerRegistry();

    public void addToConfigStore(Object ds) {
        configStore.register(ds);
    }

    /**
     * Snapshot of the last property map handled by `updateProperties`, taken after override values
     * are swapped in; null until the first update.
     */
    private Map<String, String> currentProperties;

    public String getProperty(String propName) {
        return currentProperties != null ? currentProperties.get(propName) : null;
    }

    private void dispatchElement(String serviceName, Element configElementElement) {
        // Services without a registered handler are only logged at debug level; their elements are
        // ignored.
        ConfigElementHandler handler = elementHandlers.get(serviceName);
        if (handler != null) {
            ElementWrapper eWrapper = new ElementWrapper(configElementElement);

            //pass the wrapper to the handler
            handler.handle(eWrapper);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug(stringTable[27] + serviceName);
            }
        }
    }

    public void updateProperties(Map<String, String> props) {
        logger.info(stringTable[25]);

        // when enabled in the local config, the controller-given properties are ignored:
        if (enabled) {
            logger.info(stringTable[23]);
            return;
        }

        PropertyMaps.normalize(props);

        Map<String, Map<String, String>> newProps = new HashMap<String, Map<String, String>>();
        // properties of one special service, applied to the config manager directly
        Map<String, String> directConfigProps = new HashMap<String, String>();
        // values replaced by the stored service properties
        Map<String, String> configProps = new HashMap<String, String>();
        Iterator<String> propNames = props.keySet().iterator();
        while (propNames.hasNext()) {
            String name = propNames.next();
            // A property with no registered service goes only to `configStore`, and is logged when
            // no store entry handles it.
            String serviceName = registry.getServiceName(name);
            // not a service property: hand it to the config store
            if (StringUtils.isEmpty(serviceName)) {
                if (!configStore.handleProperty(name, props.get(name))) {
                    logger.info(stringTable[19] + name + stringTable[26]);
                }
                continue;
            }
            // if it appears in the attribute overrides, override node properties
            Map<String, String> ao = attributeOverrides.get(name);
            String value;
            // If no override exists for the name, or its `stringTable[22]` attribute reads true
            // through `toBoolean` with default true, the pushed value wins. Otherwise the stored
            // service value replaces it. Example: pushed `p=5`, override attribute false and
            // stored `p=3`, so `p` becomes 3 both for listeners and in `currentProperties`.
            if (ao == null || StringUtils.toBoolean(ao.get(stringTable[22]), true)) {
                value = props.get(name);
            } else {
                // Override the node property with the stored service property
                value = getServiceProperties(serviceName).get(name);
                configProps.put(name, value);
                logger.info(stringTable[21] + name + stringTable[3] + value + "");
            }
            // Properties of the service named by `stringTable[20]` go straight to
            // `ConfigManager.applyConfig` and skip listeners.
            if (serviceName.equals(stringTable[20])) {
                directConfigProps.put(name, value);
                continue;
            }

            Map<String, String> servProps = newProps.get(serviceName);
            if (servProps == null) {
                servProps = new HashMap<String, String>();
                newProps.put(serviceName, servProps);
            }
            servProps.put(name, value);
        }
        // Replacement values are written back only after the loop, so the map being iterated is
        // not changed under its iterator.
        props.putAll(configProps);

        if (directConfigProps.size() > 0) {
            ConfigManager.getInstance().applyConfig(directConfigProps);
        }
        currentProperties = CollectionUtil.copyOf(props);
        logger.info(stringTable[24]);
        // Only services that appear in the pushed properties are touched; for each one, stale
        // names are removed first, then changes are notified.
        for (String serviceName : newProps.keySet()) {
            Map<String, String> servProps = newProps.get(serviceName);
            removeStaleProperties(serviceName, servProps);
            notifyListeners(serviceName, servProps);
        }
        logger.info(stringTable[18]);
    }

    /**
     * Only names that have a registered listener are considered. A name with no stored value goes
     * to `notifyPropertyChange`; otherwise the listener fires only when `ObjectUtils.areEqual`
     * reports a difference.
     */
    private void notifyListeners(String serviceName, Map<String, String> newProps) {
        Map<String, String> oldProps = servicePropertyValues.get(serviceName);
        Map<String, ServicePropertyListener> listeners = servicePropertyListeners.get(serviceName);
        if (listeners != null) {
            Iterator<String> propNames = newProps.keySet().iterator();
            while (propNames.hasNext()) {
                String name = propNames.next();

                try {
                    // Each property is wrapped in its own try, so a failing listener is logged and
                    // the remaining properties are still processed.
                    if (listeners.containsKey(name)) {
                        //notify listener only if there is a change, not always
                        if (!notifyPropertyChange(serviceName, oldProps, newProps, name, listeners.get(name))) {
                            String newValue = newProps.get(name);
                            if (logger.isDebugEnabled()) {
                                logger.debug(stringTable[39] + oldProps.get(name) + "" + newValue);
                            }
                            if (!ObjectUtils.areEqual(oldProps.get(name), newValue)) {
                                logger.debug(stringTable[42] + serviceName + "" + stringTable[41] + name + stringTable[43] + newValue + "");
                                listeners.get(name).servicePropertyChanged(serviceName, name, newValue);
                                configStore.handleProperty(name, newValue);  // pass the change on to the config store
                                // The stored value is updated only after the listener and config
                                // store return, so when a listener throws, the old value stays and
                                // the change is sent again on the next round.
                                oldProps.put(name, newValue);   //update internal state
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.error(stringTable[40] + name, e);
                }
            }
        }
    }

    /**
     * Returns true when it handled the property as first seen: the stored map is null, empty or
     * lacks the name. In that case it notifies without comparing and stores the value. It returns
     * false to let the caller compare old and new values.
     */
    private boolean notifyPropertyChange(String serviceName, Map<String, String> oldProps, Map<String, String> newProps, String name, ServicePropertyListener servicePropertyListener) {
        if (oldProps == null || oldProps.isEmpty() || !oldProps.containsKey(name)) {
            String newValue = newProps.get(name);
            logger.debug(stringTable[48] + serviceName + "" + stringTable[41] + name + stringTable[43] + newValue + "");
            servicePropertyListener.servicePropertyChanged(serviceName, name, newValue);
            configStore.handleProperty(name, newValue);  // pass the change on to the config store

            // Reassigning `oldProps` does not affect the caller's variable; the new map reaches
            // shared state only through the `put` into `servicePropertyValues`.
            if (oldProps == null) {
                oldProps = new HashMap<String, String>();
            }
            oldProps.put(name, newValue);
            servicePropertyValues.put(serviceName, oldProps);
            return true;
        }
        return false;
    }

    /**
     * A stored property counts as stale when it has a listener but is missing from `newProps`. Its
     * listener and the config store then receive an empty string, and the name is dropped from the
     * stored map. Returns false on every path, and callers ignore the result.
     */
    private boolean removeStaleProperties(String serviceName, Map<String, String> newProps) {
        Map<String, String> oldProps = servicePropertyValues.get(serviceName);
        if (oldProps == null) {
            return false;
        }
        Map<String, ServicePropertyListener> listeners = servicePropertyListeners.get(serviceName);
        if (listeners != null) {
            Iterator<String> propNames = oldProps.keySet().iterator();
            java.util.List<String> toBeRemoved = new java.util.ArrayList<String>();
            while (propNames.hasNext()) {
                String name = propNames.next();
                if (listeners.containsKey(name) && oldProps.containsKey(name) && !newProps.containsKey(name)) {
                    logger.debug(stringTable[49] + serviceName + "" + stringTable[41] + name + "");
                    toBeRemoved.add(name);
                    listeners.get(name).servicePropertyChanged(serviceName, name, "");
                    configStore.handleProperty(name, "");  // pass the change on to the config store
                }
            }
            // Names are removed after the scan, because removing from `oldProps` while iterating
            // its key set would invalidate the iterator.
            Iterator<String> iter = toBeRemoved.iterator();
            while (iter.hasNext()) {
                oldProps.remove(iter.next());
            }
        }
        return false;
    }
    // timestamp of the last node properties received
    private long timestamp = 0;

    public void fillNodeProperties(RestRequest2 request) {
        NodeProperties np;
        // A full sync sends -1; otherwise the last received timestamp is sent. For example, after
        // receiving 1200, a normal request carries 1200, and after `applyDocument` resets it, the
        // request carries 0.
        if (request.isFullSync()) {
            np = new NodeProperties(-1L, null);
        } else {
            np = new NodeProperties(timestamp, null);
        }
        request.setNodeProperties(np);
    }

    public void applyNodeProperties(RestRequest2 request) {
        NodeProperties props = request.getNodeProperties();
        // A request without node properties leaves both `timestamp` and all property state
        // unchanged.
        if (props == null) {
            return;
        }

        // The timestamp is recorded before `updateProperties`, so it advances even when those
        // properties are then ignored because `enabled` is set.
        timestamp = props.getTimestamp();
        Map<String, String> newProps = NameValuePair.convertNameValuePairsToMap(props.getNameValuePairs());

        if (logger.isDebugEnabled()) {
            logger.debug(stringTable[2] + timestamp);
            logger.debug(stringTable[1]);
            for (String key : newProps.keySet()) {
                logger.debug(stringTable[0] + key + stringTable[3] + newProps.get(key) + "");
            }
        }

        updateProperties(newProps);
    }

    /**
     * Stays false until the constructor sets it; `doOnChange` does nothing while it is false.
     */
    private boolean active = false;
    public static final String enabledKey = xorDecodeString(xorEncodeChars(""));
    static Logger logger = Logger.getLogger(xorDecodeString(xorEncodeChars("")));

    /**
     * Maps service name to property name to listener. `servicePropertyValues` below holds the last
     * value delivered or recorded for each service property and serves as the old side of every
     * change comparison.
     */
    private final BoundedMap<String, Map<String, ServicePropertyListener>> servicePropertyListeners = new BoundedMap<String, Map<String, ServicePropertyListener>>();
    private final BoundedMap<String, ConfigElementHandler> elementHandlers = new BoundedMap<String, ConfigElementHandler>();

    // Store property values by service name
    private final BoundedMap<String, Map<String, String>> servicePropertyValues = new BoundedMap<String, Map<String, String>>();
    /**
     * Keyed by property name, the `stringTable[13]` attribute of each override element, and
     * holding that element's attributes; `updateProperties` checks it.
     */
    private final BoundedMap<String, Map<String, String>> attributeOverrides = new BoundedMap<String, Map<String, String>>();

    /**
     * Supplies the property-to-service mapping used by `updateProperties` and records names from
     * `addPropertyListener`.
     */
    ConfigChangeListener registry;

    /**
     * Set from `ConfigManager` on each load that has a top-level config element; when true, pushed
     * node properties are ignored and file reloads notify listeners.
     */
    private boolean enabled;
    private boolean initialized = false;
    private static final String[] stringTable;
    static {
        // Filled index by index during class initialization, after `enabledKey` and `logger`
        // above, which run first in textual order and do not read this table.
        stringTable = new String[50];

        stringTable[ 0] = xorDecodeString(xorEncodeChars(""));
        stringTable[ 1] = xorDecodeString(xorEncodeChars(""));
        stringTable[ 2] = xorDecodeString(xorEncodeChars(""));
        stringTable[ 3] = xorDecodeString(xorEncodeChars(""));
        stringTable[ 4] = xorDecodeString(xorEncodeChars(""));
        stringTable[ 5] = xorDecodeString(xorEncodeChars(""));
        stringTable[ 6] = xorDecodeString(xorEncodeChars(""));
        stringTable[ 7] = xorDecodeString(xorEncodeChars(""));
        stringTable[ 8] = xorDecodeString(xorEncodeChars(""));
        stringTable[ 9] = xorDecodeString(xorEncodeChars(""));
        stringTable[10] = xorDecodeString(xorEncodeChars(""));
        stringTable[11] = xorDecodeString(xorEncodeChars(""));
        stringTable[12] = xorDecodeString(xorEncodeChars(""));
        stringTable[13] = xorDecodeString(xorEncodeChars(""));
        stringTable[14] = xorDecodeString(xorEncodeChars(""));
        stringTable[15] = xorDecodeString(xorEncodeChars(""));
        stringTable[16] = xorDecodeString(xorEncodeChars(""));
        stringTable[17] = xorDecodeString(xorEncodeChars(""));
        stringTable[18] = xorDecodeString(xorEncodeChars(""));
        stringTable[19] = xorDecodeString(xorEncodeChars(""));
        stringTable[20] = xorDecodeString(xorEncodeChars(""));
        stringTable[21] = xorDecodeString(xorEncodeChars(""));
        stringTable[22] = xorDecodeString(xorEncodeChars(""));
        stringTable[23] = xorDecodeString(xorEncodeChars(""));
        stringTable[24] = xorDecodeString(xorEncodeChars(""));
        stringTable[25] = xorDecodeString(xorEncodeChars(""));
        stringTable[26] = xorDecodeString(xorEncodeChars(""));
        stringTable[27] = xorDecodeString(xorEncodeChars(""));
        stringTable[28] = xorDecodeString(xorEncodeChars(""));
        stringTable[29] = xorDecodeString(xorEncodeChars(""));
        stringTable[30] = xorDecodeString(xorEncodeChars(""));
        stringTable[31] = xorDecodeString(xorEncodeChars(""));
        stringTable[32] = xorDecodeString(xorEncodeChars(""));
        stringTable[33] = xorDecodeString(xorEncodeChars(""));
        stringTable[34] = xorDecodeString(xorEncodeChars(""));
        stringTable[35] = xorDecodeString(xorEncodeChars(""));
        stringTable[36] = xorDecodeString(xorEncodeChars(""));
        stringTable[37] = xorDecodeString(xorEncodeChars(""));
        stringTable[38] = xorDecodeString(xorEncodeChars(""));
        stringTable[39] = xorDecodeString(xorEncodeChars(""));
        stringTable[40] = xorDecodeString(xorEncodeChars(""));
        stringTable[41] = xorDecodeString(xorEncodeChars(""));
        stringTable[42] = xorDecodeString(xorEncodeChars(""));
        stringTable[43] = xorDecodeString(xorEncodeChars(""));
        stringTable[44] = xorDecodeString(xorEncodeChars(""));
        stringTable[45] = xorDecodeString(xorEncodeChars(""));
        stringTable[46] = xorDecodeString(xorEncodeChars(""));
        stringTable[47] = xorDecodeString(xorEncodeChars(""));
        stringTable[48] = xorDecodeString(xorEncodeChars(""));
        stringTable[49] = xorDecodeString(xorEncodeChars(""));
    }

    /**
     * Returns a new array from `toCharArray`; a single-character input has that character XORed
     * with 0x55, and longer or empty inputs come back unchanged.
     */
    private static char[] xorEncodeChars(String baseString) {
        char[] theChars = baseString.toCharArray();
        if (theChars.length == 1) {
            theChars[0] ^= 0x55;
        }
        return theChars;
    }
    
    /**
     * XORs each character in place with a key chosen by its position modulo 5. For example, index
     * 6 gives 6 % 5 = 1 and is XORed with '2'. The result is interned, so equal results share one
     * `String` instance.
     */
    private static String xorDecodeString(char[] xoredStringChars) {
        char[] theChars = xoredStringChars;
        for (int ii = 0, n = theChars.length; ii < n; ++ii) {
            int xorVal;
            switch (ii % 5) {
                case 0 :
                    xorVal = 'H';
                    break;
                case 1 :
                    xorVal = '2';
                    break;
                case 2 :
                    xorVal = 5;
                    break;
                case 3 :
                    xorVal = 7;
                    break;
                case 4 :
                    xorVal = 'U';
                    break;
                default :
                    xorVal = 85;
            }
            theChars[ii] ^= xorVal;
        }
        return new String(theChars).intern();
    }
}
