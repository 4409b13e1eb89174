/*
 * Receives configuration replies from the controller and spreads each section over the
 * transaction-monitor components, and stamps outgoing config requests with the version of each
 * section last received. applyConfigTimestamps fills a RestRequest2 before it is sent.
 * applyConfiguration reads a reply, records each present section's timestamp in the matching
 * field, and hands the data to the transaction monitor, the business transaction registry, the
 * entry point delegates, the custom exit point manager and the hotspot method registry. The
 * timestamp fields are the state shared by these two calls, so each request carries what earlier
 * replies delivered. Data gatherer and stall settings are kept in value holders and read back
 * through the getters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.EntryPointTypes;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.ElementWrapper;
import com.fenvetra.ee.agent.appagent.kernel.KernelServiceLocator;
import com.fenvetra.ee.agent.appagent.kernel.ConfigChangeListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotMethodRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CustomExitPointManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.TransactionTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.InfoPointGathererManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegate;
import com.fenvetra.ee.agent.util.AgentCounters;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.dto.AnalyticsConfig;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.LogAnalyticsConfig;
import com.fenvetra.ee.controller.api.dto.StallConfiguration;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BTRequestThresholds;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SLA;
import com.fenvetra.ee.rest.controller.request.AsyncTransactionConfigs;
import com.fenvetra.ee.rest.controller.request.BTConfiguration;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.rest.controller.request.CustomExitPointDefinitons;
import com.fenvetra.ee.rest.controller.request.DataGathererConfigs;
import com.fenvetra.ee.rest.controller.request.InfoPointGathererConfigs;
import com.fenvetra.ee.rest.controller.request.LatestConfigChangeInfo;
import com.fenvetra.ee.rest.controller.request.RestRequest2;
import com.fenvetra.ee.util.ConstantKeys;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.DomPrinter;
import com.fenvetra.ee.util.spi.ValueHolder;
import com.fenvetra.ee.util.spi.ValueHolder;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Responsible for handling detected changes in the data model for the transaction monitoring components.   This
 * involves processing full configurations, partial updates, deletions, etc.
 * <p/>
 * Any changes in configuration are communicated to the relevant agent components.
 */
public class TransactionMonitorConfigHandler implements ConfigChangeListener
{
    /**
     * Built with decodeString like every message in this class. The strings table is declared
     * further down, but it is filled during the same class initialization, so it is ready before
     * any instance method logs with it.
     */
    private static final Logger log = Logger.getLogger(decodeString(toXorChars("")));

    /**
     * Only its config path is read, in applyXmlConfig, to choose where the received XML element is
     * written.
     */
    private final TransactionMonitorAgentService transactionMonitorFactory;
    private final AgentContext agentContext;
    /**
     * Indexed by ConstantKeys.entryPointIndex of an entry point type. applyXmlConfig walks every
     * slot and skips nulls. The service endpoint methods instead index straight into the array, so
     * they expect a delegate at the index of each type they handle.
     */
    private final EntryPointDelegate[] entryPointHandlers;
    /**
     * Receives the info point gatherer configs of each reply that carries them.
     */
    private final InfoPointGathererManager configPojo;
    /**
     * Receives custom exit point definitions in applyConfiguration and is told to reload by
     * resetCustomExitPoints.
     */
    private final CustomExitPointManager customExitPointRegistry;

    /**
     * Seeded with a new TransactionConfig. applyConfiguration updates the held object through
     * applyDataGathererConfigs and never calls set on this holder, so all three getters return
     * that one seeded object.
     */
    private final ValueHolder<TransactionConfig> dataGathererConfigHolder;
    /**
     * Created without a value. It is set only when a reply carries agent settings that include a
     * stall config; a reply without one leaves the previous value in place.
     */
    private final ValueHolder<StallConfiguration> stallConfigHolder;


    // ======================================================
    //  Timestamps of the last-received values for each of the components of the agent configuration.  They are
    //  sent back with each config request.  All start at -1, except the hotspot config timestamp which starts at -2.
    // ======================================================
    private long docTimestamp = -1;
    /**
     * Version of the first BT configuration set. applyConfiguration writes it, and
     * applyConfigTimestamps copies it into every request that is not a reset.
     */
    private long btConfigsTimestamp = -1;
    /**
     * Version of the second BT configuration set, which is handled like the first one except that
     * EUM flags are not taken from it.
     */
    private long secondBtConfigsTimestamp = -1;
    private long dataGathererTimestamp = -1;
    private long infoPointTimestamp = -1;
    private long customExitPointTimestamp = -1;
    /**
     * Never sent on a request and never reset by applyConfigTimestamps. applyConfiguration only
     * uses it to skip async configs whose timestamp equals the last one applied.
     */
    private long asyncTransactionTimestamp = -1;
    private long configObjectsTimestamp = -1;
    private long serviceEndpointTimestamp = -1;
    /**
     * Starts at -2 (written as -1 - 1), the same value a reset request sends. It travels as the
     * request's hotspot config timestamp through applyFullConfigTimestamp. It is replaced by the
     * reply's hotspot timestamp whenever the reply carries hotspot config XML.
     */
    private long fullConfigTimestamp = -1 - 1;
    /**
     * Version of the supported business transaction collection. The reset branch of
     * applyConfigTimestamps does not set it on the request.
     */
    private long collectionTimestamp = -1;
    private long latestConfigTimestamp = -1;
    private long secondLatestConfigTimestamp = -1;
    /**
     * Moves only when a reply carries log appender configs. Like collectionTimestamp, it is not
     * set on the request by the reset branch.
     */
    private long logAnalyticsTimestamp = -1;


    // ======================================================
    //  Constructors
    // ======================================================

