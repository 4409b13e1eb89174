/*
 * Configures the agent's bytecode instrumentation for servlet entry points, message listeners and
 * several web frameworks, turning a transaction match-point configuration and a map of agent
 * properties into interceptor bindings. The lifecycle is init, then start or attach, then
 * applyAll. init stores the properties, subscribes to property changes and prepares request header
 * filters. attach creates twelve InstrumentationSession objects and the framework rule
 * configurators, binds interceptor classes and subscribes to discovery events. applyAll rebuilds
 * each session by clearing it, adding bindings and applying them, and later property changes,
 * discovery events and naming updates rebuild only the affected group. matchPointConfig must be
 * set before applyAll runs, and the sessions stay null until attach, which only updateNamingRules
 * and applyCustomMatchPoints check for.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.ExitInstrumentation;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule4;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ConfigFlagListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.MonitorBootstrap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ServiceLifecycleInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ServletMethodSplitIdentifier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods.WebMethodsRuleConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseEntryPointConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitorRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ServletMethodSplitMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.EsbRuleConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation.MuleCorrelationRuleConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.ApacheAsyncHttpInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.ApacheHttp4Decorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpClientGetInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpRequestCompleteInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpRequestSetupInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpResponseInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.JdkHttpCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestInstrumentation;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequestInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JmsEntryMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JmsMessageListenerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jolt.JoltRuleConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.PlayEntryPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.SprayEntryPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.ScalaRuleConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.ScalaSupport;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceRuleRegistrar;
import com.fenvetra.ee.agent.util.ControlFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts both as the servlet entry-point configurator and as a listener. The same instance is passed
 * to the config manager in initialize and to the discovery notifier in attach, so property and
 * discovery callbacks arrive on this object and rebuild its own sessions from its own
 * configuration fields.
 */
public class ServletMonitorConfigurator extends BaseEntryPointConfigurator implements MonitorConfigListener, ServicePropertyListener, TransactionMonitorComponent
{
    /**
     * Logger shared by all twelve sessions and by the configurators that take a logger in attach;
     * also receives the failure messages that each catch block writes through
     * InstrumentationException.log.
     */
    private static final Logger LOG;

