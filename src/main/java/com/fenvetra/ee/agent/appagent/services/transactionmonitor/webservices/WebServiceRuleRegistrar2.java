/*
 * Reads three names from configuration and, when the agent can see three required classes,
 * installs instrumentation for them. It registers a class-match rule for the configured target
 * class and adds three ClassLoaderHook bindings, built from the init name, the end name and the
 * target class name. register drives the flow: loadConfig fills the instance fields, an
 * availability check decides whether to go on, and the bindings are added between begin and commit
 * of one InstrumentationSession. Every key, default, required class name, descriptor and the
 * logger name is a static constant.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.classloader.ClassLoaderUtil;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AllInstancesSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ArgumentSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassLoaderHook;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameHook;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.DefaultMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSelector;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.PropertyUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

class WebServiceRuleRegistrar2
{
    private static final Logger log;

    private final AgentContext context;

    private final InstrumentationSession bciEngine;

    /**
     * Keys that loadConfig looks up through PropertyUtil. Each is passed together with the
     * matching option constant below as the second argument.
     */
    private static final String initMethodKey;
    private static final String endMethodKey;

    private static final String initMethodOption;
    private static final String endMethodOption;

    private static final String classKey;
    private static final String argsOption;

    /**
     * Set by loadConfig at the start of every register call, so a changed property is read again
     * on the next call. They stay null until register first runs.
     */
    private String initMethodName;
    private String endMethodName;
    private String targetClassName;

    /**
     * All three must be available before anything is installed, unless the context class was
     * loaded by the bootstrap loader. Each is also the only entry in one hook's class array.
     */
    private static final String requiredClassOne;
    private static final String requiredClassTwo;
    private static final String requiredClassThree;

    /**
     * A single DefaultMatcher and a single AllInstancesSelector are shared by all three hooks.
     */
    private static final MethodSelector nopInterceptor;
    private static final ArgumentSelector noopAdvice;

    /**
     * Each descriptor pairs with the required class in the same hook: init with requiredClassOne,
     * end with requiredClassTwo, and args with requiredClassThree.
     */
    private static final String initDescriptor;
    private static final String endDescriptor;
    private static final String argsDescriptor;

    /**
     * Message passed to report when commit fails. It is decoded at its declaration, ahead of the
     * static block.
     */
    private static final String strings = xorDecode(toXorChars(""));

    WebServiceRuleRegistrar2(AgentContext context)
    {
        this.context = context;
        this.bciEngine = new InstrumentationSession(log, context);
    }

    void register()
    {
        // Must come first, because targetClassName is dereferenced further down and would still be
        // null without it.
        loadConfig();

        boolean start = false;
        ClassLoader loader = this.context.getClass().getClassLoader();

        // getClassLoader returns null for classes loaded by the bootstrap loader, and in that case
        // the availability checks are skipped and instrumentation always proceeds.
        boolean bootLoader = (loader == null);

        if (bootLoader)
            start = true;
        else
            start = ClassLoaderUtil.isAvailable(requiredClassOne) && ClassLoaderUtil.isAvailable(requiredClassTwo)
                    && ClassLoaderUtil.isAvailable(requiredClassThree);

        if (start)
        {
            // Dots become slashes before matching, so a configured a.b.C is matched as a/b/C.
            ClassMatchRule2 rule =
                    new ClassMatchRule2(new StringMatch(StringMatchType.EQUALS, this.targetClassName.replace('.', '/')));
            // The rule is registered with the context's registry before the session begins, and it
            // stays registered even if commit later fails.
            this.context.getClassMatchRegistry().register(rule);
            bciEngine.begin();

            ClassLoaderHook initBinding = new ClassLoaderHook(new ClassNameHook(initMethodName), nopInterceptor, noopAdvice, new String[]{requiredClassOne}, new String[]{initDescriptor});
            ClassLoaderHook endBinding = new ClassLoaderHook(new ClassNameHook(endMethodName), nopInterceptor, noopAdvice, new String[]{requiredClassTwo}, new String[]{endDescriptor});
            ClassLoaderHook argBinding = new ClassLoaderHook(new ClassNameHook(targetClassName), nopInterceptor, noopAdvice, new String[]{requiredClassThree}, new String[]{argsDescriptor});

            // All three bindings go into one session and are committed together by the single
            // commit below.
            bciEngine.add(initBinding);
            bciEngine.add(endBinding);
            bciEngine.add(argBinding);

            try
            {
                bciEngine.commit();
            }
            catch (InstrumentationException f1)
            {
                // Only InstrumentationException is caught. It is reported with the strings
                // message, and register returns without rethrowing.
                f1.report(log, strings);
            }
        }
    }

    private void loadConfig()
    {
        initMethodName = PropertyUtil.getProperty(initMethodKey, initMethodOption);
        endMethodName = PropertyUtil.getProperty(endMethodKey, endMethodOption);
        targetClassName = PropertyUtil.getProperty(classKey, argsOption);
    }

    // Prepares an encoded constant for decoding; single-character values get an extra mask.
    private static char[] toXorChars(String value)
    {
        char[] chars = value.toCharArray();
        if (chars.length == 1)
        {
            // A one-character value is XORed with 0x1b here and then with key 61 at index 0, for a
            // combined mask of 0x1b ^ 0x3d = 0x26.
            chars[0] ^= 0x1b;
        }
        return chars;
    }

    // Decodes an XOR-masked constant with a five-value repeating key.
    private static String xorDecode(char[] chars)
    {
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 61;
                    break;
                case 1:
                    key = 92;
                    break;
                case 2:
                    key = 39;
                    break;
                case 3:
                    key = 6;
                    break;
                default:
                    key = 27;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    
    static {
        // Fields are assigned here in an order different from their declarations. Each one depends
        // only on its own constant, and nothing in this block logs before log is set.
        final char[] initDescriptorChars = toXorChars("");
        initDescriptor = xorDecode(initDescriptorChars);

        final char[] endMethodOptionChars =
                toXorChars("");
        endMethodOption = xorDecode(endMethodOptionChars);

        final char[] requiredClassOneChars = toXorChars("");
        requiredClassOne = xorDecode(requiredClassOneChars);

        final char[] initMethodKeyChars = toXorChars("");
        initMethodKey = xorDecode(initMethodKeyChars);

        final char[] endDescriptorChars = toXorChars("");
        endDescriptor = xorDecode(endDescriptorChars);

        final char[] requiredClassThreeChars = toXorChars("");
        requiredClassThree = xorDecode(requiredClassThreeChars);

        final char[] endMethodKeyChars = toXorChars("");
        endMethodKey = xorDecode(endMethodKeyChars);

        final char[] argsDescriptorChars = toXorChars("");
        argsDescriptor = xorDecode(argsDescriptorChars);

        final char[] initMethodOptionChars =
                toXorChars("");
        initMethodOption = xorDecode(initMethodOptionChars);

        final char[] argumentsOptionChars =
                toXorChars("");
        argsOption = xorDecode(argumentsOptionChars);

        final char[] requiredClassTwoChars = toXorChars("");
        requiredClassTwo = xorDecode(requiredClassTwoChars);

        final char[] classKeyChars = toXorChars("");
        classKey = xorDecode(classKeyChars);

        final char[] logNameChars = toXorChars("");
        log = Logger.getLogger(xorDecode(logNameChars));

        // Created once here and reused by every register call.
        nopInterceptor = new DefaultMatcher();
        noopAdvice = new AllInstancesSelector();
    }

}