    /**
     * Simple constructor for the handler.
     */
    public TransactionMonitorConfigHandler(TransactionMonitorAgentService monitorService, AgentContext agentContext, EntryPointDelegate[] handlers, InfoPointGathererManager configPojo, CustomExitPointManager customExitPointRegistry)
    {
        final boolean flag = AgentCounters.flag;
        this.transactionMonitorFactory = monitorService;
        this.agentContext = agentContext;
        this.entryPointHandlers = handlers;
        this.configPojo = configPojo;
        this.customExitPointRegistry = customExitPointRegistry;

        // The raw ValueHolder is cast to the typed one. The data gatherer holder gets an initial
        // TransactionConfig, so applyConfiguration has an object to update on the first reply that
        // carries gatherer configs.
        this.dataGathererConfigHolder = (ValueHolder<TransactionConfig>) new ValueHolder(new TransactionConfig());
        this.stallConfigHolder = (ValueHolder<StallConfiguration>) new ValueHolder();

        if (AgentCounters.count != 0)
        {
            AgentCounters.flag = !flag;
        }
    }


    // ======================================================
    //  Public Methods
    // ======================================================

    /**
     * Returns the number of full config requests that have been sent to the Controller by the ConfigChannel.
     * 
     * @return the number of full config requests that have been sent to the Controller by the ConfigChannel.
     */
    private int getFullConfigRequestCount()
    {
        // Resolved from the JavaAgent singleton on every call, through the kernel and config
        // manager down to the config channel. Nothing is cached in this handler.
        final JavaAgent javaAgent = JavaAgent.getInstance();

        // applyFullConfigTimestamp compares this count with 1 to recognise the first full config
        // request of a reset.
        return javaAgent.getAgentKernel().getConfigManager().getIConfigChannel().getFullConfigRequestsCount();
    }

    /**
     * Applies the specified <code>fullConfigTimestamp</code> to the given configuration request, provided a hotspot
     * method registry exists and either the agent context allows it or this is the first full config request of a
     * reset.
     * 
     * @param config the object representing the upcoming configuration request.
     * @param fullConfigTimestamp the timestamp to put on the request.
     * @param resetAll true if the request asks for a reset of all configurations; false otherwise.
     */
    private void applyFullConfigTimestamp(final RestRequest2 config, final long fullConfigTimestamp, final boolean resetAll)
    {
        // Without a hotspot method registry, no hotspot timestamp is put on the request at all, in
        // any mode.
        if (null == TransactionMonitorAgentService.getTransactionMonitor().getSnapshotService().getHotspotService().getMethodRegistry())
        {
            return;
        }

        // Outside dev mode, the timestamp is applied only to a reset request that is the first
        // full config request. Example: not dev, resetAll true, count 2 gives a return; not dev,
        // resetAll false gives a return; dev mode with any count applies it.
        if (!AgentKernel.getInstance().isDevMode() && (!resetAll || getFullConfigRequestCount() != 1))
        {
            return;
        }

        // The reply's value of this same field is what applyConfiguration later stores in
        // fullConfigTimestamp.
        config.setHotspotConfigTimestamp(fullConfigTimestamp);

        if (log.isTraceEnabled())
        {
            log.trace(strings[3] + fullConfigTimestamp + strings[0] + AgentKernel.getInstance().isDevMode() + strings[2] + resetAll + strings[1] + getFullConfigRequestCount());
        }
    }

    /**
     * Applies the component timestamps that the config handler is currently tracking to the config request.
     * 
     * @param config the config request to apply the timestamps to.
     */
    public void applyConfigTimestamps(RestRequest2 config)
    {
        final boolean resetAll = config.isResetAll();

        // A reset asks for everything again. Each tracked component gets -1 instead of its stored
        // value, and the hotspot timestamp gets -2, which matches the initial fullConfigTimestamp.
        if (resetAll)
        {
            if (log.isTraceEnabled())
            {
                log.trace(strings[22]);
            }

            // All components are being reset -- do a full-config update
            config.setDocTimestamp(-1);
            config.setBtConfigsTimestamp(-1);
            config.setSecondBtConfigsTimestamp(-1);
            config.setDataGathererTimestamp(-1);
            config.setInfoPointTimestamp(-1);
            config.setCustomExitPointTimestamp(-1);
            config.setConfigObjectsTimestamp(-1);
            config.setServiceEndpointTimestamp(-1);
            config.setLatestConfigTimestamp(-1);
            config.setSecondLatestConfigTimestamp(-1);

            // resetAll is true here, so outside dev mode the -2 lands on the request only when
            // exactly one full config request has been counted.
            applyFullConfigTimestamp(config, -1 - 1, resetAll);

            // When AgentCounters.flag is false, the method returns here. Otherwise the stored
            // timestamps below overwrite the reset values just written.
            if (!AgentCounters.flag)
            {
                return;
            }
        }

        if (log.isTraceEnabled())
        {
            log.trace(strings[20] + docTimestamp + "");
            log.trace(strings[23] + btConfigsTimestamp + "");
            log.trace(strings[17] + dataGathererTimestamp + "");
            log.trace(strings[14] + infoPointTimestamp + "");
            log.trace(strings[16] + serviceEndpointTimestamp + "");
            log.trace(strings[15] + fullConfigTimestamp + "");
            log.trace(strings[18] + latestConfigTimestamp + "");
            log.trace(strings[21] + secondLatestConfigTimestamp + "");
            log.trace(strings[19] + logAnalyticsTimestamp + "");
        }

        // Non-reset path: every stored timestamp is copied, including the collection and log
        // analytics ones that the reset branch leaves alone. asyncTransactionTimestamp is not
        // sent.
        config.setDocTimestamp(docTimestamp);
        config.setBtConfigsTimestamp(btConfigsTimestamp);
        config.setSecondBtConfigsTimestamp(secondBtConfigsTimestamp);
        config.setDataGathererTimestamp(dataGathererTimestamp);
        config.setInfoPointTimestamp(infoPointTimestamp);
        config.setCustomExitPointTimestamp(customExitPointTimestamp);
        config.setConfigObjectsTimestamp(configObjectsTimestamp);
        config.setServiceEndpointTimestamp(serviceEndpointTimestamp);
        config.setCollectionTimestamp(collectionTimestamp);
        config.setLatestConfigTimestamp(latestConfigTimestamp);
        config.setSecondLatestConfigTimestamp(secondLatestConfigTimestamp);
        config.setLogAnalyticsTimestamp(logAnalyticsTimestamp);

        // fullConfigTimestamp goes through the same gate, so outside dev mode a non-reset request
        // carries no hotspot timestamp.
        applyFullConfigTimestamp(config, fullConfigTimestamp, resetAll);
    }

