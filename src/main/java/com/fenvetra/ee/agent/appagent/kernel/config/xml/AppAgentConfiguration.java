/*
 * Keeps this agent's identity with the controller and its enabled state, and carries out node
 * registration. The constructor copies fixed connection and naming settings, reads two
 * ConfigManager keys and then subscribes to them. start schedules the skew detector, and it may
 * launch a RegistrationTask on its own thread. registerNode picks names from the resolver or from
 * a reregister ticket and sends a NodeRegistration. It then stores the ids the controller assigns
 * in volatile fields, which other threads read through the getters, and notifies registration
 * listeners. Config changes and setStopReportingData feed updateAgentDisabledState, which merges
 * three disable flags and stops or restarts kernel services only when the result flips.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.AgentRuntime;
import com.fenvetra.ee.agent.appagent.kernel.ConfigChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.KernelServiceLocator;
import com.fenvetra.ee.agent.appagent.kernel.SkewDetector;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigChangeLogger;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ChannelListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigurationContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.RegistrationCompleteListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.commonservices.ConfigListener;
import com.fenvetra.ee.agent.commonservices.SkewHandler;
import com.fenvetra.ee.agent.commonservices.config.ConnectivityEvent;
import com.fenvetra.ee.agent.commonservices.config.ConnectivityEventListener;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugAgentEvent;
import com.fenvetra.ee.agent.debug.events.ConfigurationNotificationPayload;
import com.fenvetra.ee.agent.debug.nonboot.events.AgentDebugConfigEvent;
import com.fenvetra.ee.agent.resolver.NodeResolver;
import com.fenvetra.ee.agent.resolver.SelfServiceInfo;
import com.fenvetra.ee.agent.util.AgentEventDetails;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.Log4jAdapter;
import com.fenvetra.ee.agent.util.SystemInfo;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataConfig;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.AccountProfile;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.ReregisterNodeTicket;
import com.fenvetra.ee.controller.api.tags.TagParser;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.rest.ControllerRequestException;
import com.fenvetra.ee.rest.controller.request.MachinesIPPortConfig;
import com.fenvetra.ee.rest.controller.request.NodeRegistration;
import com.fenvetra.ee.util.AgentThreads;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.PropertyUtil;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.spi.BooleanFlag;
import com.fenvetra.ee.util.spi.LongCounter;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.BooleanFlag;
import com.fenvetra.ee.util.spi.ControllerResponse;
import com.fenvetra.ee.util.spi.LongCounter;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.util.version.Version;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Serves both as a ConfigManager listener for two keys and as the configuration channel handed to
 * RegistrationContext and SkewDetector, so one instance is shared by the registration state
 * machine, the skew check and config change delivery.
 */
public class AppAgentConfiguration implements ConfigListener, IConfigurationChannel, InternalSystemIdCalculator
{
    /**
     * Holds 64 interned log and property strings, filled by the static block at the end of the
     * class; a slot can be used only once class initialization has finished.
     */
    private static final String[] strings = new String[64];
    static final Logger logger = Logger.getLogger(xorDecodeString(xorEncodeChars("")));
    /**
     * Shared adapter passed to request builders, the response parser and the scrubber, so they all
     * log through this class's logger.
     */
    private static final AgentLogger wrappedLogger = new Log4jAdapter(logger);
    /**
     * Channel listeners keyed by name; calling addListener with a name already present replaces
     * the earlier listener.
     */
    private final Map<String, ConfigChangeListener> listeners = new HashMap<String, ConfigChangeListener>();

    private final String uniqueHostInformation;
    private final String controllerHost;
    private final int controllerPort;
    /**
     * Resolves the application, component and node names used for registration; its node name is
     * filled in after registration when none was configured, and its component name is rewritten
     * by the correlation diagnostic.
     */
    private final NodeResolver applicationResolver;

    /**
     * The two property keys this instance subscribes to in the constructor; onConfigChanged
     * dispatches on them by equality.
     */
    private static final String agentDisabledKey = xorDecodeString(xorEncodeChars(""));
    private static final String retryCountKey = xorDecodeString(xorEncodeChars(""));
    /**
     * Caps the warnings logged for consecutive registration attempts that produce no parsed
     * response; see the counter check at the end of registerNode.
     */
    private static final int maxRetryWarnings = 5;

    /**
     * Stays 3 when the retry key is unset; otherwise ConfigManager's value replaces it in the
     * constructor, and every later change of that key replaces it again.
     */
    private int retryCount = 3;
    /**
     * Number of registration attempts since the last parsed response; registerNode resets it to
     * zero whenever a response is parsed.
     */
    private int registrationFailures = 0;

    /**
     * Identity fields written by registerNode or updateRegistration on the registering thread and
     * read by other threads, hence volatile; they stay null until a response reports the node
     * registered.
     */
    volatile String machineID;
    volatile String nodeIDString;
    private volatile String componentIDString;
    volatile String applicationID;
    private volatile String serverID;
    private volatile String vendorID;

