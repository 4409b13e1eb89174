/*
 * Manages the bytecode instrumentation bindings for servlet-style request handling and keeps them
 * in step with configuration. The service registers itself as a discovery listener under the key
 * strings[0] and as an observer of the monitor state. refresh, update and onEndpointsChanged all
 * route into the synchronized applyConfig. applyConfig prepares the session on its first pass and
 * unhooks earlier hooks on later passes. It then either adds fixed rules, dispatch-method hooks
 * and one binding per discovered servlet name, or clears all bindings, and finally applies the
 * session. Servlet names only accumulate, through onEndpointsChanged.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule4;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.MonitorConfigListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointConfig;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * The Transaction Monitor Servlet Module.
 * 
 */
public class TransactionMonitorService6 extends BaseTransactionMonitor implements MonitorConfigListener, Observer
{
   /**
    * Assigned at the end of the static block, after the string table it is built from.
    */
   private static final Logger LOG;

    public static final String DISPATCH_METHOD_NAME;
    public static final String DO_GET_NAME;
    public static final String DO_POST_NAME;
    
    public static final String SERVICE_SIGNATURE_NAME;
    public static final String SERVICE_ARG_TYPE_A;
    public static final String SERVICE_ARG_TYPE_B;
    
    /**
     * Built at the end of the static block from the decoded method names, the string table and the
     * servlet configurator's handler parameter types.
     */
    public static final MethodSignature DO_GET_SIGNATURE;
    public static final MethodSignature DO_POST_SIGNATURE;
    public static final MethodSignature SERVICE_SIGNATURE;
    
    
    public static final String SERVLET_INTERFACE_NAME;
    
    public static final String ERROR_PATTERN_NAME;
    public static final String SERVLET_CLASS_RULE_NAME;
    public static final String SUBCLASS_MATCH_NAME;
    public static final String CLASS_NAME_PATTERN;
    public static final String ENDPOINT_CLASS_NAME;
    
    private AgentContext bciService;

    private final AbstractTransactionMonitorService monitorState;
    /**
     * The state last acted on by applyConfig; it is compared with each new request to detect a
     * change.
     */
    private boolean enabled;
    private boolean instrumented;// has instrumentation taken place, so hooks need to be undone before rehooking
    private final InstrumentationSession instrumentationManager;

    /**
     * Filled only by onEndpointsChanged; the HashSet drops duplicate names, and applyConfig adds
     * one binding per entry.
     */
    private final Set<String> servletNames;

    /**
     * Volatile so that setters can assign it without the lock while applyConfig reads it under
     * synchronization; null counts as no active endpoints.
     */
    private volatile ServiceEndpointConfig endpoints;
 

    private volatile TransactionMatchPointConfig matchPointConfig;