    /**
     * Parses the specified <code>xml</code>.
     * 
     * @param xml the xml to parse.
     * @param description the context of the xml (used for warning messages).
     * @return a DOM node corresponding to the XML that was loaded, or null if there is no xml or it can't be parsed.
     */
    private Document parseXml(String xml, String description)
    {
        // A null XML string means the reply has no config document. It yields null without a
        // warning, while a parse failure is logged and also yields null, so applyConfiguration
        // treats the two alike.
        if (null == xml)
        {
            return null;
        }
        try
        {
            return XmlUtil.parse(xml);
        }
        catch (Exception e1)
        {
            // The whole XML is logged with the description, to locate the failing document.
            log.warn(strings[24] + description + strings[25] + xml, e1);
        }

        return null;
    }

    /**
     * Applies the configuration contained in the specified <code>configuration</code> object.
     * 
     * @param configuration the configuration to apply.
     */
    public void applyConfiguration(RestRequest2 configuration)
    {
        final boolean flag = AgentCounters.flag;
        // Parsing comes first. A missing or unparsable document skips only the XML section; the
        // other sections of the reply are still applied.
        Document xmlDom = parseXml(configuration.getConfigXml(), strings[32]);

        if (log.isDebugEnabled())
        {
            log.debug(strings[39] + configuration.getConfigXml());
        }

        TransactionMonitor transactionMonitor = TransactionMonitorAgentService.getTransactionMonitor();

        if (xmlDom != null)
        {
            Element root = xmlDom.getDocumentElement();
            // docTimestamp is read from a root attribute before the frozen check. A frozen agent
            // therefore still reports having received this document version, although the document
            // is not applied.
            docTimestamp = XmlUtil.getLongAttribute(root, strings[45]);
            if (log.isTraceEnabled())
            {
                log.trace(strings[42] + DomPrinter.print(root) + strings[33] + strings[29] + docTimestamp + "");
            }
            // The version attribute is removed, so the element written to file and passed to the
            // delegates no longer carries it.
            root.removeAttribute(strings[45]);
            if (transactionMonitor.isConfigFrozen())
            {
                log.info(strings[37]);
            }
            else
            {
                log.trace(strings[31]);
                applyXmlConfig(root);
                if (flag)
                {
                    AgentCounters.count++;
                    log.info(strings[37]);
                }
            }
        }
        // Set by cache configs or by any deleted BT set that is not empty. The solver cache is
        // flushed once, after all sections have been applied.
        boolean flushAllSolvers = false;
        final Set cache = configuration.getCacheConfigs();

        if (cache != null)
        {
            if (log.isDebugEnabled())
            {
                log.debug(strings[38] + cache + "");
            }
            transactionMonitor.applyCacheConfigs(cache);
            flushAllSolvers = true;
        }

        // Process the configObjects
        final LatestConfigChangeInfo adds = configuration.getConfigChangeInfo();
        // Each of the three config-object sections is applied only when both its change info and
        // its object set are present. Its timestamp is taken from the request's own getter, not
        // from the change info.
        if (null != adds && null != adds.getConfigObjects())
        {
            this.configObjectsTimestamp = configuration.getConfigChangeTimestamp();
            if (log.isDebugEnabled())
            {
                log.debug(strings[36] + adds.getConfigObjects() + "");
            }
            transactionMonitor.applyConfigObjects((Set) adds.getConfigObjects());
        }

        final LatestConfigChangeInfo adds2 = configuration.getLatestConfigChangeInfo();
        if (null != adds2 && null != adds2.getConfigObjects())
        {
            this.latestConfigTimestamp = configuration.getLatestConfigChangeTimestamp();
            if (log.isDebugEnabled())
            {
                log.debug(strings[27] + adds2.getConfigObjects() + "");
            }
            transactionMonitor.applyLatestConfigObjects((Set) adds2.getConfigObjects());
        }

        final LatestConfigChangeInfo adds3 = configuration.getSecondLatestConfigChangeInfo();
        if (null != adds3 && null != adds3.getConfigObjects())
        {
            this.secondLatestConfigTimestamp = configuration.getSecondLatestConfigChangeTimestamp();
            if (log.isDebugEnabled())
            {
                log.debug(strings[41] + adds3.getConfigObjects() + "");
            }
            transactionMonitor.applySecondLatestConfigObjects((Set) adds3.getConfigObjects());
        }
        
        // The log analytics timestamp moves only when appender configs are present. An analytics
        // config without them changes nothing.
        final AnalyticsConfig analyticsConfig = configuration.getAnalyticsConfig();
        if (null != analyticsConfig)
        {
        	LogAnalyticsConfig logAnalyticsConfig = analyticsConfig.getLogAnalyticsConfig();
        	if (null != logAnalyticsConfig && null != logAnalyticsConfig.getLogAppenderConfigs())
        	{
                this.logAnalyticsTimestamp = configuration.getAnalyticsConfigTimestamp();
                if (log.isDebugEnabled())
                {
                    log.debug(strings[28] + logAnalyticsConfig + "");
                }
                transactionMonitor.applyLogAppenderConfigs(logAnalyticsConfig.getLogAppenderConfigs());
        	}
        }

        // Registry settings are updated on every reply, whether or not any other section changed.
        TransactionMonitor transRegistry = transactionMonitor.getTransactionRegistry();

        transRegistry.getSettings().update(configuration.getRegistrySettings());

        // The first BT set drives thresholds, data gatherer ids, async config ids and EUM flags.
        // The second set below gets the same except EUM, and it applies async ids before data
        // gatherer ids.
        final BTConfigurations btConfigs1 = configuration.getBtConfigurations();
        if (null != btConfigs1)
        {
            btConfigsTimestamp = btConfigs1.getTimestamp();

            Map<Long, BTConfiguration> btConfigs = btConfigs1.getConfigurations();

            if (log.isTraceEnabled())
            {
                log.trace(strings[30] + btConfigs + strings[44] + strings[35] + btConfigsTimestamp + "");
            }

            updateBtThresholds(btConfigs);
            updateDataGathererIds(btConfigs);
            updateAsyncTransactionConfigIds(btConfigs);
            updateEumEnabled(btConfigs);
        }

        final BTConfigurations btConfigs2 = configuration.getSecondBtConfigurations();
        if (null != btConfigs2)
        {
            secondBtConfigsTimestamp = btConfigs2.getTimestamp();
            Map<Long, BTConfiguration> btConfigs = btConfigs2.getConfigurations();

            if (log.isTraceEnabled())
            {
                log.trace(strings[46] + btConfigs + strings[44] + strings[35] + secondBtConfigsTimestamp + "");
            }

            updateBtThresholds(btConfigs);
            updateAsyncTransactionConfigIds(btConfigs);
            updateDataGathererIds(btConfigs);
        }

        // Process the supported Business Transactions.
        final Collection<Long> supportedBusinessTransactions = configuration.getSupportedBusinessTransactions();

        // The collection and its timestamp are taken only when present; null keeps the registry's
        // current supported set and the stored timestamp.
        if (null != supportedBusinessTransactions)
        {
            collectionTimestamp = configuration.getSupportedBusinessTransactionsTimestamp();

            transactionMonitor.getTransactionRegistry().setSupportedTransactions(supportedBusinessTransactions);
        }

        // Deleted ids are grouped by ConstantKeys.entityKey, built from the entity type paired
        // with itself.
        final Map oldValues = configuration.getDeletedEntityIds();
        if (null != oldValues)
        {
            // Ids without a registered context are skipped. A context found by id is removed by
            // its name and entry point type rather than by id.
            Set<Long> oldBts = (Set<Long>) oldValues.get(ConstantKeys.entityKey(EntityType.BUSINESS_TRANSACTION, EntityType.BUSINESS_TRANSACTION));

            if (null != oldBts)
            {
                final BusinessTransactionRegistry registry = transactionMonitor.getBusinessTransactionRegistry();
                final Iterator<Long> iter = oldBts.iterator();
                while (iter.hasNext())
                {
                    final Long businessTransactionId = iter.next();
                    final TransactionContext oldTransactionContext = registry.getTransactionById(businessTransactionId);

                    if (oldTransactionContext != null)
                    {
                        registry.removeTransaction(oldTransactionContext.getName(), oldTransactionContext.getEntryPointType());
                    }

                    if (flag)
                    {
                        break;
                    }
                }

                // Any deleted-BT set that is not empty requests a flush, even when none of its ids
                // was registered.
                if (oldBts != null && oldBts.size() > 0)
                {
                    flushAllSolvers = true;
                }

            }

            // Null ids in the deleted endpoint set are skipped. The others are removed from the
            // endpoint registry by id.
            Set<Long> oldSeps = (Set<Long>) oldValues.get(ConstantKeys.entityKey(EntityType.SERVICE_END_POINT, EntityType.SERVICE_END_POINT));

            if (null != oldSeps)
            {
                final Iterator<Long> iter = oldSeps.iterator();
                while (iter.hasNext())
                {
                    final Long serviceEndpointId = iter.next();
                    if (null != serviceEndpointId)
                    {
                        transactionMonitor.getEndpointRegistry().removeEndpoint(serviceEndpointId);
                    }

                    if (flag)
                    {
                        break;
                    }
                }
            }
        }

        // Send the error configuration to the kernel services.
        ErrorConfiguration errorConfiguration = configuration.getErrorConfiguration();
        // Passed to the kernel services on every reply, as received, together with this handler's
        // logger.
        KernelServiceLocator.getInstance().applyErrorConfiguration(errorConfiguration, log);

        // Update the data gatherer settings
        final DataGathererConfigs gathererConfigs = configuration.getDataGathererConfigs();
        // The data gatherer, info point and custom exit point sections each store their timestamp,
        // apply their data and then refresh the monitor's config. So a reply with all three
        // triggers three refreshes.
        if (gathererConfigs != null)
        {
            this.dataGathererTimestamp = gathererConfigs.getTimestamp();
            this.dataGathererConfigHolder.get().applyDataGathererConfigs(gathererConfigs.getDataGathererConfigs());
            transactionMonitor.refreshConfig();
        }

        // Update the info point gatherer settings
        final InfoPointGathererConfigs infoPointGathererConfigs = configuration.getInfoPointGathererConfigs();
        if (infoPointGathererConfigs != null)
        {
            this.infoPointTimestamp = infoPointGathererConfigs.getTimestamp();
            configPojo.registerInfoPoints(infoPointGathererConfigs.getInfoPointGathererConfigs());
            transactionMonitor.refreshConfig();
        }

        // Update the custom exit point definitions
        final CustomExitPointDefinitons customExitPointDefinitions = configuration.getCustomExitPointDefinitions();
        if (customExitPointDefinitions != null)
        {
            this.customExitPointTimestamp = customExitPointDefinitions.getTimestamp();
            customExitPointRegistry.registerExitPoints(customExitPointDefinitions.getDefinitions());

            // Backend configs are applied with the service's custom backend type and source. A
            // null or empty collection skips only that call; the exit points are still registered
            // and refreshed.
            Collection backendConfigs = customExitPointDefinitions.getBackendConfigs();

            if (backendConfigs != null && backendConfigs.size() != 0)
            { 
                transactionMonitor.getBackendRegistry().applyBackendConfigs(backendConfigs, TransactionMonitorAgentService.customBackendType, TransactionMonitorAgentService.customBackendSource);
            }
            
            transactionMonitor.refreshConfig();
        }

        // Update the async transaction configurations
        final AsyncTransactionConfigs asyncTransactionConfigs = configuration.getAsyncTransactionConfigs();
        if (asyncTransactionConfigs != null)
        {
            long newTimestamp = asyncTransactionConfigs.getTimestamp();
            // Applied only when the timestamp differs from the last one applied. Example: stored
            // -1 and a reply carrying 500 applies and stores 500; a later reply carrying 500 is
            // skipped.
            if (newTimestamp != this.asyncTransactionTimestamp)
            {
                asyncTransactionTimestamp = newTimestamp;
                transactionMonitor.applyAsyncTransactionConfigs(asyncTransactionConfigs);
            }
        }

        // Update the stall configuration
        if (null != configuration.getAgentSettings())
        {
            final StallConfiguration stallConfiguration = configuration.getAgentSettings().getStallConfig();
            if (null != stallConfiguration)
            {
                this.stallConfigHolder.set(stallConfiguration);
            }
        }

        // Pass on whether the config content indicator is 0.
        transactionMonitor.setConfigReset(configuration.getConfigContentIndicator() == 0);

        if (log.isDebugEnabled())
        {
            log.debug(strings[40] + serviceEndpointTimestamp + strings[34] + configuration.getServiceEndpointTimestamp() + "\n");
        }

        // Apply SEP rules and match configs when their timestamp changed
        ServiceEndpointDefinition[] definitions = configuration.getServiceEndpointDefinitions();
        ServiceEndpointMatchConfig[] matchConfigs = configuration.getServiceEndpointMatchConfigs();

        // Service endpoints are compared with the stored timestamp, so the first reply always
        // applies them because the stored value starts at -1. Null definitions still reach every
        // handler as empty lists, while null match configs change nothing.
        if (this.serviceEndpointTimestamp != configuration.getServiceEndpointTimestamp())
        {
            applyServiceEndpointDefinitions(definitions);
            applyServiceEndpointMatchConfigs(matchConfigs);

            // Stored after both applies. If either one throws, the old timestamp stays, and the
            // next reply with the same timestamp applies them again.
            this.serviceEndpointTimestamp = configuration.getServiceEndpointTimestamp();
        }

        final String getConfigDatafxml = configuration.getHotspotConfigXml();

        if (null != getConfigDatafxml)
        {
            log.info(strings[43] + getConfigDatafxml);
            // fullConfigTimestamp is updated after this call whether or not applyXmlSettings
            // returned early.
            applyXmlSettings(getConfigDatafxml);

            this.fullConfigTimestamp = configuration.getHotspotConfigTimestamp();

            if (log.isTraceEnabled())
            {
                log.trace(strings[43] + getConfigDatafxml);
            }
        }

        // The flush comes after cache configs and BT removals have both taken effect.
        if (flushAllSolvers)
        {
            transactionMonitor.getSolverCache().flushAll();
        }

        // Transaction settings and the hotspot refresh run on every reply, after all other
        // sections.
        transactionMonitor.applyTransactionSettings(configuration.getTransactionSettings());
        
        HotspotSettings.refresh();
    }