    /**
     * Numeric forms of componentIDString and nodeIDString, set in the same steps as the strings so
     * that both forms agree.
     */
    final LongCounter componentIdCounter = new LongCounter();
    private final LongCounter nodeIdCounter = new LongCounter();
    String defaultNodeName;
    String applicationNameOverride;
    private final String componentNameOverride;

    private final SkewDetector skewHandler;
    private boolean testMode;
    private boolean forceRegistration;

    /**
     * Effective disabled state; updateAgentDisabledState recomputes it as the OR of the three
     * flags below, and apart from that method only the constructor writes it, from the disabled
     * key.
     */
    private volatile boolean agentDisabled;

    /**
     * Last value of the disabled key seen by onConfigChanged; used to skip updates when the same
     * value arrives again.
     */
    private volatile boolean disabledByConfig;

    private volatile boolean stopReportingData;

    private volatile boolean disabledByController;

    private volatile boolean featureEnabled;

    private volatile boolean accountAccessEnabled;

    private volatile String serverVersion;

    /**
     * Registration state machine; isRegistered, isInitialized and the service restart in
     * updateAgentDisabledState all read its current state.
     */
    private final RegistrationContext configurationContext;

    private int requestCount = 0;

    private final AccountKeyHandler accountKeyHandler;
    private Version controllerVersion;

    private final String[] commandLineArgs;

    // Account information
    private volatile String accountKeyJava;
    private static volatile AccountProfile accountProfile = null;
    private volatile String accountGUID;
    private volatile String controllerGUID;
    /**
     * Read once at class load; when it is non-null it replaces the controller GUID carried by
     * every registration response.
     */
    private static String defaultControllerGUID = PropertyUtil.getProperty(xorDecodeString(xorEncodeChars("")));

    /**
     * Guarded by synchronizing on the set itself in register, deregister and notify.
     */
    private final Set<RegistrationCompleteListener> registrationListeners = new HashSet<RegistrationCompleteListener>();

    // correlation guard
    private final BooleanFlag correlationGuard = new BooleanFlag(false); // initially no change is going on
    /**
     * Stays true until a registered response supplies the controller's value.
     */
    private volatile boolean supportCrossAppCorrelation = true;

    /**
     * Saturating count; incrementFullConfigRequests stops at Integer.MAX_VALUE instead of wrapping
     * to a negative value.
     */
    private volatile int fullConfigRequests = 0;
    private final Set<ConnectivityEventListener> eventListeners = new HashSet<ConnectivityEventListener>();

    /**
     * The disabled and retry keys are read before this instance subscribes to them, so initial
     * values come straight from ConfigManager and only later changes arrive through
     * onConfigChanged. The disabled state is pushed to BaseMethodInterceptorDelegatorBoot right
     * away, before any registration can run.
     */
    public AppAgentConfiguration(ConfigSnapshot a_Settings)
    {
        this.controllerHost = a_Settings.getControllerHost();
        this.controllerPort = a_Settings.getControllerPort();
        this.uniqueHostInformation = a_Settings.getUniqueHostInformation();
        this.commandLineArgs = a_Settings.getCommandLineArgs();
        this.defaultNodeName = a_Settings.getDefaultNodeName();
        this.applicationNameOverride = a_Settings.getApplicationNameOverride();
        this.componentNameOverride = a_Settings.getComponentNameOverride();

        this.applicationResolver = a_Settings.getApplicationResolver();
        this.agentDisabled = ConfigManager.getInstance().getBoolean(agentDisabledKey, false);
        BaseMethodInterceptorDelegatorBoot.setAgentDisabled(agentDisabled);
       	this.skewHandler = new SkewDetector();

        // ConfigManager's value for the retry key replaces the field's starting value of 3, which
        // is passed in as the default for when the key is absent.
        this.retryCount = ConfigManager.getInstance().getInt(retryCountKey, retryCount);
        (new PropertyInitializer()).apply(a_Settings.getInitialProperties());

        ConfigManager.getInstance().addListener(agentDisabledKey, this);
        ConfigManager.getInstance().addListener(retryCountKey, this);
        // Built only after both subscriptions are made; the RegistrationContext receives this
        // instance as its channel.
        configurationContext = new RegistrationContext(this);
        this.accountKeyHandler = new AccountKeyHandler(this);
        if (AgentFlags.flagVar != 0) {
            AgentFlags.counter++;
        }
    }

    public ConfigurationContext getConfigurationContext()
    {
        return configurationContext;
    }

    public String getControllerHost()
    {
        return controllerHost;
    }

    public int getControllerPort()
    {
        return controllerPort;
    }

    public String getComponentName()
    {
        return applicationResolver.getComponentName();
    }