    public TransactionMonitorService6(AgentContext bciService, AbstractTransactionMonitorService monitorState)
    {
    	boolean flowGuard = AgentFlags.flowGuard != 0;
    	// Both interceptor classes are registered by name before any binding that refers to them
    	// is created.
    	InterceptorClassRegistryBoot.bindClass(com.fenvetra.ee.agent.appagent.services.transactionmonitor.SpringControllerInterceptor.class.getName(), com.fenvetra.ee.agent.appagent.services.transactionmonitor.SpringControllerInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(com.fenvetra.ee.agent.appagent.services.transactionmonitor.CorrelationStore.class.getName(), com.fenvetra.ee.agent.appagent.services.transactionmonitor.CorrelationStore.class);
            this.bciService = bciService;
    
        // The listener key here is the same key that onEndpointsChanged checks and that the fixed
        // bindings carry as their config key.
        this.bciService.getDiscoveryNotifier().addListener(strings[0], this);                 
        
        this.monitorState = monitorState;      
        this.instrumentationManager = new InstrumentationSession(LOG, this.bciService);
        servletNames = new HashSet<String>();
        // Registering as an observer sends monitor-state changes to update, which reapplies the
        // configuration.
        this.monitorState.addObserver(this);
        if (flowGuard) {
            AgentFlags.flowCounter++;
        }
    }

    
    public void initialize(AgentConfigData config, IConfigManager configManager)
    {
    }

    public void attach(AgentContext agentContext, SnapshotService snapshotService, TransactionMatchPointConfig matchpointConfig, ServiceEndpointConfig endpoints)
    {
    }

    public void refresh()
    {
        // Reapplies with the current enabled state and no forced rebuild, so it does nothing
        // unless the state changed or endpoints are active or instrumentation is forced.
        applyConfig(!this.monitorState.isDisabled(), false);
    }

    private synchronized void applyConfig(boolean enable, boolean forceUpdate)
    {
    	boolean flowGuard = AgentFlags.flowGuard != 0;
    	// Rebuild happens when the enabled state flips, when a forced update arrives while
    	// enabling, or on every call while endpoints are active or instrumentation is forced.
    	// Example: enabled already true, enable true, forceUpdate false, no endpoints, not forced
    	// gives no work.
    	if (enable != enabled || (enable && forceUpdate) || hasActiveEndpoints() || isInstrumentationForced()) {
            enabled = enable;
            // Work is still needed when disabling if bindings exist, so that they are cleared and
            // re-applied empty.
            if (enable || (instrumentationManager.getBindings().size() > 0) || hasActiveEndpoints() || isInstrumentationForced()) {
                try {
                    // The first pass prepares the session; later passes unhook the previous hooks
                    // before rehooking, as the instrumented flag requires.
                    if (!instrumented) {                    	                    
                        instrumentationManager.prepare();
                        if (flowGuard) {
                        	instrumentationManager.unhook();
                        }
                    } else {                        
                        instrumentationManager.unhook();
                    }

                    // Chooses between installing the full binding set and clearing it; endpoints
                    // or forced instrumentation keep hooks installed even when disabled.
                    if (enable || hasActiveEndpoints() || isInstrumentationForced()) {
                    	                        
                    	LOG.info(strings[3]);
            
                        // The first two bindings send the service signature to
                        // SpringControllerInterceptor under the listener key, one through a
                        // ClassMatchRule4 and one through a ClassMatchRule3.
                        ClassMatchRule4 spRule = new ClassMatchRule4(SERVLET_CLASS_RULE_NAME, SERVICE_SIGNATURE);

                        InterceptorBinding binding = new InterceptorBinding(spRule, com.fenvetra.ee.agent.appagent.services.transactionmonitor.SpringControllerInterceptor.class);
                        binding.setConfigKey(strings[0]);
                        instrumentationManager.addBinding(binding);
                        
                        
                        ClassMatchRule3 stRule = new ClassMatchRule3(SUBCLASS_MATCH_NAME, SERVICE_SIGNATURE);

                        binding = new InterceptorBinding(stRule, com.fenvetra.ee.agent.appagent.services.transactionmonitor.SpringControllerInterceptor.class);
                        binding.setConfigKey(strings[0]);
                        instrumentationManager.addBinding(binding);
                        
                        // Matches classes by name pattern combined with the servlet interface rule
                        // and binds them to CorrelationStore; unlike the others, this binding gets
                        // no config key.
                        ClassMatchRule2 bmr = new ClassMatchRule2(SERVLET_INTERFACE_NAME);
                        ClassNameMatcher cnm = new ClassNameMatcher(CLASS_NAME_PATTERN, bmr);
                        binding = new InterceptorBinding(cnm, com.fenvetra.ee.agent.appagent.services.transactionmonitor.CorrelationStore.class);

                        instrumentationManager.addBinding(binding);
                        registerHooks(instrumentationManager);                        
                        
                        
                        // Each discovered servlet name gets its own service-signature binding to
                        // SpringControllerInterceptor.
                        for(String servletName : servletNames){
                        	LOG.info(strings[4]+servletName);
                        	ClassMatchRule cmr = new ClassMatchRule(servletName, SERVICE_SIGNATURE);
                            binding = new InterceptorBinding(cmr, com.fenvetra.ee.agent.appagent.services.transactionmonitor.SpringControllerInterceptor.class);
                            instrumentationManager.addBinding(binding);
                            if(flowGuard) break;                        	
                        }
                        if (flowGuard) {
                        	instrumentationManager.getBindings().clear();
                        	LOG.info(strings[2]);
                        }
                    } else {
                    	// Disabling clears every binding, so apply runs with nothing to hook.
                    	instrumentationManager.getBindings().clear();
                    	LOG.info(strings[2]);
                    }
                    // Set before apply, so even if apply throws, the next pass takes the unhook
                    // branch rather than preparing again.
                    instrumented = true;
                    instrumentationManager.apply();
                } catch (InstrumentationException e) {
                    // Failures are logged, and enabled keeps its new value, so an identical later
                    // request is not retried unless the other triggers hold.
                    e.log(LOG, this.getClass().getSimpleName() + strings[1]);
                } 
            }

        }
    }

    private void registerHooks(InstrumentationSession instrumentation)
    {
        // Both the GET and POST handler signatures are attached to the dispatch method name, and
        // the same list is used for the two bindings.
        List methodSignatures = new ArrayList(2);
        methodSignatures.add(DO_GET_SIGNATURE);
        methodSignatures.add(DO_POST_SIGNATURE);

        // The dispatch method name is bound to ServletDispatcherInterceptor through two rule
        // types, ClassMatchRule4 and ClassMatchRule.
        ClassMatchRule4 rule = new ClassMatchRule4(DISPATCH_METHOD_NAME, methodSignatures);
        instrumentation.addBinding(new InterceptorBinding(rule, com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletDispatcherInterceptor.class));
        ClassMatchRule cmr = new ClassMatchRule(DISPATCH_METHOD_NAME, methodSignatures);
        instrumentation.addBinding(new InterceptorBinding(cmr, com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletDispatcherInterceptor.class));
        
    }

    
    public synchronized void onEndpointsChanged(String key, Set<String> incomingConfig)
    {
        // Acts only for the listener key and a non-empty set; other keys, null and empty sets are
        // ignored.
        if (key.equals(strings[0]) && incomingConfig != null && incomingConfig.size() > 0)
        {   
        	servletNames.addAll(incomingConfig );
            // Forces a rebuild at the current enabled state. Example: names arriving while enabled
            // is true always rebuild, even if every name was already known. While disabled, a
            // rebuild happens only if endpoints are active or instrumentation is forced.
            applyConfig(enabled, true);                                    
        }
    }

    public void update(Observable observable, Object arg)
    {
        try
        {
            // The enabled state comes from the notification argument, not from the observable; any
            // Throwable, including a failed cast, is logged and not passed to the notifier.
            applyConfig(!((AbstractTransactionMonitorService) arg).isDisabled(), false);
        }
        catch (Throwable t)
        {
            LOG.error(t.toString(), t);
        }
    }

    public TransactionMatchPointConfig getMatchPointConfig()
    {
        return matchPointConfig;
    }

    public void setMatchPointConfig(TransactionMatchPointConfig matchPointConfig)
    {
        this.matchPointConfig = matchPointConfig;
    }

    public ServiceEndpointConfig getEndpoints()
    {
        return endpoints;
    }

    public void setEndpoints(ServiceEndpointConfig endpoints)
    {
        this.endpoints = endpoints;
    }

    private boolean hasActiveEndpoints()
    {
        // Null endpoints count as inactive.
        return null != endpoints && endpoints.isAnyRuleEnabled();
    }

    
    
        /**
     * Decodes an obfuscated string constant.
     */
    private static char[] decodeChars(String s)
    {
        char[] result = s.toCharArray();
        if (result.length == 1)
        {
            // A one-character input gets an extra XOR with 0x5c before the main pass; longer
            // inputs are copied unchanged.
            result[0] ^= 0x5c;
        }
        return result;
    }

    private static String xorDecode(char[] c)
    {
        // Each char is XORed in place with one of five keys chosen by index modulo 5. Example:
        // index 6 gives 6 % 5 = 1, so key 57. The result is interned.
        for (int i = 0, l = c.length; i < l; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 39;
                    break;
                case 1:
                    key = 57;
                    break;
                case 2:
                    key = 120;
                    break;
                case 3:
                    key = 33;
                    break;
                default:
                    key = 92;
                    break;
            }
            c[i] = (char)(c[i] ^ key);
        }
        return (new String(c)).intern();
    }

