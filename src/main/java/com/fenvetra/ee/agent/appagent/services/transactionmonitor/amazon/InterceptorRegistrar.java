/*
 * Declares which instrumented methods get which interceptors and hands that set to a
 * MatchPointRegistrar. Class loading builds the name constants, the logger and one shared
 * InterceptorRegistry holding four InterceptorBinding entries, all matched against the same host
 * class name. Each instance wraps that shared registry in its own manager. registerInterceptors
 * binds interceptor instances and a class with the boot-level registries, and start starts the
 * manager.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.MatchPointRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.List;

public class InterceptorRegistrar {
    private static final Logger logger;
    private static final InterceptorRegistry registry;
    private static final String hostClassName;
    private static final String fastTargetClass;
    private static final String targetClassName;
    private static final String fastMethodName;
    private static final String methodNameForCalls;
    private static final String fastInterceptorName;
    private static final String classInterceptorName;
    private static final String joinPointClass;
    private static final String joinPointMethod;
    private static final String joinPointArg;
    private final MatchPointRegistrar manager;
    private static final String registryName = decode(toChars(""));

    static {
        fastInterceptorName = decode(toChars(""));
        classInterceptorName = decode(toChars(""));
        joinPointMethod = decode(toChars(""));
        joinPointArg = decode(toChars(""));
        fastMethodName = decode(toChars(""));
        hostClassName = decode(toChars(""));
        methodNameForCalls = decode(toChars(""));
        fastTargetClass = decode(toChars(""));
        targetClassName = decode(toChars(""));
        joinPointClass = decode(toChars(""));
        logger = Logger.getLogger(decode(toChars("")));
        registry = buildRegistry();
    }

    /**
     * Each instance gets its own MatchPointRegistrar, but all of them share the static logger and
     * registry.
     */
    public InterceptorRegistrar(AgentContext agentContext) {
        this.manager = new MatchPointRegistrar(logger, agentContext, registry);
    }

    public void registerInterceptors() {
        // Each call creates new MonitorContext and FastMethodInterceptor objects, so calling this
        // twice binds fresh instances a second time.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new MonitorContext());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new FastMethodInterceptor());
        InterceptorClassRegistryBoot.bindClass(ClassRegistryInterceptor.class.getName(), ClassRegistryInterceptor.class);
    }

    public void start() {
        this.manager.start();
    }

    /**
     * Builds four bindings. The fast interceptor covers a one-parameter method.
     * ArgumentInterceptor covers two overloads of one method name. MonitorContext covers a fourth
     * signature. The HashSet merges bindings only as far as InterceptorBinding's equals allows.
     */
    private static InterceptorRegistry buildRegistry() {
        HashSet hashSet = new HashSet();
        MethodSignature methodSignature = new MethodSignature(fastTargetClass, methodNameForCalls, new String[]{fastMethodName});
        ClassMatchRule classMatchRule = new ClassMatchRule(hostClassName, methodSignature);
        hashSet.add(new InterceptorBinding(classMatchRule, FastMethodInterceptor.class));
        MethodSignature methodSignature2 = new MethodSignature(targetClassName, classInterceptorName, new String[]{fastInterceptorName});
        ClassMatchRule classMatchRule2 = new ClassMatchRule(hostClassName, methodSignature2);
        hashSet.add(new InterceptorBinding(classMatchRule2, ArgumentInterceptor.class));
        // Library type names come from getName, giving "java.lang.String" and "java.util.List" as
        // the parameter list of this second overload.
        MethodSignature methodSignature3 = new MethodSignature(targetClassName, classInterceptorName, new String[]{String.class.getName(), List.class.getName()});
        ClassMatchRule classMatchRule3 = new ClassMatchRule(hostClassName, methodSignature3);
        hashSet.add(new InterceptorBinding(classMatchRule3, ArgumentInterceptor.class));
        MethodSignature methodSignature4 = new MethodSignature(joinPointClass, joinPointMethod, new String[]{joinPointArg});
        ClassMatchRule classMatchRule4 = new ClassMatchRule(hostClassName, methodSignature4);
        hashSet.add(new InterceptorBinding(classMatchRule4, MonitorContext.class));
        return new InterceptorRegistry(registryName, hashSet);
    }

    // Decodes an XOR-obfuscated string constant.
    private static String decode(char[] cArr) {
        // Rewrites the given array in place, XORing each char with a key picked by index mod 5,
        // with 'n' used for index 4. It then returns an interned string of the result.
        int length = cArr.length;
        int i = 0;
        char[] cArr2 = cArr;
        while (length > i) {
            char c = cArr2[i];
            int i2 = i % 5;
            char c2 = 'n';
            switch (i2) {
                case 0:
                    c2 = 'U';
                    break;
                case 1:
                    c2 = '-';
                    break;
                case 2:
                    c2 = '7';
                    break;
                case 3:
                    c2 = 24;
                    break;
            }
            cArr2[i] = (char) (c ^ c2);
            i++;
        }
        return new String(cArr2).intern();
    }

    /**
     * A one-char input is XORed with 'n' here before decode XORs it again with 'U' at index 0, so
     * a char c becomes c ^ 'n' ^ 'U'. Longer inputs pass through unchanged.
     */
    private static char[] toChars(String str) {
        char[] charArray = str.toCharArray();
        if (charArray.length == 1) {
            charArray[0] = (char) (charArray[0] ^ 'n');
        }
        return charArray;
    }
}