    public String getComponentNodeName()
    {
        return applicationResolver.getNodeName();
    }

    public String getMachineID()
    {
        return machineID;
    }

    public String getNodeIDString()
    {
        return nodeIDString;
    }

    public String getComponentIDString()
    {
        return componentIDString;
    }

    public long getComponentID()
    {
        return componentIdCounter.get();
    }

    public long getNodeID()
    {
        return nodeIdCounter.get();
    }

    public String getApplicationID()
    {
        return applicationID;
    }

    public String getVendorID()
    {
        return vendorID;
    }

    public String getServerID()
    {
        return serverID;
    }

    public Version getControllerVersion()
    {
        return controllerVersion;
    }

    public String getAccountKeyJava()
    {
        return accountKeyJava;
    }

    public String getAccountGUID()
    {
        return this.accountGUID;
    }

    public String getControllerGUID()
    {
        return this.controllerGUID;
    }

    public void setServerVersion(String a_ServerVersion)
    {
        this.serverVersion = a_ServerVersion;
    }

    public void addListener(String name, ChannelListener listener)
    {
        // Casts to ConfigChangeListener, so passing any other kind of ChannelListener throws
        // ClassCastException here.
        listeners.put(name, (ConfigChangeListener) listener);
    }

    /**
     * Returns the map's live values view, not a copy, so listeners added later show up in a
     * collection already handed out.
     */
    java.util.Collection<ConfigChangeListener> getListeners()
    {
        return listeners.values();
    }

    public boolean isTestMode()
    {
        return testMode;
    }

    public void setTestMode(boolean a_TestMode)
    {
        this.testMode = a_TestMode;
    }

    public void setFeatureEnabled(boolean featureEnabled)
    {
        this.featureEnabled = featureEnabled;
    }

    public boolean isFeatureEnabled()
    {
        return featureEnabled;
    }

    public void setAccountAccessEnabled(boolean accountAccessEnabled)
    {
        this.accountAccessEnabled = accountAccessEnabled;
    }

    public void setForceRegistration(boolean a_ForceRegistration)
    {
        this.forceRegistration = a_ForceRegistration;
    }

    public boolean isAgentEnabled()
    {
        return !agentDisabled;
    }

    public boolean isRegistered()
    {
        return configurationContext.isRegistered();
    }

    public String getApplicationName()
    {
        return applicationResolver.getApplicationName();
    }

    public void setAccountKey(String a_AccountKey)
    {
        this.accountKeyHandler.setAccountKey(a_AccountKey);
    }

    public String getAccountKey()
    {
        return this.accountKeyHandler.getAccountKey();
    }

    public boolean isStopReportingData()
    {
        return stopReportingData;
    }

    public boolean isInitializedAndAgentEnabled()
    {
        return !agentDisabled && isInitialized();
    }

    /**
     * Initialized means the registration context's current state is an InitializedState;
     * isInitializedAndAgentEnabled additionally requires that the agent is not disabled.
     */
    public boolean isInitialized()
    {
        return configurationContext.getCurrentState() instanceof InitializedState;
    }

    public SkewHandler getSkewHandler()
    {
        return skewHandler;
    }

    /**
     * Example: at 2147483647 the check fails and the count stays where it is instead of
     * overflowing to a negative value.
     */
    public void incrementFullConfigRequests()
    {
        if(this.fullConfigRequests < Integer.MAX_VALUE ){
            this.fullConfigRequests++;
        }
    }


    public int getFullConfigRequestsCount(){
        return this.fullConfigRequests;
    }

    public void addEventListener(ConnectivityEventListener listener){
        this.eventListeners.add(listener);
    }

    /**
     * Gives the skew detector this channel before scheduling it, so its first run has the channel;
     * the first run comes after 300000 ms (five minutes) and later runs every 300000 ms. A
     * registration thread starts here only under dynamic node naming or when forceRegistration is
     * set; otherwise this method starts no registration.
     */
    public void start()
    {
        skewHandler.setChannel(this);
        AgentConfiguration.getInstance().scheduleAtFixedRate(skewHandler, 300000L, 300000L, AgentTimeUnit.MILLISECONDS);
        logger.debug(strings[46]);
        if (configurationContext.isDynamicNodeNaming() || forceRegistration)
        {
            logger.info(strings[45]);
            AgentThreads.start(new RegistrationTask(this));
        }
    }

    private void sendConnectivityCheck() {
        ControllerResponse stat = AgentRuntime.getInstance().
                createConnectivityRequest(controllerHost, controllerPort, machineID, nodeIDString, new Log4jAdapter(logger)).execute();
        if (stat.isFailed() || stat.isUnreachable()) {
            logger.error(strings[1] + stat.getStatus());
            if (AgentFlags.flagVar == 0) {
                return;
            }
        }
        logger.info(strings[0] + stat.getStatus());
    }

