/*
 * Sets up transaction-monitoring instrumentation. The constructor creates an
 * InstrumentationSession, stores the agent's InstrumentationSite in a static field, and binds a
 * TransactionMonitoringInterceptor as the fast interceptor. registerDefinitions turns each
 * POJODataGathererConfig into an ExitInstrumentation aimed at that interceptor class, all inside
 * one begin/commit. findEntryPoint reads the static site, so it returns null until an instance has
 * been constructed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.ExitInstrumentation;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.ProbeSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationSite;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJODataGathererConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collection;

public class TransactionMonitorBootstrap2 {
    private static final Logger log = Logger.getLogger(decodeString(prepareChars("")));
    
    private final InstrumentationSession monitorDelegate;

    /**
     * Static and reassigned by every construction, so the most recently constructed instance
     * decides what findEntryPoint sees.
     */
    private static InstrumentationSite entryPointRegistry;
    
    private static final String errorSuffix = decodeString(prepareChars(""));
    
    public TransactionMonitorBootstrap2(AgentContext agentContext) {
        boolean bootstrapGuard = AgentFlags.bootstrapGuard;
        monitorDelegate = new InstrumentationSession(log, agentContext);
        entryPointRegistry = agentContext.getInstrumentationSite();
        
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new TransactionMonitoringInterceptor());
        // bootstrapGuard is inverted only when guardCounter is nonzero, and registerDefinitions
        // reads the result.
        if (AgentFlags.guardCounter != 0) {
            AgentFlags.bootstrapGuard = !bootstrapGuard;
        }
    }

    public void registerDefinitions(Collection<POJODataGathererConfig> pojos) {
        boolean bootstrapGuard = AgentFlags.bootstrapGuard;
        try {
            // begin comes before any add and commit after all of them. An InstrumentationException
            // from any step skips commit and is logged, not rethrown. An empty collection still
            // begins and commits with nothing added.
            monitorDelegate.begin();
            for (POJODataGathererConfig pojo: pojos) {
                TransactionDataItem dataItem = new TransactionDataItem(pojo);
                ExitInstrumentation exitInstrumentation = ExitInstrumentation.create(
                                             pojo.getDefinition(), TransactionMonitoringInterceptor.class.getName());
                
                exitInstrumentation.addDataItem(dataItem);
                monitorDelegate.add(exitInstrumentation);
                // When bootstrapGuard is true, only the first config is added before commit.
                if (bootstrapGuard) {
                    break;
                }
            }
            
            monitorDelegate.commit();
        } catch (InstrumentationException e) {
            // The log message is the simple class name followed by errorSuffix.
            e.log(log, getClass().getSimpleName() + errorSuffix);
        }
    }

    public static ProbeSet findEntryPoint(int index) {
        // Null here means no instance has been constructed yet.
        if (entryPointRegistry == null) {
            return null;
        }
        
	    return entryPointRegistry.getProbeSet(index);
    }

    private static char[] prepareChars(String src) {
        char[] chars = src.toCharArray();
        if (chars.length == 1) {
            // A single-character input gets an extra XOR with ',' before decodeString applies its
            // key.
            chars[0] ^= ',';
        }

        return chars;
    }

    // XORs each char with a repeating five-char key
    private static String decodeString(char[] chars) {
        char keys[] = {
            'W', '|', ' ', 'r', ','
        };

        for (int i = 0, il = chars.length; i < il; ++i) {
            chars[i] ^= keys[i % keys.length];
        }

        return new String(chars).intern();
    }
}