    /**
     * Property map taken from AgentConfigData in initialize and null until then. The register
     * methods read flags and class lists from it, and servicePropertyChanged writes each changed
     * value into it before rebuilding, so the rebuild sees the new value; the map handed in must
     * therefore accept put.
     */
    private Map<String, String> configProperties;
    /**
     * Each InstrumentationSession field below holds one group of bindings and is created in
     * attach. Each method that owns a session clears it, adds its bindings and calls apply(), so
     * rerunning that method rebuilds its group alone. This one carries the fast exit
     * instrumentation built by registerClassRules.
     */
    private InstrumentationSession servletRuleSet;
    /**
     * Holds the message-listener bindings built by registerNamingRules and updateNamingRules; the
     * null check in updateNamingRules depends on this field staying null until attach runs.
     */
    private InstrumentationSession namingRuleSet;
    private InstrumentationSession classNameRuleSet;
    /**
     * Method-split bindings from applyCustomMatchPoints; both the local and the global match-point
     * configuration are applied into this one session, each call clearing it first.
     */
    private InstrumentationSession customMatchPointRuleSet;
    private InstrumentationSession scalaRuleSet;
    private InstrumentationSession webRuleSet;
    private InstrumentationSession namedRuleSet;
    private InstrumentationSession primaryRuleSet;
    private InstrumentationSession dbRuleSet;
    private InstrumentationSession coreRuleSet;
    private InstrumentationSession errorRuleSet;
    private InstrumentationSession servletClassRuleSet;
    /**
     * Framework rule configurators built in attach with the same AgentContext. applyAll calls
     * their apply-style methods after the local sessions, and muleCorrelationRules and
     * webMethodsRules also receive an initialize call during attach, which therefore has to
     * precede applyAll.
     */
    private EsbRuleConfigurator esbRules;
    /**
     * Obtained once in the constructor through ScalaSupport.getInstance, initialized with the
     * config manager in initialize and passed to ScalaRuleConfigurator in attach, so all three
     * steps work on the same object.
     */
    private final ScalaSupport scalaSupport;
    /**
     * Created with the instance; initialize lets it register its own listener on the config
     * manager, separate from the property listener this class registers.
     */
    private final ConfigFlagListener helperRules = new ConfigFlagListener();
    private JoltRuleConfigurator joltRules;
    private MonitorBootstrap nativeRules;
    private MuleCorrelationRuleConfigurator muleCorrelationRules;
    private ScalaRuleConfigurator scalaRules;
    private TransactionMonitorRegistrar commonRules;
    private WebServiceRuleRegistrar webServiceRules;
    private WebMethodsRuleConfigurator webMethodsRules;
    /**
     * Six servlet signatures filled by the static block, in the order service(ServletRequest,
     * ServletResponse), service(HttpServletRequest, HttpServletResponse), doGet, doPost, doPut,
     * doDelete. registerWebRules, registerClassNameRules and onEndpointsChanged hand this same
     * list object to every rule they build from it.
     */
    public static List<MethodSignature> defaultRules;
    private static final String SERVLET_REQUEST = "javax.servlet.ServletRequest";
    private static final String SERVLET_RESPONSE = "javax.servlet.ServletResponse";
    private static final String HTTP_REQUEST = "javax.servlet.http.HttpServletRequest";
    private static final String HTTP_RESPONSE = "javax.servlet.http.HttpServletResponse";
    /**
     * Parameter types of the generic service method. The array is both the parameter list of
     * SERVICE_METHOD and, through Arrays.asList, the method list of the fast exit instrumentation
     * in registerClassRules, so editing it changes both.
     */
    private static final String[] FAST_INTERCEPTED_METHODS = {SERVLET_REQUEST, SERVLET_RESPONSE};
    /**
     * The HttpServletRequest and HttpServletResponse pair, the same two types used by
     * HTTP_SERVICE_METHOD and the doGet, doPost, doPut and doDelete signatures below.
     */
    public static final String[] HANDLER_PARAMETER_TYPES = {HTTP_REQUEST, HTTP_RESPONSE};
    private static final MethodSignature SERVICE_METHOD = new MethodSignature("service", FAST_INTERCEPTED_METHODS);
    private static final MethodSignature HTTP_SERVICE_METHOD = new MethodSignature("service", new String[] {HTTP_REQUEST, HTTP_RESPONSE});
    private static final MethodSignature DO_GET_METHOD = new MethodSignature("doGet", new String[] {HTTP_REQUEST, HTTP_RESPONSE});
    private static final MethodSignature DO_POST_METHOD = new MethodSignature("doPost", new String[] {HTTP_REQUEST, HTTP_RESPONSE});
    private static final MethodSignature DO_PUT_METHOD = new MethodSignature("doPut", new String[] {HTTP_REQUEST, HTTP_RESPONSE});
    private static final MethodSignature DO_DELETE_METHOD = new MethodSignature("doDelete", new String[] {HTTP_REQUEST, HTTP_RESPONSE});
    /**
     * handle, handleRequest and onMessage are built with a null parameter type instead of a type
     * list, unlike the servlet signatures above. ON_MESSAGE_METHOD is shared by every
     * message-listener binding in this class.
     */
    private static final MethodSignature HANDLE_METHOD = new MethodSignature("handle", (String) null);
    private static final MethodSignature HANDLE_REQUEST_METHOD = new MethodSignature("handleRequest", (String) null);
    private static final MethodSignature ON_MESSAGE_METHOD = new MethodSignature("onMessage", (String) null);
    /**
     * Created and given its header filters in initialize, then instrumented at the end of attach;
     * calling attach before initialize would reach instrument through a null field.
     */
    private HttpRequestInstrumentation requestRules;
    /**
     * Set in attach and used afterwards by registerWebRules, registerBasicEndpoints and
     * onEndpointsChanged to reach the rule registry, the binding registry and retransformation.
     */
    private AgentContext agentContext;
    /**
     * Set in attach; registerCallTypes uses it to record the servlet call types during applyAll.
     */
    private SnapshotService snapshotService;
    /**
     * Replaced by attach and by matchPointConfigChanged; volatile so a thread running applyAll or
     * a property callback reads the latest reference. Replacing it triggers no rebuild on its own,
     * and the next applyAll or register call picks it up.
     */
    private volatile TransactionMatchPointConfig matchPointConfig;
    /**
     * May be null, as when start runs before setServiceEndpoints; isEndpointDiscoveryEnabled and
     * the log line in applyAll both check for that before using it.
     */
    private volatile ServiceEndpointConfig serviceEndpoints;
    /**
     * Table of class names, method names, property keys, discovery keys and log texts, built once
     * at class load by passing each literal through toCharArray and then decodeChars. All other
     * code refers to it by index, so entries must keep their positions. Several indexes serve more
     * than one role: entry 9 feeds the registry rule in attach, the first web rule, a call type
     * and the fast exit instrumentation, and entry 1 is both a property key and a discovery key.
     */
    private static final String[] STRINGS = {decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")), decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")), decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")),
            decodeChars(toCharArray("")),
            decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")),
            decodeChars(toCharArray("")),
            decodeChars(toCharArray("")),
            decodeChars(toCharArray("")),
            decodeChars(toCharArray("")),
            decodeChars(toCharArray(""))};

    /**
     * Takes the shared ScalaSupport instance up front so the final field is set before initialize
     * or attach uses it.
     */
    public ServletMonitorConfigurator() {
        this.scalaSupport = ScalaSupport.getInstance();
    }

    /**
     * Must run before attach, since it stores the property map the register methods read and
     * creates requestRules, which attach instruments. The config manager gets this object as
     * listener for the property keys at entries 1, 4, 5, 6 and 3 under the name at entry 2, and
     * servicePropertyChanged has one branch for each of those five keys.
     */
    public void initialize(AgentConfigData configData, IConfigManager manager) {
        int flag = ControlFlags.flowFlag;
        this.configProperties = configData.getProperties();
        manager.registerConfigPropertyChangeListener(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[2], new String[] { com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[1], com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[4], com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[5], com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[6], com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[3] }, this);
        this.helperRules.registerListener(manager);
        this.scalaSupport.initialize(manager);
        this.requestRules = new HttpRequestInstrumentation();
        this.requestRules.loadHeaderFilters(configData, manager);
        // flowFlag was read on entry; when modeFlag is nonzero it is written back as that entry
        // value plus one, for example 0 becomes 1.
        if (ControlFlags.modeFlag != 0) {
            ++flag;
            ControlFlags.flowFlag = flag;
        }
    }

    /**
     * Lifecycle entry point that delegates to initialize without other work.
     */
    public void init(AgentConfigData configData, IConfigManager manager) {
        this.initialize(configData, manager);
    }

    /**
     * Reuses the stored configuration fields, so matchPointConfig and serviceEndpoints must have
     * been set through matchPointConfigChanged and setServiceEndpoints first; otherwise attach
     * stores nulls and applyAll later fails on matchPointConfig.isEnabled().
     */
    public void start(AgentContext context, SnapshotService snapshots) {
        this.attach(context, snapshots, this.matchPointConfig, this.serviceEndpoints);
    }

    /**
     * Builds all per-run state from scratch. Because each session is a new object, calling attach
     * again starts every group from empty rule lists, and the configurators are replaced the same
     * way.
     */
    public void attach(AgentContext context, SnapshotService snapshots, TransactionMatchPointConfig transactionMatchPointConfig, ServiceEndpointConfig endpoints) {
        int flag = ControlFlags.flowFlag;
        this.agentContext = context;
        this.snapshotService = snapshots;
        this.matchPointConfig = transactionMatchPointConfig;
        this.serviceEndpoints = endpoints;
        // The sessions share the class logger and the given context; their fields are assigned
        // before any applyAll or callback can use them.
        this.servletRuleSet = new InstrumentationSession(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.LOG, context);
        this.namingRuleSet = new InstrumentationSession(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.LOG, context);
        this.classNameRuleSet = new InstrumentationSession(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.LOG, context);
        this.customMatchPointRuleSet = new InstrumentationSession(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.LOG, context);
        this.scalaRuleSet = new InstrumentationSession(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.LOG, context);
        this.webRuleSet = new InstrumentationSession(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.LOG, context);
        this.namedRuleSet = new InstrumentationSession(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.LOG, context);
        this.primaryRuleSet = new InstrumentationSession(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.LOG, context);
        this.dbRuleSet = new InstrumentationSession(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.LOG, context);
        this.coreRuleSet = new InstrumentationSession(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.LOG, context);
        this.errorRuleSet = new InstrumentationSession(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.LOG, context);
        this.servletClassRuleSet = new InstrumentationSession(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.LOG, context);
        this.esbRules = new EsbRuleConfigurator(context);
        this.scalaRules = new ScalaRuleConfigurator(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.LOG, context, this.scalaSupport);
        this.nativeRules = new MonitorBootstrap(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.LOG, context);
        this.muleCorrelationRules = new MuleCorrelationRuleConfigurator(context);
        this.commonRules = new TransactionMonitorRegistrar(context);
        this.webServiceRules = new WebServiceRuleRegistrar(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.LOG, context);
        this.webMethodsRules = new WebMethodsRuleConfigurator(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.LOG, context);
        this.joltRules = new JoltRuleConfigurator(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.LOG, context);
        // Goes straight into the context's rule registry rather than into a session, so no clear()
        // call in this class removes it.
        context.getRuleRegistry().addRule(new ClassMatchRule2(new StringMatch(StringMatchType.EQUALS, com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[9])));
        // Binds interceptor classes under their own class names here in attach, before applyAll
        // and the discovery callbacks create InterceptorBinding objects that refer to the same
        // classes.
        InterceptorClassRegistryBoot.bindClass(ServletInterceptor.class.getName(), ServletInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(ServletFilterInterceptor.class.getName(), ServletFilterInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(ApacheHttpNioInterceptor.class.getName(), ApacheHttpNioInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(JdkHttpCorrelationInterceptor.class.getName(), JdkHttpCorrelationInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(HttpResponseInterceptor.class.getName(), HttpResponseInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(HttpExitCallInterceptor.class.getName(), HttpExitCallInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(HttpClientGetInterceptor.class.getName(), HttpClientGetInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(ApacheHttp4Decorator.class.getName(), ApacheHttp4Decorator.class);
        InterceptorClassRegistryBoot.bindClass(ApacheAsyncHttpInterceptor.class.getName(), ApacheAsyncHttpInterceptor.class);
        // Fast interceptors are registered as ready-made instances rather than as classes bound by
        // name.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ServletContextInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ServletContextInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ServletRequestInterceptor());
        // The method-split matcher and identifier bound here are the interceptors that
        // applyCustomMatchPoints and registerDbRules later attach to configured methods.
        InterceptorClassRegistryBoot.bindClass(ServletMethodSplitMatcher.class.getName(), ServletMethodSplitMatcher.class);
        InterceptorClassRegistryBoot.bindClass(ServletMethodSplitIdentifier.class.getName(), ServletMethodSplitIdentifier.class);
        InterceptorClassRegistryBoot.bindClass(ServletDispatcherInterceptor.class.getName(), ServletDispatcherInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(ServletRequestInterceptor.class.getName(), ServletRequestInterceptor.class);
        // Subscribes to the discovery keys at entries 28 and 26. Entry 28 is also the discovery
        // key set on the first web binding and selects the servlet branch of onEndpointsChanged;
        // entry 26 is set on the default naming binding and selects the message-listener branch.
        context.getDiscoveryNotifier().addListener(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[28], this);
        context.getDiscoveryNotifier().addListener(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[26], this);
        InterceptorClassRegistryBoot.bindClass(JmsMessageListenerInterceptor.class.getName(), JmsMessageListenerInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(JmsEntryMarkerInterceptor.class.getName(), JmsEntryMarkerInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(ServiceLifecycleInterceptor.class.getName(), ServiceLifecycleInterceptor.class);
        context.getDiscoveryNotifier().addListener(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[1], this);
        // Runs after the configurators are built and the interceptor classes are bound; the
        // initialize calls here pair with the apply calls that applyAll makes on the same objects.
        this.muleCorrelationRules.initialize();
        this.nativeRules.registerFastInterceptors();
        this.webMethodsRules.initialize();
        this.requestRules.instrument(context);
        // flowFlag was read on entry; when it is nonzero, modeFlag is raised by one.
        if (flag != 0) {
            int modeFlag = ControlFlags.modeFlag;
            ++modeFlag;
            ControlFlags.modeFlag = modeFlag;
        }
    }

    /**
     * Rebuilds all rule groups in a fixed order. Steps that catch their own
     * InstrumentationException log and let the sequence go on, namely the web, database, named,
     * primary, core, error and servlet-class groups. A throwing step such as registerClassRules
     * ends the method at the outer catch and skips everything after it, including the configurator
     * applies.
     */
    public void applyAll() {
        try {
            // Reads matchPointConfig without a null check, so it must be set by this point. A null
            // serviceEndpoints makes the ternary yield null, which string concatenation prints as
            // "null".
            com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.LOG.info(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[33] + this.matchPointConfig.isEnabled() + com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[32] + ((null != this.serviceEndpoints) ? Boolean.valueOf(this.serviceEndpoints.isAnyRuleEnabled()) : null));
            // The entry-point groups are built only if the local match-point config is enabled or
            // endpoint or auto discovery is on. With the config disabled, serviceEndpoints null
            // and auto discovery off, none of them are rebuilt, while the groups after this block
            // still are.
            if (this.matchPointConfig.isEnabled() || this.isEndpointDiscoveryEnabled() || this.isAutoDiscoveryEnabled()) {
                this.registerWebRules();
                this.registerCallTypes();
                // Both calls fill customMatchPointRuleSet and each clears it first; when a global
                // configuration exists, the second call replaces the rules the first one added.
                this.applyCustomMatchPoints(this.matchPointConfig);
                this.applyConfiguredMatchPoints();
                this.registerDbRules();
                this.registerBasicEndpoints();
                // registerNamingRules and registerClassNameRules check the match-point
                // configuration again themselves, so reaching this block through discovery alone
                // does not guarantee that they add bindings.
                this.registerNamingRules();
                this.registerCoreRules();
                this.registerNamedRules();
                this.registerPrimaryRules();
                this.registerClassNameRules();
            }
            // Runs regardless of the gate above, so the error, servlet-class, ESB, fast servlet
            // and Scala groups are rebuilt even when match points and discovery are off.
            this.registerErrorRules();
            this.registerServletClasses();
            this.startEsbRules();
            this.registerClassRules();
            this.registerScalaRules();
            // The framework configurators run after this class's own sessions, so a throwing step
            // earlier in the sequence leaves all of them unapplied for this run.
            this.scalaRules.apply();
            this.nativeRules.instrument(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.LOG);
            this.muleCorrelationRules.apply();
            this.commonRules.registerInterceptors();
            this.webServiceRules.registerRules();
            this.joltRules.apply();
            this.webMethodsRules.apply();
        }
        catch (InstrumentationException ex) {
            ex.log(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.LOG, this.getClass().getSimpleName() + com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[31]);
        }
    }

    /**
     * Builds two bindings in one session: request setup on one method and request completion on
     * another, each bound to its own interceptor class.
     */
    private void registerServletClasses() {
        try {
            this.servletClassRuleSet.clear();
            com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.LOG.info(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[19]);
            // The setup signature is named by entry 25 with the single parameter type at entry 23;
            // the completion rule below uses the three-argument MethodSignature form, with entry
            // 18 in both the second position and the parameter list.
            final ClassMatchRule rule = new ClassMatchRule(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[22], new MethodSignature(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[25], new String[] { com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[23] }));
            final InterceptorBinding binding = new InterceptorBinding(rule, HttpRequestSetupInterceptor.class);
            this.servletClassRuleSet.addRule(binding);
            final ClassMatchRule rule2 = new ClassMatchRule(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[20], new MethodSignature(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[21], com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[18], new String[] { com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[18] }));
            final InterceptorBinding binding2 = new InterceptorBinding(rule2, HttpRequestCompleteInterceptor.class);
            this.servletClassRuleSet.addRule(binding2);
            this.servletClassRuleSet.apply();
        }
        catch (InstrumentationException ex) {
            ex.log(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.LOG, this.getClass().getSimpleName() + com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[24]);
        }
    }

    /**
     * Binds ServletInterceptor to service(ServletRequest, ServletResponse) on the classes at
     * entries 37 and 38; a failure is logged and applyAll continues.
     */
    private void registerPrimaryRules() {
        try {
            this.primaryRuleSet.clear();
            final ClassMatchRule rule = new ClassMatchRule(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[37], com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.SERVICE_METHOD);
            final InterceptorBinding binding = new InterceptorBinding(rule, ServletInterceptor.class);
            this.primaryRuleSet.addRule(binding);
            final ClassMatchRule rule2 = new ClassMatchRule(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[38], com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.SERVICE_METHOD);
            final InterceptorBinding binding2 = new InterceptorBinding(rule2, ServletInterceptor.class);
            this.primaryRuleSet.addRule(binding2);
            this.primaryRuleSet.apply();
        }
        catch (InstrumentationException ex) {
            ex.log(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.LOG, this.getClass().getSimpleName() + com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[36]);
        }
    }

    /**
     * Builds six bindings in one session, five bound to ServletInterceptor or
     * ServletFilterInterceptor and the last to ApacheHttpNioInterceptor. Any
     * InstrumentationException in this method is logged with entry 75 and does not stop applyAll.
     */
    private void registerWebRules() {
        try {
            this.webRuleSet.clear();
            // Matches the class at entry 9 against all six default servlet signatures through the
            // ClassMatchRule4 form.
            final ClassMatchRule4 interfaceRule = new ClassMatchRule4(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[9], com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.defaultRules);
            final InterceptorBinding binding = new InterceptorBinding(interfaceRule, ServletInterceptor.class);
            // Tags this binding with the discovery key at entry 28, the same key
            // onEndpointsChanged handles by binding ServletInterceptor to each reported class.
            binding.setDiscoveryKey(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[28]);
            this.webRuleSet.addRule(binding);
            // Registry entry added directly through the context, outside webRuleSet, so
            // webRuleSet.clear() does not remove it.
            this.agentContext.getRuleRegistry().addRule(new ClassMatchRule2(new StringMatch(StringMatchType.EQUALS, com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[17])));
            final ClassMatchRule rule2 = new ClassMatchRule(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[17], com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.SERVICE_METHOD);
            final InterceptorBinding binding2 = new InterceptorBinding(rule2, ServletInterceptor.class);
            this.webRuleSet.addRule(binding2);
            final ClassMatchRule rule3 = new ClassMatchRule(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[77], com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.defaultRules);
            final InterceptorBinding binding3 = new InterceptorBinding(rule3, ServletInterceptor.class);
            this.webRuleSet.addRule(binding3);
            // Matches a method name exactly through StringMatch EQUALS rather than through a
            // MethodSignature; entry 7 is also the method name given to the fast exit
            // instrumentation in registerClassRules.
            final ClassMatchRule rule4 = new ClassMatchRule(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[10], new StringMatch(StringMatchType.EQUALS, com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[7]));
            final InterceptorBinding binding4 = new InterceptorBinding(rule4, ServletInterceptor.class);
            this.webRuleSet.addRule(binding4);
            final ClassMatchRule rule5 = new ClassMatchRule(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[78], new StringMatch(StringMatchType.EQUALS, com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[74]));
            final InterceptorBinding binding5 = new InterceptorBinding(rule5, ServletFilterInterceptor.class);
            this.webRuleSet.addRule(binding5);
            // Uses the ClassMatchRule3 form with an exact method name, the only binding of
            // ApacheHttpNioInterceptor in this class.
            final ClassMatchRule3 superclassRule = new ClassMatchRule3(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[79], new StringMatch(StringMatchType.EQUALS, com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[76]));
            final InterceptorBinding binding6 = new InterceptorBinding(superclassRule, ApacheHttpNioInterceptor.class);
            this.webRuleSet.addRule(binding6);
            this.webRuleSet.apply();
        }
        catch (InstrumentationException ex) {
            ex.log(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.LOG, this.getClass().getSimpleName() + com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[75]);
        }
    }

    /**
     * Declared to throw, so a failure here ends applyAll at its outer catch and, during a property
     * change, is logged by servicePropertyChanged. The first binding is always added; the
     * remaining four depend on the property at entry 3.
     */
    private void registerScalaRules() throws InstrumentationException {
        this.scalaRuleSet.clear();
        final ClassMatchRule3 superclassRule = new ClassMatchRule3(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[60], new StringMatch(StringMatchType.EQUALS, com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[59]));
        final InterceptorBinding binding = new InterceptorBinding(superclassRule, ServletContextInterceptor.class);
        this.scalaRuleSet.addRule(binding);
        // The property at entry 3 is read through StringUtils.toBoolean with true as its second
        // argument; servicePropertyChanged stores entry 40 for this key when the new value is
        // null.
        if (StringUtils.toBoolean(this.configProperties.get(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[3]), true)) {
            com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.LOG.info(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[56]);
            final ClassMatchRule3 superclassRule2 = new ClassMatchRule3(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[60], new StringMatch(StringMatchType.EQUALS, com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[55]));
            final InterceptorBinding binding2 = new InterceptorBinding(superclassRule2, ServletContextInterceptor.class);
            this.scalaRuleSet.addRule(binding2);
            com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.LOG.info(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[62]);
            // Two class and method pairs are bound to PlayEntryPointHandler and one more to
            // SprayEntryPointHandler, all with exact method-name matches.
            final ClassMatchRule rule = new ClassMatchRule(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[53], new StringMatch(StringMatchType.EQUALS, com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[57]));
            final InterceptorBinding binding3 = new InterceptorBinding(rule, PlayEntryPointHandler.class);
            this.scalaRuleSet.addRule(binding3);
            final ClassMatchRule rule2 = new ClassMatchRule(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[63], new StringMatch(StringMatchType.EQUALS, com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[54]));
            final InterceptorBinding binding4 = new InterceptorBinding(rule2, PlayEntryPointHandler.class);
            this.scalaRuleSet.addRule(binding4);
            final ClassMatchRule rule3 = new ClassMatchRule(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[58], new StringMatch(StringMatchType.EQUALS, com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[61]));
            final InterceptorBinding binding5 = new InterceptorBinding(rule3, SprayEntryPointHandler.class);
            this.scalaRuleSet.addRule(binding5);
        }
        // Applies even when only the first binding was added, so the session then holds that
        // single rule.
        this.scalaRuleSet.apply();
    }

    /**
     * One binding of ServletContextInterceptor to the class at entry 52 and the exact method at
     * entry 50; failures are logged with entry 51 and applyAll continues.
     */
    private void registerErrorRules() {
        try {
            this.errorRuleSet.clear();
            final ClassMatchRule rule = new ClassMatchRule(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[52], new StringMatch(StringMatchType.EQUALS, com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[50]));
            final InterceptorBinding binding = new InterceptorBinding(rule, ServletContextInterceptor.class);
            this.errorRuleSet.addRule(binding);
            this.errorRuleSet.apply();
        }
        catch (InstrumentationException ex) {
            ex.log(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.LOG, this.getClass().getSimpleName() + com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[51]);
        }
    }

    /**
     * Records five classes as CallType.SERVLET with the snapshot service; the classes at entries
     * 10 and 12 share the label at entry 11. There is no try block here, but the calls throw no
     * checked exception.
     */
    private void registerCallTypes() {
        this.snapshotService.registerCallType(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[9], CallType.SERVLET, com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[13]);
        this.snapshotService.registerCallType(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[17], CallType.SERVLET, com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[16]);
        this.snapshotService.registerCallType(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[15], CallType.SERVLET, com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[14]);
        this.snapshotService.registerCallType(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[10], CallType.SERVLET, com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[11]);
        this.snapshotService.registerCallType(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[12], CallType.SERVLET, com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[11]);
    }

    /**
     * Public and callable before attach, in which case the null session makes it return without
     * doing anything. Otherwise it clears the session, adds a method-split rule for each custom
     * definition and applies once at the end.
     */
    public void applyCustomMatchPoints(final TransactionMatchPointConfig transactionMatchPointConfig) throws InstrumentationException {
        int flag = ControlFlags.flowFlag;
        if (this.customMatchPointRuleSet != null) {
            this.customMatchPointRuleSet.clear();
            // Each definition's rule is cast to ServletMatchRule; a rule of another type throws
            // ClassCastException, which the InstrumentationException catch in applyAll does not
            // handle.
            for (final CustomMatchPointDefinition definition : (ArrayList<CustomMatchPointDefinition>) (ArrayList) transactionMatchPointConfig.getCustomMatchPointDefinitionsAsArrayList()) {
                this.addMethodSplitRule((ServletMatchRule)definition.getMatchPointRule());
                // flowFlag was read on entry; when it is nonzero, the loop stops after the first
                // definition.
                if (flag != 0) {
                    break;
                }
            }
            // Runs even when the list was empty, leaving the session with no rules.
            this.customMatchPointRuleSet.apply();
        }
    }

    /**
     * Applies the inherited global match-point configuration through the same path as the local
     * one; with no global configuration it does nothing, and the local rules from the preceding
     * call stay.
     */
    public void applyConfiguredMatchPoints() throws InstrumentationException {
        final TransactionMatchPointConfig globalConfig = this.getGlobalMatchPointConfig();
        if (null != globalConfig) {
            this.applyCustomMatchPoints(globalConfig);
        }
    }

    /**
     * A definition without a method-split configuration adds nothing. When one is present, its
     * method name must be non-null, because the indexOf call below would otherwise throw
     * NullPointerException.
     */
    private void addMethodSplitRule(final ServletMatchRule servletMatchRule) {
        if (servletMatchRule.getMethodSplitConfig() != null) {
            String methodName = servletMatchRule.getMethodSplitConfig().getMethodName();
            // Strip a parameter list such as "name(...)" down to the bare method name.
            if (methodName.indexOf(40) > 0) {
                // For example "process(int)" has its parenthesis at index 7, so substring(0, 7)
                // gives "process". A name that begins with the parenthesis has index 0, fails the
                // > 0 test and is used unchanged.
                methodName = methodName.substring(0, methodName.indexOf(40));
            }
            // Binds ServletMethodSplitMatcher to the configured class and the exact stripped
            // method name, so overloads with any parameter list match.
            final ClassMatchRule rule = new ClassMatchRule(servletMatchRule.getMethodSplitConfig().getClassName(), new StringMatch(StringMatchType.EQUALS, methodName));
            final InterceptorBinding binding = new InterceptorBinding(rule, ServletMethodSplitMatcher.class);
            this.customMatchPointRuleSet.addRule(binding);
            // The guard skips building the message when debug logging is off; the log shows the
            // method name as configured, before stripping.
            if (com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.LOG.isDebugEnabled()) {
                com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.LOG.debug(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[69] + servletMatchRule.getMethodSplitConfig().getClassName() + "" + com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[68] + servletMatchRule.getMethodSplitConfig().getMethodName() + "");
            }
        }
    }

    /**
     * In restricted mode the method returns before clear(), so dbRuleSet keeps whatever it held
     * from an earlier apply. Otherwise it binds ServletMethodSplitIdentifier to the methods listed
     * at entry 70, using StringMatch INLIST.
     */
    private void registerDbRules() {
        try {
            if (AgentKernel.getInstance().isRestrictedMode()) {
                return;
            }
            this.dbRuleSet.clear();
            final ClassMatchRule rule = new ClassMatchRule(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[71], new StringMatch(StringMatchType.INLIST, com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[70]));
            final InterceptorBinding binding = new InterceptorBinding(rule, ServletMethodSplitIdentifier.class);
            this.dbRuleSet.addRule(binding);
            this.dbRuleSet.apply();
        }
        catch (InstrumentationException ex) {
            ex.log(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.LOG, this.getClass().getSimpleName() + com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[72]);
        }
    }

    /**
     * Adds four registry rules directly through the context rather than through a session, so no
     * clear() in this class removes them.
     */
    private void registerBasicEndpoints() {
        this.agentContext.getRuleRegistry().addRule(new ClassMatchRule2(new StringMatch(StringMatchType.EQUALS, com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[82])));
        this.agentContext.getRuleRegistry().addRule(new ClassMatchRule2(new StringMatch(StringMatchType.EQUALS, com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[83])));
        this.agentContext.getRuleRegistry().addRule(new ClassMatchRule2(new StringMatch(StringMatchType.EQUALS, com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[81])));
        this.agentContext.getRuleRegistry().addRule(new ClassMatchRule2(new StringMatch(StringMatchType.EQUALS, com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[80])));
    }

    /**
     * Declared to throw; applyAll's outer catch or servicePropertyChanged's catch handles
     * failures. With the local match-point config disabled it returns before clear(), so the
     * class-name bindings from an earlier run remain in place.
     */
    private void registerClassNameRules() throws InstrumentationException {
        int flag = ControlFlags.flowFlag;
        if (!this.matchPointConfig.isEnabled()) {
            return;
        }
        // The property at entry 1 is split into a list of class names, and servicePropertyChanged
        // updates this value before calling back into this method.
        final List classNames = StringUtils.splitToList(this.configProperties.get(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[1]));
        this.classNameRuleSet.clear();
        for (final String className : (List<String>) classNames) {
            com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.LOG.info(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[0] + className + "");
            // Each listed class gets ServletInterceptor on all six default signatures, the same
            // shape onEndpointsChanged uses for discovered servlet classes.
            final ClassMatchRule rule = new ClassMatchRule(className, com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.defaultRules);
            final InterceptorBinding binding = new InterceptorBinding(rule, ServletInterceptor.class);
            this.classNameRuleSet.addRule(binding);
            // flowFlag was read on entry; when it is nonzero, only the first listed class is
            // bound.
            if (flag != 0) {
                break;
            }
        }
        this.classNameRuleSet.apply();
    }

    /**
     * Binds ServletInterceptor to handle and handleRequest on the class at entry 65, once through
     * ClassMatchRule and once through ClassMatchRule4, giving four bindings; failures are logged
     * and applyAll continues.
     */
    private void registerNamedRules() {
        try {
            this.namedRuleSet.clear();
            com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.LOG.info(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[64]);
            final ClassMatchRule rule = new ClassMatchRule(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[65], com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.HANDLE_METHOD);
            final InterceptorBinding binding = new InterceptorBinding(rule, ServletInterceptor.class);
            this.namedRuleSet.addRule(binding);
            final ClassMatchRule rule2 = new ClassMatchRule(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[65], com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.HANDLE_REQUEST_METHOD);
            final InterceptorBinding binding2 = new InterceptorBinding(rule2, ServletInterceptor.class);
            this.namedRuleSet.addRule(binding2);
            com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.LOG.info(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[66]);
            final ClassMatchRule4 rule3 = new ClassMatchRule4(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[65], com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.HANDLE_METHOD);
            final InterceptorBinding binding3 = new InterceptorBinding(rule3, ServletInterceptor.class);
            this.namedRuleSet.addRule(binding3);
            final ClassMatchRule4 rule4 = new ClassMatchRule4(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[65], com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.HANDLE_REQUEST_METHOD);
            final InterceptorBinding binding4 = new InterceptorBinding(rule4, ServletInterceptor.class);
            this.namedRuleSet.addRule(binding4);
            this.namedRuleSet.apply();
        }
        catch (InstrumentationException ex) {
            ex.log(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.LOG, this.getClass().getSimpleName() + com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[67]);
        }
    }

    /**
     * Delegates to the ESB configurator; any exception it raises is not caught here.
     */
    private void startEsbRules() {
        this.esbRules.apply();
    }

    /**
     * Runs only when the local match-point config is enabled or auto discovery is on. Default
     * naming is added if any of three sources has the entry-4 key set to "true": the property map,
     * the local discovery config or the global one. Boolean.parseBoolean turns a missing value
     * into false, so one of them alone is enough.
     */
    private void registerNamingRules() throws InstrumentationException {
        if (this.matchPointConfig.isEnabled() || this.isAutoDiscoveryEnabled()) {
            final boolean propertyEnabled = Boolean.parseBoolean(this.configProperties.get(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[4]));
            // getDiscoveryConfig and its naming scheme properties must be non-null here, because
            // the chain is not checked.
            final boolean configEnabled = Boolean.parseBoolean(this.matchPointConfig.getDiscoveryConfig().getNamingSchemeProperties().get(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[4]));
            final boolean globalConfigEnabled = this.getGlobalMatchPointConfig() != null && Boolean.parseBoolean(this.getGlobalMatchPointConfig().getDiscoveryConfig().getNamingSchemeProperties().get(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[4]));
            // Clears before both add steps, so the default binding and the pattern bindings are
            // applied together in one apply() call below.
            this.namingRuleSet.clear();
            if (propertyEnabled || configEnabled || globalConfigEnabled) {
                this.registerDefaultNaming();
            }
            this.registerNamingPatterns();
            this.namingRuleSet.apply();
        }
    }

    /**
     * Only adds bindings; callers clear namingRuleSet before it and apply after it. Each class
     * pattern from the property at entry 5 gets JmsMessageListenerInterceptor on onMessage.
     */
    private void registerNamingPatterns() {
        int flag = ControlFlags.flowFlag;
        for (final String pattern : (List<String>) (List) StringUtils.splitToList(this.configProperties.get(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[5]))) {
            com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.LOG.info(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[73] + pattern + "");
            final ClassMatchRule rule = new ClassMatchRule(pattern, com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.ON_MESSAGE_METHOD);
            final InterceptorBinding binding = new InterceptorBinding(rule, JmsMessageListenerInterceptor.class);
            this.namingRuleSet.addRule(binding);
            // flowFlag was read on entry; when it is nonzero, only the first pattern is added.
            if (flag != 0) {
                break;
            }
        }
    }

    /**
     * Only adds one binding; callers own clear() and apply(). The binding carries the discovery
     * key at entry 26, which ties it to the message-listener branch of onEndpointsChanged.
     */
    private void registerDefaultNaming() {
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.LOG.info(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[34]);
        final ClassMatchRule3 superclassRule = new ClassMatchRule3(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[35], com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.ON_MESSAGE_METHOD);
        final InterceptorBinding binding = new InterceptorBinding(superclassRule, JmsMessageListenerInterceptor.class);
        binding.setDiscoveryKey(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[26]);
        this.namingRuleSet.addRule(binding);
    }

    /**
     * Returns before attach. With the given config enabled and its entry-4 naming property "true",
     * the group is rebuilt and the method returns while flowFlag is zero. With the property not
     * "true", the group is cleared and applied empty. With the config disabled, nothing changes.
     * Unlike registerNamingRules, it ignores the property map and the global config.
     */
    public void updateNamingRules(final TransactionMatchPointConfig transactionMatchPointConfig) throws InstrumentationException {
        if (this.namingRuleSet == null) {
            return;
        }
        if (transactionMatchPointConfig.isEnabled()) {
            if (Boolean.parseBoolean(transactionMatchPointConfig.getDiscoveryConfig().getNamingSchemeProperties().get(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[4]))) {
                this.namingRuleSet.clear();
                this.registerDefaultNaming();
                this.registerNamingPatterns();
                this.namingRuleSet.apply();
                if (ControlFlags.flowFlag == 0) {
                    return;
                }
            }
            // Reached when naming is off in the given config, or after a rebuild when flowFlag is
            // nonzero; either way the session ends with no rules applied.
            this.namingRuleSet.clear();
            this.namingRuleSet.apply();
        }
    }

    /**
     * Binds onMessage on four classes, three to JmsMessageListenerInterceptor and one to
     * JmsEntryMarkerInterceptor, and adds a service binding for ServiceLifecycleInterceptor;
     * failures are logged and applyAll continues.
     */
    private void registerCoreRules() {
        try {
            this.coreRuleSet.clear();
            final ClassMatchRule rule = new ClassMatchRule(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[47], com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.ON_MESSAGE_METHOD);
            final InterceptorBinding binding = new InterceptorBinding(rule, JmsMessageListenerInterceptor.class);
            this.coreRuleSet.addRule(binding);
            final ClassMatchRule rule2 = new ClassMatchRule(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[46], com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.ON_MESSAGE_METHOD);
            final InterceptorBinding binding2 = new InterceptorBinding(rule2, JmsMessageListenerInterceptor.class);
            this.coreRuleSet.addRule(binding2);
            final ClassMatchRule rule3 = new ClassMatchRule(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[44], com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.ON_MESSAGE_METHOD);
            final InterceptorBinding binding3 = new InterceptorBinding(rule3, JmsMessageListenerInterceptor.class);
            this.coreRuleSet.addRule(binding3);
            final ClassMatchRule rule4 = new ClassMatchRule(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[49], com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.ON_MESSAGE_METHOD);
            final InterceptorBinding binding4 = new InterceptorBinding(rule4, JmsEntryMarkerInterceptor.class);
            this.coreRuleSet.addRule(binding4);
            final ClassMatchRule rule5 = new ClassMatchRule(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[45], com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.SERVICE_METHOD);
            final InterceptorBinding binding5 = new InterceptorBinding(rule5, ServiceLifecycleInterceptor.class);
            // Only this binding of the five is marked optional through setOptional.
            binding5.setOptional();
            this.coreRuleSet.addRule(binding5);
            this.coreRuleSet.apply();
        }
        catch (InstrumentationException ex) {
            ex.log(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.LOG, this.getClass().getSimpleName() + com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[48]);
        }
    }

    /**
     * Declared to throw, so failures end applyAll or are logged by servicePropertyChanged. A
     * missing property at entry 6 enables fast interception. Boolean.parseBoolean accepts only
     * "true" in any case, so "TRUE" also enables it, while "yes" or "1" disables it.
     */
    private void registerClassRules() throws InstrumentationException {
        this.servletRuleSet.clear();
        final String value = this.configProperties.get(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[6]);
        if (value == null || Boolean.parseBoolean(value)) {
            com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.LOG.info(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[8]);
            // The shared TransactionMonitorState flag is set before the exit instrumentation is
            // added and applied, so both describe the same enabled state.
            TransactionMonitorState.getInstance().setFastServletInterceptionEnabled(true);
            final ExitInstrumentation exitInstrumentation = new ExitInstrumentation(POJOMatchType.MATCHES_CLASS, com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[9], com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[7], Arrays.asList(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.FAST_INTERCEPTED_METHODS), ServletRequestInterceptor.class);
            this.servletRuleSet.addExitInstrumentation(exitInstrumentation);
            // When flowFlag is nonzero, the shared flag is turned back off even though the exit
            // instrumentation was added.
            if (ControlFlags.flowFlag != 0) {
                TransactionMonitorState.getInstance().setFastServletInterceptionEnabled(false);
            }
        }
        else {
            TransactionMonitorState.getInstance().setFastServletInterceptionEnabled(false);
        }
        // Applies in both branches; in the disabled branch the cleared session is applied with no
        // rules.
        this.servletRuleSet.apply();
    }

    /**
     * Each branch stores the new value in configProperties and then rebuilds the affected group.
     * If the kernel reports disabled, the value is stored but nothing is rebuilt. When flowFlag
     * was zero on entry, the first matching branch returns, so one change rebuilds one group.
     */
    public void servicePropertyChanged(final String serviceName, final String propertyName, final String newValue) {
        int flag = ControlFlags.flowFlag;
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.LOG.info(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[43] + propertyName + com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[41] + newValue);
        try {
            if (propertyName.equals(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[1])) {
                // A null value is stored as "" for the class-name and pattern keys, as entry 39
                // for the keys at entries 4 and 6, and as entry 40 for the key at entry 3.
                this.configProperties.put(propertyName, StringUtils.valueOrDefault(newValue, ""));
                if (AgentKernel.getInstance().isDisabled()) {
                    return;
                }
                // Depends on matchPointConfig being set, because registerClassNameRules reads it
                // without a null check.
                this.registerClassNameRules();
                if (flag == 0) {
                    return;
                }
            }
            if (propertyName.equals(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[5])) {
                this.configProperties.put(propertyName, StringUtils.valueOrDefault(newValue, ""));
                if (AgentKernel.getInstance().isDisabled()) {
                    return;
                }
                // The pattern key at entry 5 and the naming key at entry 4 both lead to
                // registerNamingRules, which rereads both values from configProperties.
                this.registerNamingRules();
                if (flag == 0) {
                    return;
                }
            }
            if (propertyName.equals(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[4])) {
                this.configProperties.put(propertyName, StringUtils.valueOrDefault(newValue, com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[39]));
                if (AgentKernel.getInstance().isDisabled()) {
                    return;
                }
                this.registerNamingRules();
                if (flag == 0) {
                    return;
                }
            }
            if (propertyName.equals(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[6])) {
                this.configProperties.put(propertyName, StringUtils.valueOrDefault(newValue, com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[39]));
                if (AgentKernel.getInstance().isDisabled()) {
                    return;
                }
                this.registerClassRules();
                if (flag == 0) {
                    return;
                }
            }
            if (propertyName.equals(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[3])) {
                this.configProperties.put(propertyName, StringUtils.valueOrDefault(newValue, com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[40]));
                // Last branch, so it needs no return; registerScalaRules rereads the stored value
                // with true as the second toBoolean argument.
                if (!AgentKernel.getInstance().isDisabled()) {
                    this.registerScalaRules();
                }
            }
        }
        catch (InstrumentationException ex) {
            ex.log(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.LOG, this.getClass().getSimpleName() + com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[42]);
        }
    }

    /**
     * Handles classes reported by the discovery notifier. For the key at entry 28 each class gets
     * ServletInterceptor on the six default signatures, and for the key at entry 26 it gets
     * JmsMessageListenerInterceptor on onMessage. Each binding goes into the context's binding
     * registry rather than a session, and that one class is retransformed at once.
     */
    public void onEndpointsChanged(final String key, final Set<String> set) {
        int flag = ControlFlags.flowFlag;
        try {
            if (key.equals(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[28])) {
                for (final String className : set) {
                    com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.LOG.info(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[29] + className);
                    final ClassMatchRule rule = new ClassMatchRule(className, com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.defaultRules);
                    final InterceptorBinding binding = new InterceptorBinding(rule, ServletInterceptor.class);
                    this.agentContext.getBindingRegistry().register(binding);
                    // Retransforms only the class just registered, so classes already loaded pick
                    // up the new binding without waiting for applyAll.
                    this.agentContext.retransform(new String[] { className });
                    // flowFlag was read on entry; when it is nonzero, only the first class of the
                    // set is processed. A thrown InstrumentationException also stops the loop, so
                    // classes later in the set are neither registered nor retransformed.
                    if (flag != 0) {
                        break;
                    }
                }
                if (flag == 0) {
                    return;
                }
            }
            // Reached after the first branch only when flowFlag is nonzero, or when the key did
            // not match entry 28.
            if (key.equals(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[26])) {
                for (final String className : set) {
                    com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.LOG.info(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[30] + className);
                    final ClassMatchRule rule2 = new ClassMatchRule(className, com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.ON_MESSAGE_METHOD);
                    final InterceptorBinding binding2 = new InterceptorBinding(rule2, JmsMessageListenerInterceptor.class);
                    this.agentContext.getBindingRegistry().register(binding2);
                    this.agentContext.retransform(new String[] { className });
                    if (flag != 0) {
                        break;
                    }
                }
            }
        }
        catch (InstrumentationException ex) {
            ex.log(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.LOG, this.getClass().getSimpleName() + com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.STRINGS[27]);
        }
    }

    /**
     * Stores the new configuration without rebuilding; the next applyAll, property change or
     * updateNamingRules call uses it.
     */
    public void matchPointConfigChanged(final TransactionMatchPointConfig matchPointConfig) {
        this.matchPointConfig = matchPointConfig;
    }

    /**
     * Stores the endpoint configuration; a null value turns endpoint discovery off in
     * isEndpointDiscoveryEnabled.
     */
    public void setServiceEndpoints(final ServiceEndpointConfig serviceEndpoints) {
        this.serviceEndpoints = serviceEndpoints;
    }

    /**
     * False for a null configuration, otherwise true when the endpoint configuration reports at
     * least one enabled rule; it is one of the three conditions that open the entry-point block in
     * applyAll.
     */
    private boolean isEndpointDiscoveryEnabled() {
        return null != this.serviceEndpoints && this.serviceEndpoints.isAnyRuleEnabled();
    }

    static {
        // Runs after the field initializers above it in the source, so SERVICE_METHOD and the
        // other signatures already exist when they are added; moving this block above their
        // declarations would add nulls. The list is created with capacity 6, matching the six
        // adds.
        LOG = Logger.getLogger(decodeChars(toCharArray("")));
        (defaultRules = new ArrayList<MethodSignature>(6)).add(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.SERVICE_METHOD);
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.defaultRules.add(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.HTTP_SERVICE_METHOD);
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.defaultRules.add(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.DO_GET_METHOD);
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.defaultRules.add(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.DO_POST_METHOD);
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.defaultRules.add(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.DO_PUT_METHOD);
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.defaultRules.add(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator.DO_DELETE_METHOD);
    }

    /**
     * Only a one-character literal is changed, by XOR with 9; any other length returns the array
     * from String.toCharArray unchanged. That array is newly allocated for each call, so
     * decodeChars can change it in place without touching the literal.
     */
    private static char[] toCharArray(String string) {
        char[] chars = string.toCharArray();
        if (chars.length != 1) return chars;
        chars[0] = (char)(chars[0] ^ 9);
        return chars;
    }

    // Reverses the XOR applied to the string table, cycling through a five-value key.
    private static String decodeChars(char[] chars) {
        // Works on the given array in place and builds the result from it, so the caller's array
        // holds the transformed characters afterwards.
        int length = chars.length;
        for (int index = 0; index < length; ++index) {
            int key;
            // The key depends only on the position: index 7 gives 7 % 5 = 2 and key 91, and index
            // 10 gives 0 and key 4.
            switch (index % 5) {
                case 0:
                    key = 4;
                    break;
                case 1:
                    key = 81;
                    break;
                case 2:
                    key = 91;
                    break;
                case 3:
                    key = 91;
                    break;
                default:
                    key = 9;
                    break;
            }
            chars[index] = (char)(chars[index] ^ key);
        }
        // intern() returns the pooled instance, so equal entries in STRINGS are the same object.
        return new String(chars).intern();
    }

}