    public void shutdown()
    {
        configurationContext.shutdown();
    }

    /**
     * The life-cycle manager has to be set before the current state's enter runs, because enter
     * receives this same context.
     */
    public void onConfigurationReceived(LifeCycleManager a_LifeCycleManager)
    {
        configurationContext.setLifeCycleManager(a_LifeCycleManager);
        configurationContext.getCurrentState().enter(configurationContext);
    }


    private static void sendConfigEvent(String message)
    {
        if (AgentDebugEventSender.hasConfigChannelListeners)
        {
            ConfigurationNotificationPayload payload = new ConfigurationNotificationPayload(message);
            AgentDebugEventSender.getInstance().onEvent(new AgentDebugConfigEvent(strings[62], payload));
        }
    }

    private static void sendAgentEvent(String key, String message)
    {
        if(AgentDebugEventSender.hasAgentListeners)
        {
            AgentDebugEventSender.getInstance().onEvent(new AgentDebugAgentEvent(key, message));
        }
    }

    /**
     * Builds a NodeRegistration for this node, sends it, and copies the assigned ids into this
     * instance when the response reports the node registered. Returns true only in that case. An
     * inactive self-service node, a parse error, a component id that is not a number, or any other
     * exception leaves the result false.
     */
    boolean registerNode(ConfigurationContext a_ConfigurationContext)
    {
        NodeRegistration request = AgentRuntime.getInstance().createRegisterNodeRequest(controllerHost, controllerPort, "", wrappedLogger);
    	boolean rc = false;
        try
        {
            //Check if we are in reregister mode, using the ticket
            ReregisterNodeTicket ticket = a_ConfigurationContext.getReregisterNodeTicket();
            NodeResolver tempOverrideResolver = null;
            String tempUniqueLocalId = null;
            // A ticket is honored only for a move, or when a node that is not an APP_AGENT is
            // being placed as an APP_AGENT. In those cases the ticket's names and its unique local
            // id replace this node's own and the ticket goes on the request; otherwise the ticket
            // is dropped.
            if(ticket != null)
            {
                tempOverrideResolver =
                        new NodeResolver(ticket.getNewApplicationName(),
                                         ticket.getNewComponentName(), ticket.getNewNodeName(), false);
                //Moving node!
                if(ticket.isMoveNode() ||
                    //If the current node is not a APP AGENT, and the new placement is a APP AGENT
                    (!applicationResolver.isAgentType(AgentType.APP_AGENT) &&
                     tempOverrideResolver.isAgentType(AgentType.APP_AGENT)))
                {
                    tempUniqueLocalId = ticket.getNodeUniqueLocalId();
                    request.setReregisterTicket(ticket);
                }
                else
                {
                    tempOverrideResolver = null;
                }
            }
            //Resolved for this node
            NodeResolver resolver = tempOverrideResolver == null ? applicationResolver : tempOverrideResolver;

            //Check if the node is self service enabled
            SelfServiceInfo zoneInfo = resolver.getSelfServiceInfo();
            // An enabled but inactive self-service node returns false without sending anything. An
            // active one has self service activated under its node name, and its info is cleared
            // on the resolver.
            if (zoneInfo != null && zoneInfo.isEnabled())
            {
                if (zoneInfo.isActive())
                {
                    JavaAgent.getInstance().activateSelfService(resolver.getNodeName());
                    resolver.setSelfServiceInfo((SelfServiceInfo) null);
                }else
                    return false;
            }

            String appName = resolver.getApplicationName();
            String componentName = resolver.getComponentName();
            String nodeName = resolver.getNodeName();
            String myUniqueHostInformation = getUniqueHostInformation();

            // Example: a move ticket with local id L yields L. With no honored ticket, a non-null
            // nodeName is used. With nodeName null and AgentFlags.flagVar 0, defaultNodeName is
            // used instead.
            String uniqueHostId = tempUniqueLocalId != null ? tempUniqueLocalId : (nodeName != null || AgentFlags.flagVar != 0 ? nodeName : defaultNodeName);

            // Under dynamic node naming, the machine node name comes from the system property
            // named by strings[37], or from the agent config's component name when that property
            // is empty.
            if (configurationContext.isDynamicNodeNaming()) {
                String nodeNameFromSystemProperty = PropertyUtil
                        .getProperty(strings[37]);
                if (StringUtils.isEmpty(nodeNameFromSystemProperty)) {
                    nodeNameFromSystemProperty = configurationContext.getAgentConfig().getComponentName();
                }
                logger.info(strings[11] + nodeNameFromSystemProperty + "");
                request.setMachineNodeName(nodeNameFromSystemProperty);
            }

            request.setUniqueHostId(myUniqueHostInformation,uniqueHostId);
            request.setDefaultNodeName(defaultNodeName);
            request.setNodeType(resolver.getNodeType());
            if(resolver.isAutoRegister())
                request.setAutoRegister(true);
            if(appName != null) request.setApplicationName(appName);
            if(componentName != null) request.setComponentName(componentName);
            if(nodeName != null) request.setNodeName(nodeName);
            if(componentNameOverride != null) request.setComponentNameOverride(componentNameOverride);
            // System info and tags go only on a full registration. The tags are the property
            // value, followed by a host tag, the joined command-line arguments when there are any,
            // and an agent-type tag, each added through appendWithSeparator. The tags are set on
            // the request only if TagParser yields at least one pair.
            if (a_ConfigurationContext.isFullRegistration())
            {
                // sending system info through the register node request
                request.includeSystemInfo();
                attachSystemInfo(request);
                // Add application tags
                String tags = PropertyUtil.getProperty(strings[13]);
                tags = appendHostFlag(tags);
                if(commandLineArgs != null && commandLineArgs.length > 0)
                {
                    tags = appendWithSeparator(tags, strings[7] + StringUtils.join(commandLineArgs));
                }
                tags = appendAgentFlag(tags);
                NameValuePair[] pairs = TagParser.parse(tags);
                if(pairs != null && pairs.length > 0) {
                	logger.info(strings[32] + CollectionUtil.format(pairs));
                    request.setTags(pairs);
                }
            }
            logger.info(strings[35] + appName + strings[23] + componentName + strings[15] + nodeName + strings[10] + myUniqueHostInformation + strings[25] + uniqueHostId + strings[17] + componentNameOverride + "");

            // Debug events are built only when config-channel listeners exist, once for the
            // outgoing request and once for the parsed response.
            if(AgentDebugEventSender.hasConfigChannelListeners)
            {
                DebugEvents.send(request, strings[18]);
            }

            // send the node registration request
            ControllerResponse iCtrlResp = request.send();

            // A null response is treated like a failed or unreachable one. When there is no error
            // object, the error log shows strings[38] in its place.
            if (iCtrlResp == null || iCtrlResp.isFailed() || iCtrlResp.isUnreachable())
            {
                logger.warn(strings[21] + controllerHost + strings[34] +
                        strings[31] + controllerPort + strings[36] + (iCtrlResp == null ? null : iCtrlResp.getStatusText()) + "");

                logger.error(strings[20] + (iCtrlResp == null || iCtrlResp.getError() == null ? strings[38] : iCtrlResp.getError().getMessage()), iCtrlResp == null ? null : iCtrlResp.getError());

                if (AgentFlags.flagVar == 0) {
                    return rc;
                }
            }
            try{
                // Parsing may throw ControllerRequestException, which the inner catch logs, and
                // the result stays false.
                NodeRegistration response = AgentRuntime.getInstance()
                            .parseRegisterNodeResponse(iCtrlResp, wrappedLogger);

                if(AgentDebugEventSender.hasConfigChannelListeners)
                {
                    DebugEvents.send(response, strings[42]);
                }

                if (response != null)
                {
                    // a response was received, reset the failure counter
                    registrationFailures = 0;

                    if(response.isConfigChanged())
                    {
                        // Writes a change record only when the controller marks the configuration
                        // as changed.
                        ConfigChangeLogger.logChange(strings[28], request, response);
                    }
                    // Any parsed response ends reregistration, even one reporting that the node is
                    // not registered.
                    a_ConfigurationContext.setReregistering(false);
                    registrationLog:
                    {
                        if(resolver.isAgentType(AgentType.APP_AGENT))
                        {
                            logger.info(strings[9] + appName + strings[6] + componentName + strings[30] + nodeName + "");
                            if(response.isRegistered())
                            {
                                logger.info(strings[33]);
                                if (AgentFlags.flagVar == 0) {
                                    break registrationLog;
                                }
                            }
                            logger.warn(strings[12]);
                            if (AgentFlags.flagVar == 0) {
                                break registrationLog;
                            }
                        }
                        logger.info(strings[14] + appName + strings[6] + componentName + strings[30] + nodeName + "");
                    }

                    // Ids are copied only for a registered response. componentIDString must parse
                    // as a long; if it does not, NumberFormatException reaches the outer catch
                    // after the node id, its string and componentIDString are already set, and no
                    // listener is notified.
                    if (response.isRegistered())
                    {
                        nodeIdCounter.set(response.getNodeId());
                        nodeIDString = String.valueOf(response.getNodeId());
                        componentIDString = response.getComponentId();
                        componentIdCounter.set( Long.parseLong(componentIDString) );
                        machineID = response.getMachineId();
                        applicationID = response.getApplicationId();
                        serverID = response.getServerId();
                        accountKeyJava = response.getAccountKeyJava();
                        accountGUID = response.getAccountGuid();
                        if (defaultControllerGUID != null) {
                            controllerGUID = defaultControllerGUID;
                        } else {
                            controllerGUID = response.getControllerGuid();
                        }
                        supportCrossAppCorrelation = response.isSupportCrossAppCorrelation();

                        if(!StringUtils.isEmpty(serverID))
                        {
                            logger.info(strings[24] + serverID + "");
                        }
                        vendorID = response.getVendorId();
                        if(!StringUtils.isEmpty(vendorID))
                        {
                            logger.info(strings[22] + vendorID + "");
                        }
                        logger.info(strings[26] + nodeIDString + strings[27] + componentIDString + strings[29] + applicationID + "");

                        // Besides the log, the assigned ids are also printed to standard output.
                        System.out.println(strings[41] + nodeIDString + strings[27] + componentIDString + strings[29] + applicationID + "");

                        // Each GUID that is null is logged as strings[44].
                        logger.info(String.format(strings[8], (controllerGUID != null ? controllerGUID : strings[44]), (accountGUID != null ? accountGUID : strings[44])));

                        // A node name is resolved afterwards only when none was configured: from
                        // the response's machine config under dynamic node naming, or from
                        // PropertyUtil otherwise. A null result leaves the resolver unchanged.
                        if (nodeName == null)
                        {
                            // check if the back end sent us a name.
                            String myNodeName = null;
                            if(configurationContext.isDynamicNodeNaming()) {
                                MachinesIPPortConfig mpconfig = response.getMachinesIPPortConfig();
                                if(mpconfig != null){
                                    myNodeName = mpconfig.getNodeName();
                                    logger.info(strings[40] + myNodeName);
                                }else{
                                    logger.warn(strings[19]);
                                }
                            }else{
                                myNodeName = PropertyUtil.resolveNodeName();
                            }
                            if(myNodeName != null) {
                                applicationResolver.setNodeName(myNodeName);
                                AccountKeyHandler.onNodeNameResolved(myNodeName);
                            }
                        }

                        rc = true;
                    }

                    // Listeners hear of every parsed response, registered or not, and they are
                    // called before this method returns its result.
                    notifyRegistrationComplete();
                    if (AgentFlags.flagVar == 0) {
                        return rc;
                    }
                }
                // Reached when no response was parsed. The post-increment compares the old count,
                // so counts 0 through 4 log the warning. As a result, only the first five such
                // attempts in a row warn, while the count keeps rising.
                if(registrationFailures++ < maxRetryWarnings)
                {
                    logger.warn(strings[43]);
                }
            }
            catch(ControllerRequestException cre){
                logger.error(strings[16] + cre);
            }
        }
        catch (Exception ex)
        {
            logger.error(strings[39], ex);
        }
    	return rc;
    }

