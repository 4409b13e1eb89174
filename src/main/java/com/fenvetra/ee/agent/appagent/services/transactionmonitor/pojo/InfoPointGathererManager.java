/*
 * Keeps the installed info point probes in step with a collection of info point configurations.
 * The constructor creates an InstrumentationSession, resolves a LifeCycleManager and binds an
 * InfoPointInterceptor. Each registerInfoPoints call opens or reopens the session and indexes the
 * probes already bound. It then builds a probe with exit instrumentation for each configuration,
 * and reconcileProbe chooses between updating an equal probe in place and adding a new binding.
 * Finally it removes the leftover bindings, commits and deactivates the leftover probes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.ExitInstrumentation;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.Interceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.InfoPointGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;
import java.util.Set;

/**
 * Binds the info point interceptor to the configured methods and applies updates to info point
 * configurations.
 */
public class InfoPointGathererManager
{
	private static final Logger log = Logger.getLogger(decode(toChars("")));

    private final InstrumentationSession probeRegistry;

    private final AgentContext agentContext;

    /**
     * True from construction until the first successful commit; selects open() on the first
     * registerInfoPoints call and reopen() afterwards.
     */
    private boolean initialized;

    /**
     * Null when the kernel lookup failed; addObserver then skips observer registration.
     */
    private LifeCycleManager lifeCycleManager;

	/**
	 * Index 0 is a format string given the caught Throwable in createLifeCycleManager; index 1 is
	 * appended to the simple class name when an InstrumentationException is logged.
	 */
	private static final String[] STRINGS = {
    		decode(toChars("")),
    		decode(toChars(""))
    	};

    public InfoPointGathererManager(AgentContext agentContext)
    {
        this(agentContext, null);
    }