    /**
     * Passes the EUM enabled flag of each business transaction to the EUM transaction tracker.
     *
     * @param btConfigs the business transaction configurations by id.
     */
    private void updateEumEnabled(final Map<Long, BTConfiguration> btConfigs)
    {
        final boolean flag = AgentCounters.flag;
        // setEumEnabled calls are bracketed by beginUpdate and commitUpdate on the same tracker.
        // The loop has no try/finally, so commitUpdate is reached only when every call inside
        // returns normally.
        final TransactionTracker tracker = EumConfigManager.getInstance().getTransactionTracker();

        tracker.beginUpdate();
        for (Long btId : btConfigs.keySet())
        {
            final BTConfiguration btConfiguration = btConfigs.get(btId);
            tracker.setEumEnabled(btId, btConfiguration.isEnabledForEUM());

            if (flag)
                break;
        }
        tracker.commitUpdate();
    }

    /**
     * Sets Service Endpoints rules in EntryPoints strategies
     * 
     * @param matchConfigs Service Endpoints Match Rules property
     */
    private void applyServiceEndpointMatchConfigs(ServiceEndpointMatchConfig[] matchConfigs)
    {
    	final boolean flag = AgentCounters.flag;
        log.info(strings[4] + com.fenvetra.ee.util.collections.ArrayFormatter.format(matchConfigs));

        // Null or empty input returns without touching any handler, so existing match rules stay
        // in place.
        if (null != matchConfigs && matchConfigs.length > 0)
        {
            // Rules are grouped by entry point type, keeping input order within each group. Each
            // list starts with capacity 1 and grows as needed.
            Map<TransactionEntryPointType, List<ServiceEndpointMatchConfig>> matchRules = new HashMap<TransactionEntryPointType, List<ServiceEndpointMatchConfig>>();

            for (ServiceEndpointMatchConfig matchConfig : matchConfigs)
            {
                TransactionEntryPointType entryPointType = matchConfig.getEntryPointType();

                List<ServiceEndpointMatchConfig> rules;
                if (null == (rules = matchRules.get(entryPointType)))
                {
                    matchRules.put(entryPointType, rules = new ArrayList<ServiceEndpointMatchConfig>(1));
                }
                rules.add(matchConfig);
                if (flag)
                {
                    break;
                }
            }

            for (TransactionEntryPointType entryPointType : matchRules.keySet())
            {
                List<ServiceEndpointMatchConfig> rules = matchRules.get(entryPointType);

                // Only types present in the input are visited, so handlers of other types keep
                // their rules. An initialized handler gets updateMatchConfigs; an uninitialized
                // one gets initMatchConfigs.
                EntryPointDelegate entryPointHandler = entryPointHandlers[ConstantKeys.entryPointIndex(entryPointType)];

                if (entryPointHandler.isInitialized())
                {
                    entryPointHandler.updateMatchConfigs(rules);
                    if (!flag)
                    {
                        continue;
                    }
                }

                entryPointHandler.initMatchConfigs(rules);

                if (flag)
                {
                    break;
                }
            }
        }
    }