    private void notifyConnectivityListeners(ConnectivityEvent event)
    {
        for (ConnectivityEventListener listener : eventListeners)
        {
            listener.onConnectivityEvent(event);
            if (AgentFlags.flagVar != 0) {
                break;
            }
        }
    }


    /**
     * Each of the three sources goes through one scrubber, built from ConfigManager's current
     * scrub rules, before it is put on the request; only the environment map is copied first.
     */
    private void attachSystemInfo(NodeRegistration request)
    {
        Set scrubRules = ConfigManager.getInstance().getScrubRules();
        SensitiveDataScrubber scrubber = new SensitiveDataScrubber(scrubRules, wrappedLogger);

        String[] sysProps = SystemInfo.getJvmArguments();
        scrubber.scrub(sysProps, SensitiveDataConfig.Type.SYSTEM_PROPERTIES, strings[61]);
        request.setJvmArguments(sysProps);

        Map sysPropsKV = SystemInfo.getSystemProperties();
        scrubber.scrub(sysPropsKV, SensitiveDataConfig.Type.SYSTEM_PROPERTIES);
        request.setSystemProperties(NameValuePair.convertMap(sysPropsKV));

        // the environment is copied so that the scrubber
        // does not modify the map returned by SystemInfo
        Map envKV = new HashMap();
        envKV.putAll(SystemInfo.getEnvironmentVariables());
        scrubber.scrub(envKV, SensitiveDataConfig.Type.ENVIRONMENT_VARIABLES);
        request.setEnvironmentVariables(NameValuePair.convertMap(envKV));
    }

