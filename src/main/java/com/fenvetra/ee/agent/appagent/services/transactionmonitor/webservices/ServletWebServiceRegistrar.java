/*
 * Sets up bytecode instrumentation for one web-service path in two steps. The constructor creates
 * an InstrumentationSession and registers an entry point with the snapshot service as a SERVLET
 * call. It also binds two interceptor classes in the boot registry under their own class names.
 * register() then starts the session, adds two bindings and applies them, so it must follow
 * construction on the same instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ServletWebServiceRegistrar {
    private static final Logger logger;
    /**
     * The public constants are assigned during class initialisation, so other classes reading them
     * see the decoded values.
     */
    public static final String entryPointName;
    public static final String xfireClass;
    public static final String soapClass;
    public static final String returnType;
    public static final String parameterType;
    public static final String xfireMethod;
    private final InstrumentationSession session;
    private static final String[] strings;

    static {
        // Only two messages live in strings: index 0 is the suffix for the failure log and index 1
        // goes to the snapshot registration.
        String[] decoded = new String[2];
        xfireMethod = decodeString(toChars(""));
        parameterType = decodeString(toChars(""));
        soapClass = decodeString(toChars(""));
        entryPointName = decodeString(toChars(""));
        xfireClass = decodeString(toChars(""));
        returnType = decodeString(toChars(""));
        decoded[0] = decodeString(toChars(""));
        decoded[1] = decodeString(toChars(""));
        strings = decoded;
        logger = Logger.getLogger(decodeString(toChars("")));
    }

    public ServletWebServiceRegistrar(AgentContext agentcontext, SnapshotService snapshotService) {
        // The flag is read before anything else; tickCount is incremented only when it is set.
        boolean isJBoss = AgentFlags.toggleFlag;
        this.session = new InstrumentationSession(logger, agentcontext);
        snapshotService.register(entryPointName, CallType.SERVLET, strings[1]);
        InterceptorClassRegistryBoot.bindClass(XFireInterceptorDefinition.class.getName(), XFireInterceptorDefinition.class);
        InterceptorClassRegistryBoot.bindClass(WebServiceExitInterceptor.class.getName(), WebServiceExitInterceptor.class);
        if (isJBoss) {
            int ticks = AgentFlags.tickCount;
            ticks++;
            AgentFlags.tickCount = ticks;
        }

    }

    public void register() {
        boolean isJBoss = AgentFlags.toggleFlag;

        try {
            this.session.start();
            // The first rule matches a class by exact method name and routes it to
            // XFireInterceptorDefinition.
            ClassMatchRule toLoad = new ClassMatchRule(xfireClass, new StringMatch(StringMatchType.EQUALS, xfireMethod));
            InterceptorBinding pb = new InterceptorBinding(toLoad, XFireInterceptorDefinition.class);
            this.session.addBinding(pb);
            // The second rule matches by full signature from methodSignature() and routes to
            // WebServiceExitInterceptor.
            ClassMatchRule matchClass = new ClassMatchRule(soapClass, this.methodSignature());
            InterceptorBinding registration = new InterceptorBinding(matchClass, WebServiceExitInterceptor.class);
            this.session.addBinding(registration);
            // Bindings take effect only through apply(); an InstrumentationException from any step
            // is logged, prefixed by this class's simple name, and not rethrown.
            this.session.apply();
        } catch (InstrumentationException e) {
            e.log(logger, this.getClass().getSimpleName() + strings[0]);
        }

        // toggleFlag is set to the inverse of its value on entry, but only when tickCount is
        // non-zero.
        if (AgentFlags.tickCount != 0) {
            AgentFlags.toggleFlag = !isJBoss;
        }

    }

    private MethodSignature methodSignature() {
        // parameterType is passed to the constructor and again to the second addType, after
        // returnType.
        MethodSignature toLoad = new MethodSignature(xfireMethod, parameterType);
        toLoad.addType(returnType);
        toLoad.addType(parameterType);
        return toLoad;
    }

    private static char[] toChars(String text) {
        char[] chars = text.toCharArray();
        // Only a one-character input gets this extra XOR; longer inputs reach decodeString
        // unchanged.
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 37);
        }

        return chars;
    }

    // Decodes an obfuscated string constant with a repeating five-value XOR key.
    private static String decodeString(char[] chars) {
        int length = chars.length;

        // Overwrites the caller's array in place, with a key picked by index modulo 5.
        for (int i = 0; length > i; ++i) {
            char[] target = chars;
            int index = i;
            char current = chars[i];
            byte key;
            switch (i % 5) {
                case 0:
                    key = 17;
                    break;
                case 1:
                    key = 26;
                    break;
                case 2:
                    key = 34;
                    break;
                case 3:
                    key = 104;
                    break;
                default:
                    key = 37;
            }

            target[index] = (char) (current ^ key);
        }

        // Interning makes every decode of the same text yield one shared String instance.
        return (new String(chars)).intern();
    }
}