    /**
     * Distributes the specified endpoint <code>definitions</code> to the relevant agent endpoint handlers.
     * 
     * @param definitions a collection of ServiceEndpoint configurations.
     */
    private void applyServiceEndpointDefinitions(ServiceEndpointDefinition[] definitions)
    {
        final boolean flag = AgentCounters.flag;
        log.info(strings[12] + com.fenvetra.ee.util.collections.ArrayFormatter.format(definitions));

        // Every type from EntryPointTypes gets an empty include list and an empty exclude list
        // first. This lets partitionDefinitions add without null checks, and every handler
        // receives lists even when there are no definitions.
        final Map<TransactionEntryPointType, List<ServiceEndpointDefinition>> included = new HashMap<TransactionEntryPointType, List<ServiceEndpointDefinition>>();
        final Map<TransactionEntryPointType, List<ServiceEndpointDefinition>> excluded = new HashMap<TransactionEntryPointType, List<ServiceEndpointDefinition>>();

        List<TransactionEntryPointType> types = EntryPointTypes.getTypes();

        for (TransactionEntryPointType type : types)
        {
            included.put(type, new ArrayList<ServiceEndpointDefinition>());
            excluded.put(type, new ArrayList<ServiceEndpointDefinition>());

            if (flag)
            {
                break;
            }
        }

        partitionDefinitions(included, excluded, definitions);

        // Unlike the match configs, every known type is visited, so each handler's definitions are
        // replaced on every call.
        for (TransactionEntryPointType type : types)
        {
            EntryPointDelegate handler = entryPointHandlers[ConstantKeys.entryPointIndex(type)];

            final List<ServiceEndpointDefinition> includeList = included.get(type);
            final List<ServiceEndpointDefinition> excludeList = excluded.get(type);

            // An initialized handler gets the update methods; an uninitialized one gets the init
            // methods with the same lists.
            if (handler.isInitialized())
            {
                handler.updateIncludedDefinitions(includeList);
                handler.updateExcludedDefinitions(excludeList);

                if (flag)
                {
                    handler.initIncludedDefinitions(includeList);
                    handler.initExcludedDefinitions(excludeList);
                }
            }

            else
            {
                handler.initIncludedDefinitions(includeList);
                handler.initExcludedDefinitions(excludeList);
            }

            if (flag)
            {
                break;
            }
        }
    }