    /**
     * Returns tag alone when tags is empty; otherwise it returns tags followed by the separator
     * literal and then tag.
     */
    private static String appendWithSeparator(String tags, String tag)
    {
        return StringUtils.isEmpty(tags) ? tag : tags + "" + tag;
    }

    /**
     * Adds the agent-type tag only for standalone and machine agents; for other agents the tags
     * come back unchanged.
     */
    private String appendAgentFlag(String a_Tags)
    {
        if(AgentKernel.getInstance().isStandaloneAgent() ||
                AgentKernel.getInstance().isMachineAgent())
        {
            a_Tags = appendWithSeparator(a_Tags, strings[60]);
        }
        return a_Tags;
    }

    /**
     * Machine agents get no host tag. For other agents, the host name is appended only when
     * PropertyUtil reports a non-empty one.
     */
    private String appendHostFlag(String a_Tags){
	    	if(AgentKernel.getInstance().isMachineAgent())
	        {
	            return a_Tags;
	        }
	        String hostName = PropertyUtil.getHostName(wrappedLogger);
	        //Add host name tag if one is known
	        if(!StringUtils.isEmpty(hostName))
	            a_Tags = appendWithSeparator(a_Tags, strings[59] + hostName);
	    	return a_Tags;
    	}

    public String getUniqueHostInformation()
    {
        return uniqueHostInformation;
    }

