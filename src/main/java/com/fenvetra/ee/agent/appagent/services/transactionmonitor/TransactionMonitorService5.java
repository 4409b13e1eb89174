/*
 * Installs transaction-monitoring instrumentation. initialize stores the snapshot service and
 * configs, creates six instrumentation sessions and registers the interceptor classes. It must run
 * before applyInstrumentation, which uses those sessions. applyInstrumentation then acts only when
 * match points are enabled, an endpoint rule is active or instrumentation is forced. Each rule
 * group goes through its own session as begin, addBinding, commit; a failure is logged with its
 * own suffix without stopping the other groups. The config fields are volatile, so setter writes
 * are visible to the thread that later applies instrumentation.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule4;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletDispatcherInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointConfig;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Manages Transaction Monitoring instrumentation
 */
public class TransactionMonitorService5 extends BaseTransactionMonitor
{
    /**
     * Shared by every session created in initialize and by the failure logging in each add method.
     */
    private static final Logger logger = Logger.getLogger(unmask(toMaskedChars("")));
    public static final String servletNamePattern;
    public static final String pojoNamePattern;
    public static final String springNamePattern;
    public static final String httpPattern;
    public static final String receiveLoopPattern;
    public static final String entryMatchPattern;

    public static final String servletDetail;
    public static final String pojoDetail;
    public static final String springDetail;

    public static final String defaultMatchValue;
    public static final String springMatchValue;
    public static final String pojoMatchValue;

    public static final String defaultMethodName;
    public static final String pojoRuleName;
    public static final String servletRuleName;
    public static final String httpRuleName;
    public static final String receiveRuleName;
    public static final String extraRuleName;

    /**
     * Built in the static block from the decoded constants, so they depend on that block's
     * ordering.
     */
    public static final MethodSignature defaultInstrumentationRule;
    public static final MethodSignature httpInstrumentationRule;


    /**
     * Set in initialize and used only by registerPojoNames.
     */
    private SnapshotService snapshotService;
    /**
     * Volatile so that a replacement from setMatchPointConfig is seen by applyInstrumentation; it
     * must be non-null by then, because isEnabled is called on it directly.
     */
    private volatile TransactionMatchPointConfig matchPointConfig;
    private volatile ServiceEndpointConfig serviceEndpoints;

    /**
     * One session per rule group, so each group commits or fails on its own.
     */
    private InstrumentationSession receiveLoopRules;
    private InstrumentationSession entryRules;
    private InstrumentationSession httpRules;
    private InstrumentationSession servletRules;
    private InstrumentationSession pojoRules;
    private InstrumentationSession springRules;

    /**
     * Indices 0, 2, 3, 4, 5 and 6 are log suffixes, one per add method. Indices 1, 7 and 8 instead
     * feed method signatures.
     */
    private static final String[] errorMessageSuffixes;

    /**
     * All string constants are assigned before the suffix array and the MethodSignature objects
     * that read them.
     */
    static
    {
        defaultMethodName = unmask(toMaskedChars(""));
        pojoNamePattern = unmask(toMaskedChars(""));
        httpRuleName = unmask(toMaskedChars(""));
        springNamePattern = unmask(toMaskedChars(""));
        pojoDetail = unmask(toMaskedChars(""));
        httpPattern = unmask(toMaskedChars(""));
        servletRuleName = unmask(toMaskedChars(""));
        receiveRuleName = unmask(toMaskedChars(""));
        springMatchValue = unmask(toMaskedChars(""));
        defaultMatchValue = unmask(toMaskedChars(""));
        entryMatchPattern = unmask(toMaskedChars(""));
        extraRuleName = unmask(toMaskedChars(""));
        servletDetail = unmask(toMaskedChars(""));
        servletNamePattern = unmask(toMaskedChars(""));
        pojoMatchValue = unmask(toMaskedChars(""));
        receiveLoopPattern = unmask(toMaskedChars(""));
        pojoRuleName = unmask(toMaskedChars(""));
        springDetail = unmask(toMaskedChars(""));

        errorMessageSuffixes = new String[]{unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
                                            unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
                                            unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars(""))};

        // Starts with one method name, and four more are added below.
        defaultInstrumentationRule = new MethodSignature(defaultMatchValue, defaultMethodName);

