/*
 * Manages the derived metrics defined in the agent's XML configuration, registering each with the
 * metric registry behind a DerivedMetricAggregator. setServiceContext subscribes this service to
 * config changes, configure stores the initial element, and allServicesStarted fetches the
 * registry and performs the first refresh. Later config changes arrive through handle, which
 * replaces the stored element and refreshes again. Each refresh unregisters the previously
 * registered set before parsing and registering the new one, so the registry reflects only the
 * latest configuration.
 */
package com.fenvetra.ee.agent.appagent.services.derivedmetric;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.AppAgentException;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigElementHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.Service;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceStopException;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.ElementWrapper;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricRegistry;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

public class DerivedMetricService implements Service, ConfigElementHandler {
    private static final Logger LOGGER = Logger.getLogger(xorDecode(xorChars("")));
    private AgentContext serviceContext;
    /**
     * Definitions currently registered; null after a refresh that unregistered the old set but
     * then found no Element config or threw while parsing.
     */
    private List<DerivedMetricDefinition> metrics = new ArrayList<DerivedMetricDefinition>();
    private MetricRegistry metricRegistry;
    /**
     * Latest config root from configure or handle; only an Element leads to registration.
     */
    private Object config;

    public String getName() {
        return xorDecode(xorChars(""));
    }

    public void setServiceContext(AgentContext serviceContext) {
        this.serviceContext = serviceContext;
        // Requires a context with a kernel; after this call, config changes arrive through handle
        // under this service's name.
        this.serviceContext.getKernel().getConfigManager().registerAgentXMLConfigChangeListener(getName(),
                this);
    }

    public void configure(AgentConfigData agentConfigData) throws AppAgentException {
        this.config = agentConfigData.getConfigSource().getXmlElement();
    }

    public void start() throws ServiceStartException {
    }

    public void handle(ElementWrapper source) {
        try {
            config = source.getXmlElement();
            // If the registry is not yet available, refreshMetrics only logs an error, and the
            // stored config is applied later when allServicesStarted refreshes.
            refreshMetrics();
        } catch (Exception e) {
            LOGGER.error(xorDecode(xorChars("")), e);
        }
    }

    public List<DerivedMetricDefinition> parseMetrics(Element mainEl) {
        NodeList childNodes = mainEl.getChildNodes();
        List<DerivedMetricDefinition> metrics = new ArrayList<DerivedMetricDefinition>();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node node = childNodes.item(i);
            // Only direct Element children with the expected tag name become definitions; text,
            // comments and other tags are skipped.
            if (node instanceof Element && ((Element) node).getTagName().equals(xorDecode(
                    xorChars(""))))
                metrics.add(parseMetric((Element) node));
        }
        return metrics;
    }

    public DerivedMetricDefinition parseMetric(Element metricsEl) {
        NodeList childNodes = metricsEl.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node node = childNodes.item(i);
            // Only the first element child is used: its tag name and children form the definition,
            // and the outer element is passed along as well.
            if (node instanceof Element) {
                return new DerivedMetricDefinition(((Element) node).getTagName(), node.getChildNodes(), metricRegistry, metricsEl);
            }
        }
        throw new RuntimeException(xorDecode(xorChars("")));
    }

    public void allServicesStarted() {
        try {
            // setServiceContext must have run first; until this registry is set, refreshMetrics
            // cannot register anything.
            metricRegistry = serviceContext.getKernel().getLifeCycleManager().getMetricService().getMetricRegistry();
            refreshMetrics();
        } catch (Exception e) {
            LOGGER.error(xorDecode(xorChars("")), e);
        }
    }

    private void refreshMetrics() {
        if (metricRegistry != null) {
            if (metrics != null) {
                for (DerivedMetricDefinition metric : metrics) {
                    metricRegistry.unregisterMetric(metric.getMetric());
                }
                // Cleared before reparsing, so that if the config is not an Element or parsing
                // throws, the next refresh does not try to unregister the old definitions again.
                metrics = null;
            }
            // A non-Element config leaves nothing registered.
            if (!(config instanceof Element)) return;
            Element metricsEl = (Element) config;
            metrics = parseMetrics(metricsEl);
            for (DerivedMetricDefinition metric : metrics) {
                // Each definition gets its own aggregator, which calls back into this service's
                // logger when computing a value fails.
                metricRegistry.registerMetric(metric.getMetric(), new DerivedMetricAggregator(this, metric));
                LOGGER.info(xorDecode(xorChars("")) + metric);
            }
        } else {
            LOGGER.error(xorDecode(xorChars("")));
        }
    }

    public void stop() throws ServiceStopException {
    }

    public void hotDisable() {
    }

    public void hotEnable() {
    }

    /**
     * Package-level accessor that DerivedMetricAggregator uses for error logging.
     */
    static Logger getLogger() {
        return LOGGER;
    }

    private static char[] xorChars(String constString) {
        // Only a one-character string has its character XORed with a fixed constant; other lengths
        // pass through unchanged.
        char[] chars = constString.toCharArray();
        if (chars.length == 1)
            chars[0] ^= '=';
        return chars;
    }

    // Decodes an obfuscated string by XOR with a repeating five-character key
    private static String xorDecode(char[] chars) {
        // Each character is XORed in place with a key character chosen by i % LEN, and the
        // resulting string is interned.
        final int LEN = 5; /* Number of characters in the xor sequence */
        for (int i = 0, charsLength = chars.length; i < charsLength; i++) {
            char aChar = chars[i];
            int xorCode;
            switch (i % LEN) {
                case (0):
                    xorCode = 0x6b;
                    break;
                case (1):
                    xorCode = 0x6b;
                    break;
                case (2):
                    xorCode = 0x5d;
                    break;
                case (3):
                    xorCode = 0x2f;
                    break;
                default:
                    xorCode = 0x3d;
                    break;
            }
            chars[i] = (char) (aChar ^ xorCode);
        }
        return new String(chars).intern();
    }
}