    public boolean isSelfService()
    {
        return applicationResolver.isSelfService();
    }

    /**
     * Handles only the two subscribed keys. Boolean.parseBoolean gives false for any value other
     * than a case-insensitive true, including null, and a repeated value triggers no update. A
     * retry value that is not an integer makes Integer.parseInt throw to the caller, and
     * retryCount keeps its old value.
     */
    public void onConfigChanged(String key, String value)
    {
        if (key.equals(agentDisabledKey))
        {
            boolean disableAgent = Boolean.parseBoolean(value);
            if (disableAgent != disabledByConfig)
            {
                logger.info(strings[3] + disableAgent);
                disabledByConfig = disableAgent;
                updateAgentDisabledState(strings[4]);
            }
            if (AgentFlags.flagVar == 0) {
                return;
            }
        }
        if (key.equals(retryCountKey))
        {
            this.retryCount = Integer.parseInt(value);
            logger.info(strings[2] + retryCount);
        }
    }

    /**
     * Every call recomputes the disabled state, but services stop or start only when the combined
     * result flips.
     */
    public void setStopReportingData(boolean disabled)
    {
        this.stopReportingData = disabled;
        updateAgentDisabledState(strings[5]);
    }

    /**
     * The agent counts as disabled when any of stopReportingData, disabledByConfig or
     * disabledByController is set. On a flip, this method updates the interceptor flag and sends
     * an AGENT_STATUS event when common services exist. It then stops kernel services when
     * disabling, or restarts them from the current registration state when enabling. Example:
     * stopReportingData true with both other flags false disables the agent, and clearing it
     * re-enables it. The argument only appears in the debug log.
     */
    private void updateAgentDisabledState(final String controller)
    {
        boolean shouldBeDisabled = stopReportingData || disabledByConfig || disabledByController;

        if (logger.isDebugEnabled())
        {
            logger.debug(strings[53] + stopReportingData + strings[55] + disabledByConfig + strings[57] + controller);
        }

        if (this.agentDisabled != shouldBeDisabled)
        {
            this.agentDisabled = shouldBeDisabled;
            BaseMethodInterceptorDelegatorBoot.setAgentDisabled(agentDisabled);

            String disabledStatus = agentDisabled ? strings[54] : strings[52];
            AgentEventData aed =
                new AgentEventData(Clock.currentTimeMillis(),
                                   NotificationSeverity.INFO,
                                   EventType.AGENT_STATUS,
                                   AgentEventDetails.create(),
                                   strings[58] + disabledStatus);

            CommonServices commonServices = TransactionMonitorAgentService.getInstance().getCommonServices();
            if (commonServices != null)
            {
                commonServices.sendEvent(aed);
            }

            logger.info(strings[56] + agentDisabled);

            if (agentDisabled)
            {
                KernelServiceLocator.getInstance().stopServices();
                if (AgentFlags.flagVar == 0) {
                    return;
                }
            }
            KernelServiceLocator.getInstance().startServices(configurationContext.getCurrentState(), logger);
        }
    }

    public void registerRegistrationCompleteListener(RegistrationCompleteListener listener)
    {
        synchronized (this.registrationListeners)
        {
            registrationListeners.add(listener);
        }
    }

    public void deregisterRegistrationCompleteListener(RegistrationCompleteListener listener)
    {
        synchronized (this.registrationListeners)
        {
            registrationListeners.remove(listener);
        }
    }

    /**
     * Calls every listener while holding the set's lock. A listener that registers or deregisters
     * from inside its callback changes the HashSet during iteration, and the set's iterator then
     * throws ConcurrentModificationException.
     */
    private void notifyRegistrationComplete()
    {
        synchronized (registrationListeners)
        {
            for (RegistrationCompleteListener listener : registrationListeners)
            {
                listener.onRegistrationComplete(this);
                if (AgentFlags.flagVar != 0) {
                    break;
                }
            }
        }
    }

