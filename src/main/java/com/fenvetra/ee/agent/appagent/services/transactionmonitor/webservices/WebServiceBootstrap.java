/*
 * Sets up two bytecode instrumentation bindings for web-service calls. The constructor creates an
 * InstrumentationSession and puts both interceptor types into the agent's registries: one as a
 * ready instance and one by class name. register() then opens the session and adds two bindings.
 * One matches a class with an exact method name and the other matches a class with a method
 * signature. It then applies them together. An InstrumentationException at any of these steps is
 * logged and not rethrown, so register() never throws it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WebServiceBootstrap
{
    private static final Logger log;
    public static final String interceptorName;
    public static final String matchedMethodName;
    /**
     * This is the class name for the second binding, which is paired with methodSignature instead
     * of a method-name match.
     */
    private static final String signatureSpec;
    private static final MethodSignature methodSignature;
    private final InstrumentationSession session;
    private static final String[] messages;

    static {
        String[] strings = new String[4];
        interceptorName = unmask(toMaskedChars(""));
        signatureSpec = unmask(toMaskedChars(""));
        matchedMethodName = unmask(toMaskedChars(""));
        strings[0] = unmask(toMaskedChars(""));
        strings[1] = unmask(toMaskedChars(""));
        strings[2] = unmask(toMaskedChars(""));
        strings[3] = unmask(toMaskedChars(""));
        messages = strings;
        log = Logger.getLogger(unmask(toMaskedChars("")));
        // The signature takes messages[1] and a two-element type array built from messages[2] and
        // messages[3], so messages must be assigned before this line.
        methodSignature = new MethodSignature(messages[1], new String[]{messages[2], messages[3]});
    }

    public WebServiceBootstrap(AgentContext agentContext, SnapshotService snapshotService) {
        boolean flag = AgentFlags.flowFlag;
        session = new InstrumentationSession(WebServiceBootstrap.log, agentContext);
        // Binding the interceptors here puts them in the registries before any call to register()
        // builds bindings that name their classes.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JavaToSoapCallInterceptor());
        InterceptorClassRegistryBoot.bindClass(GlueHttpCorrelationInterceptor.class.getName(), GlueHttpCorrelationInterceptor.class);
        if (flag) {
            int count = AgentFlags.flowCounter;
            count++;
            AgentFlags.flowCounter = count;
        }
    }

    public void register() {
        boolean flag = AgentFlags.flowFlag;
        try {
            // The session must be open before bindings are added, and apply() acts on both
            // bindings added after open().
            session.open();
            ClassMatchRule classMatchRule = new ClassMatchRule(interceptorName,
                    new StringMatch(StringMatchType.EQUALS, WebServiceBootstrap.matchedMethodName));
            InterceptorBinding interceptorBinding = new InterceptorBinding(classMatchRule,
                    GlueHttpCorrelationInterceptor.class);
            session.addBinding(interceptorBinding);
            ClassMatchRule classMatchRule2 = new ClassMatchRule(signatureSpec,
                    methodSignature);
            InterceptorBinding interceptorBinding2 = new InterceptorBinding(classMatchRule2,
                    JavaToSoapCallInterceptor.class);
            session.addBinding(interceptorBinding2);
            session.apply();
        } catch (InstrumentationException e) {
            // The log text is the runtime simple class name plus messages[0], so a subclass would
            // report its own name.
            e.logFailure(log, getClass().getSimpleName() + WebServiceBootstrap.messages[0]);
        }
        if (AgentFlags.flowCounter != 0) {
            AgentFlags.flowFlag = !flag;
        }
    }

    private static char[] toMaskedChars(String s) {
        char[] chars = s.toCharArray();
        // Single-character constants get an extra XOR with 0x4a before unmask runs.
        if (chars.length == 1) {
            chars[0] ^= 0x4a;
        }
        return chars;
    }

    // Reverses the XOR masking applied to string constants.
    private static String unmask(char[] chars) {
        int length = chars.length;
        char[] buffer = chars;
        // Each char is XORed in place with one of five keys chosen by index modulo 5, and the
        // result is interned.
        for (int i = 0; (length = length) > i; i++) {
            char[] target = buffer;
            int index = i;
            char c = target[index];
            int key;
            switch (i % 5) {
                case 0:
                    key = 21;
                    break;
                case 1:
                    key = 35;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 74;
                    break;
            }
            target[index] = (char) (c ^ key);
        }
        return new String(buffer).intern();
    }
}
