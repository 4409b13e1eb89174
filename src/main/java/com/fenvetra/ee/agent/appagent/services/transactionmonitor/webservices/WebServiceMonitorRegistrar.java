/*
 * Registers one class-matching rule that binds HttpExitCallProbe with the bytecode instrumentation
 * engine. The constructor creates an InstrumentationSession and binds
 * WebServiceInterceptorDefinition under its class name in the boot registry. instrument then opens
 * the session, adds the binding and commits it. The match value, registered rule name, error
 * suffix and logger name are decoded once during static initialisation, so they exist before any
 * instance does.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WebServiceMonitorRegistrar
{
    private static final Logger log;

    public static final String matchValue;

    public static final String registeredName;

    /**
     * Appended to the simple class name when a failed commit is reported. It is initialised at its
     * declaration, which runs before the static block further down.
     */
    private static final String errorSuffix = xorDecode(toXorChars(""));

    /**
     * One session per registrar, used by both instrument and registerWebServiceRule. Bindings
     * added to it count only if they come between begin and commit.
     */
    private final InstrumentationSession bciEngine;

    public WebServiceMonitorRegistrar(AgentContext context, SnapshotService snapshotService)
    {
        int flowState = AgentFlags.flowState;
        this.bciEngine = new InstrumentationSession(log, context);
        // Registers the definition class against its fully qualified name at construction time,
        // before instrument commits any binding.
        InterceptorClassRegistryBoot.bindClass(WebServiceInterceptorDefinition.class.getName(), WebServiceInterceptorDefinition.class);
        if (flowState != 0)
        {
            int count = AgentFlags.flowCount;
            AgentFlags.flowCount = 1 + count;
        }
    }

    public void instrument()
    {
        int flowState = AgentFlags.flowState;
        try
        {
            // The order begin, register, commit must hold. If any of these steps throws
            // InstrumentationException, the catch reports it through the logger and instrument
            // returns normally, so the caller never sees that exception.
            this.bciEngine.begin();
            this.registerWebServiceRule();
            this.bciEngine.commit();
        }
        catch (InstrumentationException f1)
        {
            f1.report(log, getClass().getSimpleName() + errorSuffix);
        }
        if (AgentFlags.flowCount != 0)
        {
            flowState++;
            AgentFlags.flowState = flowState;
        }
    }

    private void registerWebServiceRule()
    {
        // The rule pairs registeredName with an EQUALS match on matchValue, and the binding
        // attaches HttpExitCallProbe to what that rule selects. Nothing takes effect until
        // instrument commits the session.
        StringMatch stringMatch = new StringMatch(StringMatchType.EQUALS, matchValue);
        ClassMatchRule classRule = new ClassMatchRule(registeredName, stringMatch);
        InterceptorBinding httpInterceptor = new InterceptorBinding(classRule, HttpExitCallProbe.class);
        this.bciEngine.addBinding(httpInterceptor);
    }

    // Prepares an encoded constant for decoding; single-character values get an extra mask.
    private static char[] toXorChars(String value)
    {
        char[] chars = value.toCharArray();
        // A one-character value is XORed with 0x24 here, and xorDecode then applies key 64 at
        // index 0, for a combined mask of 0x24 ^ 0x40 = 0x64. Longer values get only the five-key
        // cycle.
        if (chars.length == 1)
        {
            chars[0] ^= 0x24;
        }
        return chars;
    }

    // Decodes an XOR-masked constant with a five-value repeating key.
    private static String xorDecode(char[] chars)
    {
        // The key is chosen by position: index 7 gives 7 % 5 = 2 and so key 19, and index 5 wraps
        // back to key 64.
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 64;
                    break;
                case 1:
                    key = 73;
                    break;
                case 2:
                    key = 19;
                    break;
                case 3:
                    key = 38;
                    break;
                default:
                    key = 36;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    
    static {
        // The logger and the public constants are assigned here, after errorSuffix. All of them
        // are set before the constructor passes log to the session.
        final char[] matchValueChars = toXorChars("");
        matchValue = xorDecode(matchValueChars);

        final char[] resolverNameChars = toXorChars("");
        registeredName = xorDecode(resolverNameChars);

        final char[] logNameChars = toXorChars("");
        log = Logger.getLogger(xorDecode(logNameChars));
    }

}