    /**
     * Sorts the definitions into the included or the excluded list of their entry point type.
     *
     * @param included the included definitions by entry point type
     * @param excluded the excluded definitions by entry point type
     * @param definitions the definitions to sort; may be null
     */
    private void partitionDefinitions(final Map<TransactionEntryPointType, List<ServiceEndpointDefinition>> included, final Map<TransactionEntryPointType, List<ServiceEndpointDefinition>> excluded, ServiceEndpointDefinition[] definitions)
    {
        final boolean flag = AgentCounters.flag;
        // Precondition: each definition's entry point type must be a key of both maps, because get
        // would otherwise return null. The caller fills both maps from EntryPointTypes.getTypes.
        if (definitions != null && definitions.length > 0)
        {
            for (final ServiceEndpointDefinition definition : definitions)
            {
                final TransactionEntryPointType type = definition.getEntryPointType();
                // A definition whose match point rule is marked excluded goes to the exclude list
                // of its type. Every other definition goes to the include list.
                if (definition.getMatchPointRule().isExcluded())
                {
                    excluded.get(type).add(definition);

                    if (flag)
                    {
                        included.get(type).add(definition);
                    }
                }
                else
                {
                    included.get(type).add(definition);
                }

                if (flag)
                {
                    break;
                }
            }
        }
    }

    /**
     * Private utility method to apply the given xml configuration to all entry point delegates.
     * 
     * @param xmlDom The document object containing the configuration
     */
    private void applyXmlConfig(Element xmlDom)
    {
        final boolean flag = AgentCounters.flag;
        final TransactionMonitor tm = TransactionMonitorAgentService.getTransactionMonitor();
        // The monitor's XML config is reset before the new element is written and distributed.
        tm.resetXmlConfig();

        // The element is written to the service's config path. The delegates then see the element
        // returned by writeElementToFile, not the one passed in.
        final ConfigFileWriter writer = new ConfigFileWriter(transactionMonitorFactory.getConfigPath());
        try
        {
            xmlDom = writer.writeElementToFile(xmlDom);

            // Null delegates are skipped. Initialized ones get updateConfig and the others get
            // initConfig, each with its own ElementWrapper around the same element.
            for (final EntryPointDelegate handler : entryPointHandlers)
            {
                if (handler != null)
                {
                    if (handler.isInitialized())
                    {
                        final ElementWrapper source = new ElementWrapper(xmlDom);
                        handler.updateConfig(source);
                        if (!flag)
                        {
                            continue;
                        }
                    }

                    final ElementWrapper source = new ElementWrapper(xmlDom);
                    handler.initConfig(source);
                }

                if (flag)
                {
                    break;
                }
            }
        }
        catch (Exception e)
        {
            log.warn(strings[13], e);
        }
    }