    public InfoPointGathererManager(AgentContext agentContext, LifeCycleManager lifeCycleManager)
    {
        boolean guard = AgentFlags.guardFlag;
        this.agentContext = agentContext;
        this.probeRegistry = new InstrumentationSession(log, agentContext);
        // A supplied manager is kept unless guardFlag is set; in that case guardCounter, which the
        // MetricAggregationSet constructor reads, is incremented and the kernel's manager replaces
        // it.
        if (lifeCycleManager != null)
        {
            this.lifeCycleManager = lifeCycleManager;
            if(guard) {
                int count = AgentFlags.guardCounter;
                AgentFlags.guardCounter = ++count;
                this.lifeCycleManager = createLifeCycleManager();
            }
        } else
        {
            this.lifeCycleManager = createLifeCycleManager();
        }
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new InfoPointInterceptor());
        this.initialized = true;
    }

    public void registerInfoPoints(Collection<InfoPointGathererConfig> infoPoints)
    {
        boolean guard = AgentFlags.guardFlag;
        try
        {
            if (this.initialized)
            {
                this.probeRegistry.open();
                if(guard) {
                    this.probeRegistry.reopen();
                }
            } else
            {
                this.probeRegistry.reopen();
            }
            // Probes already bound in the session, keyed by probe; entries still in this map after
            // the loop are removed as obsolete.
            Map<InfoPointProbe, InterceptorBinding> existing =
                    indexProbesByEntity(this.probeRegistry.getBindings());
            for (InfoPointGathererConfig infoPointConfig : infoPoints)
            {
                // Configurations carrying a JSON definition are skipped while guardFlag is false.
                if (infoPointConfig.getJsonDefinition() != null)
                {
					if(!guard){
                    	continue;
					}
                }
                InfoPointProbe infoPointProbe = new InfoPointProbe(String.valueOf(infoPointConfig.getId()));
                infoPointProbe.setName(infoPointConfig.getName());
                infoPointProbe.setMethodDefinition(infoPointConfig.getMethodDefinition());
                infoPointProbe.setMetricDefinitions(infoPointConfig.getMetricDefinitions());

                ExitInstrumentation instrumentationRequest = ExitInstrumentation.create(infoPointConfig.getMethodDefinition(), InfoPointInterceptor.class.getName());
                instrumentationRequest.setInterceptor(infoPointProbe);

                String className = infoPointConfig.getMethodDefinition().getClassName();
                // Adds an EQUALS class match rule for the target class only when the class match
                // registry reports that it needs one.
                if (agentContext.getClassMatchRegistry().needsRule(className))
                {
                    agentContext.getClassMatchRegistry().addRule(new ClassMatchRule2(new StringMatch(StringMatchType.EQUALS, className)));
                }

                InterceptorBinding binding = this.probeRegistry.createBinding(instrumentationRequest);
                // New or reinstalled probes get a binding and are registered as lifecycle
                // observers; a probe updated in place is not re-added.
                if (reconcileProbe(binding, existing))
                {
                    this.probeRegistry.addBinding(binding);
                    addObserver(infoPointProbe);
                }
				if(guard){
					break;
				}
            }
            // Example: A and B were bound and the configurations yield an equal A needing no
            // reinstall plus a new C. A is updated and dropped from the map and C is added, so
            // only B's binding is removed here.
            for (InterceptorBinding binding : existing.values())
            {
                this.probeRegistry.removeBinding(binding);
				if(guard){
					break;
				}
            }
            // The reset of initialized and the deactivations run only after commit returns; an
            // InstrumentationException from any earlier step is logged by the catch and skips
            // both.
            this.probeRegistry.commit();
            this.initialized = false;
            for (InfoPointProbe probe: existing.keySet())
            {
                probe.deactivate();
				if(guard){
					break;
				}
            }
        } catch (InstrumentationException e)
        {
            e.log(log, getClass().getSimpleName() + STRINGS[1]);
        }
    }

    private Map<InfoPointProbe, InterceptorBinding> indexProbesByEntity(Set<InterceptorBinding> bindings)
    {
        boolean guard = AgentFlags.guardFlag;
        // Non-probe interceptors are left out, and a later binding whose probe equals an earlier
        // key replaces that entry.
        Map<InfoPointProbe, InterceptorBinding> probes =
                new HashMap<InfoPointProbe, InterceptorBinding>(bindings.size());
        for (InterceptorBinding binding : bindings)
        {
            Interceptor interceptor = binding.getInterceptor();
            if (interceptor instanceof InfoPointProbe)
            {
                probes.put((InfoPointProbe) interceptor, binding);
            }
			if(guard){
				break;
			}
        }
        return probes;
    }

    /*
     * Returns true if the probe should be installed, false if an existing probe was updated in its place.
     */
    private boolean reconcileProbe(InterceptorBinding proposedBinding, Map<InfoPointProbe, InterceptorBinding> existing)
    {
        Interceptor interceptor = proposedBinding.getInterceptor();
        if (interceptor instanceof InfoPointProbe)
        {
            InfoPointProbe newProbe = (InfoPointProbe)interceptor;
            // The lookup uses InfoPointProbe's equals and hashCode, so a freshly built probe finds
            // an installed one only when these treat them as equal.
            InterceptorBinding existingBinding = existing.get(newProbe);
            if (existingBinding != null)
            {
                InfoPointProbe existingProbe = (InfoPointProbe)existingBinding.getInterceptor();
                // Removing the key keeps the old binding out of the removal loop; when a reinstall
                // is required the entry stays, so the old binding is removed and the new one
                // added.
                if (!existingProbe.requiresReinstall(newProbe))
                {
                    existingProbe.updateFrom(newProbe);
                    existing.remove(existingProbe);
                    return false;
                }
            }
        }
        // Non-probe interceptors and probes without an installed counterpart lead to installation.
        return true;
    }

    private static LifeCycleManager createLifeCycleManager()
    {
        // Any Throwable from the agent lookup is logged and turned into null, so construction
        // continues without a lifecycle manager.
        try
        {
            return JavaAgent.getInstance().getAgentKernel().getLifeCycleManager();
        } catch (Throwable e)
        {
            log.error(String.format(STRINGS[0], e), e);
            return null;
        }
    }

    private void addObserver(Observer o)
    {
        if (this.lifeCycleManager != null)
        {
            this.lifeCycleManager.addObserver(o);
        }
    }

    /**
     * Prepares an encoded string constant for decoding.
     */
    private static char[] toChars( String from )
    {
        final char[] chars = from.toCharArray();
        // Only single-character constants get an extra XOR with 0x70; toCharArray returns a new
        // array, so the source string is not altered.
        if ( chars.length == 1 )
        {
            chars[ 0 ] ^= 0x70;
        }
        return chars;
    }

    /**
     * Decodes string constants.
     */
    private static String decode( char[] chars )
    {
        final StringBuilder to = new StringBuilder();

        // Each character is XORed with the key character at index i modulo 5, and the result is
        // interned.
        for ( int i = 0, length = chars.length; i < length; i++ )
        {
            to.append( ( char ) ( chars[ i ] ^ "zE2-p".toCharArray()[ i % 5 ] ) );
        }

        return to.toString().intern();
    }
}
