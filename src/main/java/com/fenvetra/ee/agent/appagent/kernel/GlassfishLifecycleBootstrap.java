/*
 * Installs instrumentation that attaches GlassfishLifecycleInterceptor to one method of one class.
 * Loading the class runs the static block, which registers an interceptor instance with
 * FastInterceptorClassRegistryBoot. A caller must then call install with an AgentContext, which
 * creates and initializes a session, adds a binding whose rule matches className and methodName by
 * exact equality, and applies it. String constants come from prepare followed by decode.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class GlassfishLifecycleBootstrap
{
  private static final Logger logger = Logger.getLogger(decode(prepare("")));
  private static final String methodName=decode(prepare(""));
  public static final String className = decode(prepare(""));

  private static final String errorSuffix = decode(prepare(""));
  private InstrumentationSession instrumentation;

  public void install(AgentContext ctx)
  {
    // Each install call replaces any earlier session, and initialize runs before any binding is
    // added.
    this.instrumentation = new InstrumentationSession(logger, ctx);
    this.instrumentation.initialize();

    ClassMatchRule rule = new ClassMatchRule(className, new StringMatch(StringMatchType.EQUALS, methodName));
    InterceptorBinding injectInterceptorBinding = new InterceptorBinding(rule, GlassfishLifecycleInterceptor.class);
    this.instrumentation.addInterceptorBinding(injectInterceptorBinding);
    try {
      this.instrumentation.applyBindings();
    } catch (InstrumentationException e) {
      e.log(logger, getClass().getSimpleName() + errorSuffix);
    }
  }

    // Prepares an obfuscated string constant for decoding.
    private static char[] prepare(String value)
    {
        char[] arrayOfChar = value.toCharArray();
        // Only single-character values get this extra XOR with 0x40 before decode applies its
        // per-index mask.
        if (arrayOfChar.length == 1) {
            arrayOfChar[0] ^= 0x40;
        }
        return arrayOfChar;
    }

    private static String decode(char[] a1)

    {
        int mask;
        // Each character is XORed in place with the mask picked by i % 5; for example index 0 uses
        // 39 and index 8 uses 70. The caller's array is changed and then interned as a String.
        for (int i = 0; i < a1.length; i++) {
            char c = a1[i];
            switch (i % 5)
            {
                case 0:
                    mask = 39;
                    break;
                case 1:
                    mask = 25;
                    break;
                case 2:
                    mask = 4;
                    break;
                case 3:
                    mask = 70;
                    break;
                default:
                    mask = 64;
                    break;
            }
            a1[i] = ((char)(c ^ mask));
        }
        return new String(a1).intern();
    }


    static {
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new GlassfishLifecycleInterceptor());
    }


}