        // The HTTP signature combines two suffix entries with a list of four method names.
        httpInstrumentationRule = new MethodSignature(errorMessageSuffixes[7], errorMessageSuffixes[1],
                                                      new String[]{httpRuleName, receiveRuleName, extraRuleName, errorMessageSuffixes[8]});

        defaultInstrumentationRule.addMethodName(pojoRuleName);
        defaultInstrumentationRule.addMethodName(servletRuleName);
        defaultInstrumentationRule.addMethodName(httpRuleName);
        defaultInstrumentationRule.addMethodName(receiveRuleName);
    }


    /**
     * Does nothing: both arguments are ignored.
     */
    public void configure(AgentConfigData agentConfigData,
                          IConfigManager configManager)
    {
    }

    public void initialize(AgentContext agentContext,
                           SnapshotService snapshotService,
                           TransactionMatchPointConfig matchPointConfig,
                           ServiceEndpointConfig endpointConfig)
    {
        // Sampled before setup, and decides whether the counter is bumped at the end.
        boolean countEnabled = AgentFlags.counterEnabled;
        this.snapshotService = snapshotService;
        this.matchPointConfig = matchPointConfig;
        this.serviceEndpoints = endpointConfig;

        // Every session shares this logger and agent context.
        servletRules = new InstrumentationSession(logger, agentContext);
        springRules = new InstrumentationSession(logger, agentContext);
        httpRules = new InstrumentationSession(logger, agentContext);
        receiveLoopRules = new InstrumentationSession(logger, agentContext);
        pojoRules = new InstrumentationSession(logger, agentContext);
        entryRules = new InstrumentationSession(logger, agentContext);

        // Registered under each class's own name.
        InterceptorClassRegistryBoot.bindClass(ServletDispatcherInterceptor.class.getName(), ServletDispatcherInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(StrutsActionInterceptor2.class.getName(), StrutsActionInterceptor2.class);
        InterceptorClassRegistryBoot.bindClass(StrutsActionInterceptor.class.getName(), StrutsActionInterceptor.class);

        // Registers an instance rather than a class, for the interceptor that addEntryMatchRule
        // binds.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new Struts2ResultInterceptor());

        if (countEnabled)
        {
            AgentFlags.counter++;
        }
    }

    public void applyInstrumentation()
    {
        // If none of the three conditions holds, no rules are added and no call types are
        // registered.
        if (matchPointConfig.isEnabled() ||
            isEndpointsActive() ||
            isInstrumentationForced())
        {
            // Rule groups are applied in this fixed order. registerPojoNames sits between them and
            // runs even if an earlier group failed, since each add method catches its own
            // exception.
            addServletEntryRule();
            addPojoRules();
            addSpringEntryRule();
            registerPojoNames();
            addHttpServletRule();
            addReceiveLoopRule();
            addEntryMatchRule();
        }
    }

    
    /**
     * The volatile write affects later applyInstrumentation calls; this method does not alter
     * rules already committed.
     */
    public void setMatchPointConfig(TransactionMatchPointConfig matchPointConfig)
    {
        this.matchPointConfig = matchPointConfig;
    }

    
    /**
     * A null value here simply makes isEndpointsActive return false.
     */
    public void setServiceEndpoints(ServiceEndpointConfig serviceEndpoints)
    {
        this.serviceEndpoints = serviceEndpoints;
    }

    private void addReceiveLoopRule()
    {
        try
        {
            receiveLoopRules.begin();
            // Uses an empty argument array in the signature, and binds StrutsActionInterceptor to
            // the receive-loop pattern.
            ClassMatchRule rule = new ClassMatchRule(receiveLoopPattern, new MethodSignature(defaultMatchValue, errorMessageSuffixes[1], new String[0]));
            InterceptorBinding interceptor = new InterceptorBinding(rule, StrutsActionInterceptor.class);
            receiveLoopRules.addBinding(interceptor);
            receiveLoopRules.commit();
        }
        catch (InstrumentationException ie)
        {
            // The exception is logged with this class's simple name and is not rethrown.
            ie.log(logger, getClass().getSimpleName() + errorMessageSuffixes[0]);
        }
    }

    private void addEntryMatchRule()
    {
        try
        {
            entryRules.begin();
            // Binds the interceptor instance registered in initialize to an exact match on
            // defaultMatchValue.
            ClassMatchRule3 rule = new ClassMatchRule3(entryMatchPattern, new StringMatch(StringMatchType.EQUALS, defaultMatchValue));
            InterceptorBinding interceptor = new InterceptorBinding(rule, Struts2ResultInterceptor.class);
            entryRules.addBinding(interceptor);
            entryRules.commit();
        }
        catch (InstrumentationException ie)
        {
            ie.log(logger, getClass().getSimpleName() + errorMessageSuffixes[3]);
        }
    }

    private void addHttpServletRule()
    {
        try
        {
            httpRules.begin();
            // Reuses the shared static HTTP signature built in the static block.
            ClassMatchRule rule = new ClassMatchRule(httpPattern, httpInstrumentationRule);
            InterceptorBinding interceptor = new InterceptorBinding(rule, ServletDispatcherInterceptor.class);
            httpRules.addBinding(interceptor);
            httpRules.commit();
        }
        catch (InstrumentationException ie)
        {
            ie.log(logger, getClass().getSimpleName() + errorMessageSuffixes[4]);
        }
    }

    private void addServletEntryRule()
    {
        try
        {
            servletRules.begin();
            // Exact match on defaultMatchValue, handled by ServletDispatcherInterceptor.
            ClassMatchRule rule = new ClassMatchRule(servletNamePattern, new StringMatch(StringMatchType.EQUALS, defaultMatchValue));
            InterceptorBinding interceptor = new InterceptorBinding(rule, ServletDispatcherInterceptor.class);
            servletRules.addBinding(interceptor);
            servletRules.commit();
        }
        catch (InstrumentationException ie)
        {
            ie.log(logger, getClass().getSimpleName() + errorMessageSuffixes[2]);
        }
    }

    private void addPojoRules()
    {
        try
        {
            pojoRules.begin();
            // Two bindings go into one session with the same pattern and match value, one per rule
            // type. An exception from either skips the single commit.
            ClassMatchRule rule = new ClassMatchRule(pojoNamePattern, new StringMatch(StringMatchType.EQUALS, pojoMatchValue));
            InterceptorBinding interceptor = new InterceptorBinding(rule, ServletDispatcherInterceptor.class);
            pojoRules.addBinding(interceptor);

            ClassMatchRule4 rule4 = new ClassMatchRule4(pojoNamePattern, new StringMatch(StringMatchType.EQUALS, pojoMatchValue));
            InterceptorBinding interceptor2 = new InterceptorBinding(rule4, ServletDispatcherInterceptor.class);
            pojoRules.addBinding(interceptor2);

            pojoRules.commit();
        }
        catch (InstrumentationException ie)
        {
            ie.log(logger, getClass().getSimpleName() + errorMessageSuffixes[6]);
        }
    }

    private void addSpringEntryRule()
    {
        try
        {
            springRules.begin();
            // Exact match on springMatchValue, handled by StrutsActionInterceptor2.
            ClassMatchRule rule = new ClassMatchRule(springNamePattern, new StringMatch(StringMatchType.EQUALS, springMatchValue));
            InterceptorBinding interceptor = new InterceptorBinding(rule, StrutsActionInterceptor2.class);
            springRules.addBinding(interceptor);
            springRules.commit();
        }
        catch (InstrumentationException ie)
        {
            ie.log(logger, getClass().getSimpleName() + errorMessageSuffixes[5]);
        }
    }

    private void registerPojoNames()
    {
        // All three patterns are registered as POJO call types, each paired with its own detail
        // string.
        snapshotService.registerCallType(servletNamePattern, CallType.POJO, servletDetail);
        snapshotService.registerCallType(pojoNamePattern, CallType.POJO, pojoDetail);
        snapshotService.registerCallType(springNamePattern, CallType.POJO, springDetail);
    }

    private boolean isEndpointsActive()
    {
        // The null check comes first, so a missing endpoint config counts as inactive.
        return null != serviceEndpoints &&
               serviceEndpoints.isAnyRuleEnabled();
    }

    /**
     * Flips only a one-character input, using 0x57.
     */
    private static char[] toMaskedChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x57;
        }
        return chars;
    }

    // Reverses the per-position XOR mask applied to constant strings
    private static String unmask(char[] chars)
    {
        // Keys 11, 62, 115, 13, 87, written in place. For a one-character input the two helpers
        // combine into an XOR with 0x57 ^ 11 = 0x5C.
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 11;
                    break;
                case 1:
                    key = 62;
                    break;
                case 2:
                    key = 115;
                    break;
                case 3:
                    key = 13;
                    break;
                default:
                    key = 87;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