    /**
     * The guard admits one diagnostic. The first caller that reads it as false and wins
     * compareAndSet renames the component to the built name, marks the context for reregistration,
     * logs, and sends an INTERNAL_DIAGNOSTICS event. Concurrent callers lose the compareAndSet,
     * and since this class never clears the guard, later callers return at the first check.
     */
    public void receivedContinuingTranFromSameComponent(String traceId)
    {
        boolean state = correlationGuard.get(); // read current state

        if (state)
        {
            return; // bail, internal diagnostic in progress
        }

        String newComponentName = buildDiagnosticMessage(applicationResolver);

        if ( newComponentName != null )
        { // trying to switch to the in-progress state, if the state did not
            // change while preparing the message.
            if( correlationGuard.compareAndSet(state, true) )
            {
                // The previous name is captured before the rename so that the event can report
                // both names.
                String prevComponentName = applicationResolver.getComponentName();
                applicationResolver.setComponentName(newComponentName);
                configurationContext.setReregister(true);
                logger.info(String.format(strings[63], newComponentName));
                sendCorrelationDiagnostics(prevComponentName,
                                           newComponentName,
                                           applicationResolver.getNodeName());
            }
        }
    }

    /**
     * Keys and message come from the strings table, and the event goes out through the
     * registration context rather than through common services.
     */
    private void sendCorrelationDiagnostics(String prevComponentName,
                                            String newComponentName,
                                            String currentNodeName)
    {
        Map properties = new HashMap<String, String>();
        properties.put(strings[47], currentNodeName);
        properties.put(strings[50], prevComponentName);
        properties.put(strings[49], newComponentName);

        AgentEventData ed = new AgentEventData(Clock.currentTimeMillis(),
                                     NotificationSeverity.INFO,
                                     EventType.INTERNAL_DIAGNOSTICS,
                                     properties,
                                     strings[48]);

        configurationContext.sendEvent(ed);
    }

    /**
     * Puts a fixed prefix before the node name. The result is never null, even for a null node
     * name, because StringBuilder appends null as text.
     */
    private String buildDiagnosticMessage(NodeResolver resolver)
    {
        StringBuilder s = new StringBuilder();
        s.append(strings[51]).append(resolver.getNodeName());

        return s.toString();
    }

    public boolean isComponentNameGenerated()
    {
        if (applicationResolver != null)
        {
            return applicationResolver.isComponentNameGenerated();
        }
        return false;
    }

    /** Takes the node's ids that a config poll's answer assigns anew. */
    public void updateRegistration(NodeRegistration registration)
    {
        // Null or unregistered answers leave every field as it is. Unlike registerNode, this
        // copies no account key, GUIDs, vendor id or correlation flag, and it notifies no
        // listeners; the same long parse of the component id applies.
        if (registration != null && registration.isRegistered())
        {
            nodeIdCounter.set(registration.getNodeId());
            nodeIDString = String.valueOf(registration.getNodeId());
            componentIDString = registration.getComponentId();
            componentIdCounter.set(Long.parseLong(componentIDString));
            machineID = registration.getMachineId();
            applicationID = registration.getApplicationId();
            serverID = registration.getServerId();
        }
    }

    public boolean isSupportCrossAppCorrelation()
    {
        return supportCrossAppCorrelation;
    }

    /**
     * Changes the given array in place, XORing each char with one of five keys chosen by its index
     * modulo 5, and then returns the interned String. XOR with the same key undoes itself, so
     * passing an array through twice restores it.
     */
    private static String xorDecodeString(char[] encodedString) {
        int key;
        int i = 0;
        for (int max = (encodedString).length; max > i; ++i)
        {
            switch (i % 5) {
                case 0:
                    key = 0x00000019;
                    break;

                case 1:
                    key = 0x0000001a;
                    break;

                case 2:
                    key = 0x00000077;
                    break;
                case 3:
                    key = 0x00000046;
                    break;
                default:
                    key = 0x00000076;
                    break;
            }
            (encodedString)[i] = (char) ((encodedString)[i] ^ key);
        }
        return new String(encodedString).intern();
    }

    /**
     * Only a one-char input is changed, by XOR with 0x76; input of any other length comes back
     * just as toCharArray produced it.
     */
    private static char[] xorEncodeChars (final String encodedString)
    {
        final char[] cs = encodedString.toCharArray();
        if (cs.length == 0x00000001)
        {
            cs[0] ^= 0x00000076;
        }
        return cs;
    }

    static {
        // Runs after every static field initializer above, because Java runs static initializers
        // in textual order; none of those fields read strings, so that order is enough. The 64
        // assignments fill indexes 0 through 63 exactly, matching the array's size.
        int i = 0;
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
        strings[i++] = xorDecodeString(xorEncodeChars(""));
    }

    /** The account's profile from the controller, or null while none is known. */
    public static AccountProfile getAccountProfile() {
        return accountProfile;
    }
}