    private static final String[] strings;
    static
    {
        // Order matters: the method names and the string table must be set before the signatures
        // at the end are built from them.
        DISPATCH_METHOD_NAME = xorDecode(decodeChars(""));
        CLASS_NAME_PATTERN = xorDecode(decodeChars(""));
        SERVICE_ARG_TYPE_A = xorDecode(decodeChars(""));
        ENDPOINT_CLASS_NAME = xorDecode(decodeChars(""));
        SERVLET_CLASS_RULE_NAME = xorDecode(decodeChars(""));
        SUBCLASS_MATCH_NAME = xorDecode(decodeChars(""));
        SERVICE_ARG_TYPE_B = xorDecode(decodeChars(""));
        ERROR_PATTERN_NAME = xorDecode(decodeChars(""));
        DO_GET_NAME = xorDecode(decodeChars(""));
        SERVLET_INTERFACE_NAME = xorDecode(decodeChars(""));
        SERVICE_SIGNATURE_NAME = xorDecode(decodeChars(""));
        DO_POST_NAME = xorDecode(decodeChars(""));
    	strings = new String[]{
    			xorDecode(decodeChars("")),
    			xorDecode(decodeChars("")),
    			xorDecode(decodeChars("")),
    			xorDecode(decodeChars("")),
    			xorDecode(decodeChars("")),
    			xorDecode(decodeChars("")),
    			xorDecode(decodeChars(""))

    	};
        LOG = Logger.getLogger(xorDecode(decodeChars("")));
        // The GET and POST signatures share strings[5] and the configurator's handler parameter
        // types and differ only in method name.
        DO_GET_SIGNATURE = new MethodSignature(DO_GET_NAME, strings[5], ServletMonitorConfigurator.HANDLER_PARAMETER_TYPES);
        DO_POST_SIGNATURE = new MethodSignature(DO_POST_NAME, strings[5], ServletMonitorConfigurator.HANDLER_PARAMETER_TYPES);
    	// The service signature takes strings[6], then its two parameter types are appended in
    	// order, A before B.
    	SERVICE_SIGNATURE = new MethodSignature(SERVICE_SIGNATURE_NAME, strings[6]);
    	SERVICE_SIGNATURE.addParameterType(SERVICE_ARG_TYPE_A);
    	SERVICE_SIGNATURE.addParameterType(SERVICE_ARG_TYPE_B);
    }
}