    /**
     * Applies the SLA, request thresholds and stall config of every BT in the map. Each BT's async
     * transaction config ids are passed along for the path where the registry receives the
     * configuration.
     */
    private void updateBtThresholds(Map<Long, BTConfiguration> btConfigs)
    {
    	final boolean flag = AgentCounters.flag;
        for (final Long id : btConfigs.keySet())
        {
            final BTConfiguration btConfig = btConfigs.get(id);
            final SLA sla = btConfig.getSla();
            final BTRequestThresholds thresholds = btConfig.getRequestThresholds();
            final long[] btBackendConfigIds = btConfig.getAsyncTransactionConfigIds();

            // Look up the transaction context both by the boxed and by the primitive id
            updateBtThreshold(id, sla, thresholds, TransactionMonitorAgentService.getTransactionMonitor().getBusinessTransactionRegistry().getTransactionById(id), btBackendConfigIds);
            // Each lookup result goes through updateBtThreshold separately. When both lookups
            // return null, the registry's updateConfiguration runs once per call.
            updateBtThreshold(id, sla, thresholds, TransactionMonitorAgentService.getTransactionMonitor().getBusinessTransactionRegistry().getTransactionById(id.longValue()), btBackendConfigIds);

            if (flag)
            {
                break;
            }
        }
    }
    /**
     * With a context, the SLA, the request thresholds and the stall config nested in the
     * thresholds are set on its threshold settings. Without a context, the registry's
     * updateConfiguration receives the same values plus the async ids.
     */
    private void updateBtThreshold(final Long id, final SLA sla, final BTRequestThresholds thresholds, final TransactionContext btContext, final long[] btBackendConfigIds)
    {
        if (btContext != null)
        {
            if (log.isTraceEnabled())
            {
                // thresholds must be non-null on both paths because its stall config is always
                // read. sla is dereferenced only here, by trace logging.
                log.trace(strings[10] + id + strings[7] + sla.getAverageResponseTimeThreshold().getWarningThreshold() + "" + strings[9]
                        + sla.getAverageResponseTimeThreshold().getCriticalThreshold() + "");

                log.trace(strings[11] + id + strings[8]
                        + thresholds.getStartingNodeSlowThreshold().getPercentageThreshold());
            }

            // If a transaction context does exist, then update the existing thresholds.
            btContext.getThresholdSettings().setSla(sla);
            btContext.getThresholdSettings().setRequestThresholds(thresholds);
            btContext.getThresholdSettings().setStallConfig(thresholds.getStallConfig());
            // With debug off, an existing context ends the method here, so the registry is not
            // called for it.
            if (!log.isDebugEnabled())
            {
                return;
            }
            log.debug(strings[5] + id + "" + thresholds);
            if (!AgentCounters.flag)
            {
                return;
            }
        }

        // If a transaction context does NOT exist, then register a new transaction.
        TransactionMonitorAgentService.getTransactionMonitor().getBusinessTransactionRegistry().updateConfiguration(id, sla, thresholds, thresholds.getStallConfig(), btBackendConfigIds);
        if (log.isDebugEnabled())
        {
            log.debug(strings[6] + id + "" + thresholds);
        }
    }


    /**
     * An existing context receives the ids directly; otherwise the registry stores them under the
     * BT id. This method passes the array from BTConfiguration without copying it.
     */
    private void updateDataGathererIds(Map<Long, BTConfiguration> btConfigs)
    {
    	final boolean flag = AgentCounters.flag;
        for (final Long id : btConfigs.keySet())
        {
            final BTConfiguration btConfig = btConfigs.get(id);
            long[] dataGathererIds = btConfig.getDataGathererIds();

            // If a transaction context does exist, then update the data collectors id array.
            final TransactionContext btContext = TransactionMonitorAgentService.getTransactionMonitor().getBusinessTransactionRegistry().getTransactionById(id);

            if (btContext != null)
            {
                btContext.setDataGathererConfigIds(dataGathererIds);
                if (flag)
                {
                    TransactionMonitorAgentService.getTransactionMonitor().getBusinessTransactionRegistry().setDataGathererIds(id, dataGathererIds);
                }
            }
            else
            {
                TransactionMonitorAgentService.getTransactionMonitor().getBusinessTransactionRegistry().setDataGathererIds(id, dataGathererIds);
            }

            if (flag)
            {
                break;
            }
        }
    }

    /**
     * Same pattern as updateDataGathererIds, for async transaction config ids. On the context,
     * setConfigIds receives them.
     */
    private void updateAsyncTransactionConfigIds(Map<Long, BTConfiguration> btConfigs)
    {
    	final boolean flag = AgentCounters.flag;
        for (final Long id : btConfigs.keySet())
        {
            final BTConfiguration btConfig = btConfigs.get(id);
            long[] asyncTransactionConfigIds = btConfig.getAsyncTransactionConfigIds();

            // If a transaction context does exist, then update its async transaction config id array.
            final TransactionContext btContext = TransactionMonitorAgentService.getTransactionMonitor().getBusinessTransactionRegistry().getTransactionById(id);

            if (btContext != null)
            {
                btContext.setConfigIds(asyncTransactionConfigIds);
                if (flag)
                {
                    TransactionMonitorAgentService.getTransactionMonitor().getBusinessTransactionRegistry().setAsyncTransactionConfigIds(id, asyncTransactionConfigIds);
                }
            }
            else
            {
                TransactionMonitorAgentService.getTransactionMonitor().getBusinessTransactionRegistry().setAsyncTransactionConfigIds(id, asyncTransactionConfigIds);
            }

            if (flag)
            {
                break;
            }
        }
    }

    /**
     * Returns the last stall config received, or whatever the holder yields before a reply has
     * carried one.
     */
    public StallConfiguration getStallConfiguration()
    {
        return stallConfigHolder.get();
    }

    /**
     * getCurrentConfig and getCurrent both delegate here, so all three return the same held
     * object.
     */
    public TransactionConfig getDataGathererConfigHolder()
    {
        return dataGathererConfigHolder.get();
    }

    public TransactionConfig getCurrentConfig()
    {
        return getDataGathererConfigHolder();
    }

    public TransactionConfig getCurrent()
    {
        return getDataGathererConfigHolder();
    }

    /**
     * Reloads custom exit points through the manager. customExitPointTimestamp is untouched, so
     * the next request still carries the last received version.
     */
    public void resetCustomExitPoints()
    {
        log.info(strings[26]);
        this.customExitPointRegistry.reloadExitPoints();
    }

    /**
     * Parses hotspot config XML and registers its entries in the hotspot method registry. The
     * registry is marked running before parsing, so outside dev mode a later call is refused even
     * when this one fails to parse.
     */
    private void applyXmlSettings(String getConfigDatafxml)
    {
    	final boolean flag = AgentCounters.flag;
        final HotspotMethodRegistry hotspotRegistry = TransactionMonitorAgentService.getTransactionMonitor().getSnapshotService().getHotspotService().getMethodRegistry();
        if (!AgentKernel.getInstance().isDevMode() && hotspotRegistry.isRunning())
        {
            log.error(strings[48]);
            return;
        }

        hotspotRegistry.setRunning(true);
        Document doc = null;
        try
        {
            doc = XmlUtil.parse(getConfigDatafxml);
        }
        catch (Exception e)
        {
            log.error(strings[49] + getConfigDatafxml, e);
            return;
        }

        // The root's child elements are read in three groups, each selected by a name from the
        // strings table, and each group is processed in document order.
        final Collection<Element> elementsexecuteCount = XmlUtil.getChildElements(doc.getDocumentElement(), strings[50]);
        if (elementsexecuteCount != null && elementsexecuteCount.size() > 0)
        {
            Iterator<Element> iterator = elementsexecuteCount.iterator();
            while (iterator.hasNext())
            {
                Element execute = iterator.next();

                final String methodSignature = execute.getAttribute(strings[54]);

                // StringUtils.parseBoolean gets false as its default for this attribute.
                boolean enabled = StringUtils.parseBoolean(execute.getAttribute(strings[55]), false);
                String totalExecutionSamplePoint = null;
                String executionSamplePointExecutionTimeThreshold = null;
                // A signature containing either marker is handled as a class. Its name is the
                // prefix before the first occurrence of the separator, so the separator must
                // occur, or substring throws StringIndexOutOfBoundsException. Any other signature
                // goes whole to registerMethod.
                if (methodSignature.contains(strings[58]) || methodSignature.contains(strings[57]))
                {
                    String className = methodSignature.substring(0, methodSignature.indexOf(strings[51]));
                    hotspotRegistry.registerClass(className, StringUtils.parseInt(execute.getAttribute(strings[52])), enabled, totalExecutionSamplePoint == null ? null : StringUtils.parseInt(totalExecutionSamplePoint));

                }
                else
                {
                    hotspotRegistry.registerMethod(execute.getAttribute(strings[54]), StringUtils.parseInt(execute.getAttribute(strings[52])), enabled, totalExecutionSamplePoint == null ? null : StringUtils.parseInt(totalExecutionSamplePoint), executionSamplePointExecutionTimeThreshold == null ? null : StringUtils.valueOrDefault(executionSamplePointExecutionTimeThreshold, ""));
                }

                // Called once per entry in both branches, so any processed entry marks the
                // registry as changed.
                hotspotRegistry.setChanged(true);

                if (flag)
                {
                    break;
                }
            }
        }

        final Collection<Element> elementssnapshotDuringRecursiveCall = XmlUtil.getChildElements(doc.getDocumentElement(), strings[53]);

        if (elementssnapshotDuringRecursiveCall != null && elementssnapshotDuringRecursiveCall.size() > 0)
        {
            Iterator<Element> iterator = elementssnapshotDuringRecursiveCall.iterator();
            while (iterator.hasNext())
            {
                Element execute = iterator.next();
                String className = execute.getAttribute(strings[54]);
                String methodName = execute.getAttribute(strings[52]);
                // The class and method attributes are passed as read. A missing attribute reaches
                // the registry as whatever getAttribute returns.
                hotspotRegistry.addClassMethod(className, methodName);

                if (flag)
                {
                    break;
                }
            }
        }

        final Collection<Element> populations = XmlUtil.getChildElements(doc.getDocumentElement(), strings[56]);

        if (populations != null)
        {
            Iterator<Element> iterator = populations.iterator();

            while (iterator.hasNext())
            {
                Element execute = iterator.next();
                // Long.valueOf throws NumberFormatException for a value that is not numeric.
                // Nothing here catches it, so the remaining ids would stay unregistered.
                hotspotRegistry.addPendingId(Long.valueOf(execute.getAttribute(strings[47])));

                if (flag)
                {
                    break;
                }
            }
        }

    }
    /**
     * Message and XML name table, filled once during class initialization. Every strings[n] above
     * refers to a position here, so reordering entries changes each message, element name and
     * attribute name that uses them.
     */
    private static final String[] strings = {
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
    };

    /**
     * Decodes the given characters with a repeating five-value XOR key and interns the result.
     *
     * @param encoded the characters produced by {@link #toXorChars(String)}
     * @return the decoded String.
     */
    private static String decodeString(final char[] encoded)
    {
        // Works in place: the array from toXorChars is overwritten, then copied into a new String.
        // The String is interned, so equal decoded texts share one instance.
        final char[] decodedChars = encoded;
        for (int i = 0, decodedCharsLength = decodedChars.length; i < decodedCharsLength; i++)
        {
            char c = decodedChars[i];

            final char key;
            // The key cycles with the index modulo 5. Example: index 7 uses the case-2 key,
            // because 7 % 5 = 2.
            switch (i % 5)
            {
                case 0:
                    key = 0x003f;
                    break;
                case 1:
                    key = 0x0040;
                    break;
                case 2:
                    key = 0x000b;
                    break;
                case 3:
                    key = 0x0039;
                    break;
                default:
                    key = 0x0016;
            }
            c ^= key;
            decodedChars[i] = c;
        }
        return new String(decodedChars).intern();
    }

    /**
     * Returns the characters of <code>s</code>; if <code>s</code> is shorter than two characters, the first
     * character is XOR-ed with 0x16.
     *
     * @param s the encoded String.
     * @return a char[] to be passed to {@link #decodeString(char[])}.
     */
    private static char[] toXorChars(String s)
    {
        // toCharArray returns a new array on each call, which decodeString then overwrites. An
        // empty input gives an empty array and leaves the loop in decodeString with nothing to do.
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x16;
        }
        return chars;
    }
}
