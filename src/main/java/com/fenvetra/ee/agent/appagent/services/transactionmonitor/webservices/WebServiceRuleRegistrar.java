/*
 * Builds and commits instrumentation rules for web-service and HTTP client interception. The
 * constructor binds three interceptor classes by name in the boot registry and creates a second
 * InstrumentationSession, delegate. registerRules uses that delegate instead of this object: it
 * begins it, adds the HTTP rules, then the servlet rules, and commits. An InstrumentationException
 * from any step is logged and commit is skipped. Rule names, signature entries and log messages
 * are static fields decoded in the static block, and defaultMatch is built there from two of them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

public class WebServiceRuleRegistrar extends InstrumentationSession
{
    private static final Logger logger;
    public static final String servletRuleName;
    public static final MethodSignature defaultMatch;
    public static final String ruleKeyA;
    public static final String ruleKeyB;
    public static final String ruleNameB;
    public static final String ruleNameC;
    public static final String ruleKeyC;
    public static final String ruleKeyD;
    public static final String ruleKeyE;
    public static final String ruleNameD;
    public static final String ruleGroupName;
    public static final String matchRuleName;
    public static final String matchValue;
    /**
     * A session separate from the one this class extends; registerRules sends every binding to it,
     * not to this object.
     */
    protected final InstrumentationSession delegate;
    private static final String[] encodedStrings;

    public WebServiceRuleRegistrar(Logger logger, AgentContext ctx)
    {
        super(logger, ctx);
        boolean _bool;
        // Read once and used only to decide whether the shared counter is incremented at the end
        // of the constructor.
        _bool = AgentFlags.flagEnabled != 0;
 
        InterceptorClassRegistryBoot.bindClass(HttpInterceptorWebService.class.getName(),
                                           HttpInterceptorWebService.class);

        InterceptorClassRegistryBoot.bindClass(WebMethodsServerCorrelationInterceptor.class.getName(),
                                           WebMethodsServerCorrelationInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(WebMethodsHttpClientInterceptor.class.getName(),
                WebMethodsHttpClientInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(WebMethodsServerCorrelationInterceptor.class.getName(),
                                           WebMethodsServerCorrelationInterceptor.class);
        // Created with the same logger and context that were passed to the superclass.
        this.delegate = new InstrumentationSession(logger, ctx);
        // Shared counter bumped when the flag is set
        if (_bool)
        {
             AgentFlags.counter++;
        }
    }

    public void registerRules()
    {
        try
        {
            // HTTP rules are added before servlet rules, and commit runs only if every addBinding
            // call returns normally.
            this.delegate.begin();

            registerHttpRules(this.delegate);
            registerServletRules(this.delegate);

            this.delegate.commit();
        }
        catch (InstrumentationException e)
        {
            e.log(logger, getClass().getSimpleName() + encodedStrings[3]);
        }
    }

    private void registerServletRules(InstrumentationSession ctx)
    {
        // The first servlet rule uses defaultMatch, the signature built in the static block from
        // encodedStrings[4] and ruleKeyC.
        ClassMatchRule cmr = new ClassMatchRule(servletRuleName, defaultMatch);
        ctx.addBinding(new InterceptorBinding(cmr, WebMethodsServerCorrelationInterceptor.class));

        logger.info(encodedStrings[0]);

        // Binds the same correlation interceptor a second time, to ruleNameC, with a ruleNameD
        // signature whose array holds ruleKeyC, ruleKeyD and ruleKeyE.
        ClassMatchRule cmr2 = new ClassMatchRule(ruleNameC, new MethodSignature(ruleNameD, new String[] { ruleKeyC, ruleKeyD, ruleKeyE }));
        ctx.addBinding(new InterceptorBinding(cmr2, WebMethodsServerCorrelationInterceptor.class));
    }

    private void registerHttpRules(InstrumentationSession ctx)
    {
         // The three ruleNameB signatures differ only in their middle entry (encodedStrings[2],
         // encodedStrings[1] or ruleKeyA); ruleKeyA fills the first and last slots of each.
         MethodSignature httpSignature01 = new MethodSignature(ruleNameB, new String[] { ruleKeyA, encodedStrings[2], ruleKeyA });
         MethodSignature httpSignature02 = new MethodSignature(ruleNameB, new String[] { ruleKeyA, encodedStrings[1], ruleKeyA });
         MethodSignature httpSignature03 = new MethodSignature(ruleNameB, new String[] { ruleKeyA, ruleKeyA, ruleKeyA });

         List<MethodSignature> eePropList = new ArrayList<>(3);
         eePropList.add(httpSignature01);
         eePropList.add(httpSignature02);
         eePropList.add(httpSignature03);

         // The list constructor puts all three signatures into one rule under ruleGroupName, bound
         // to WebMethodsHttpClientInterceptor.
         ClassMatchRule cmr = new ClassMatchRule(ruleGroupName, eePropList);
         ctx.addBinding(new InterceptorBinding(cmr, WebMethodsHttpClientInterceptor.class));

         // An exact EQUALS match on matchValue under matchRuleName, bound to
         // HttpInterceptorWebService.
         ClassMatchRule cmr2 = new ClassMatchRule(matchRuleName, new StringMatch(StringMatchType.EQUALS, matchValue));
         ctx.addBinding(new InterceptorBinding(cmr2, HttpInterceptorWebService.class));
         
         // Another rule under ruleGroupName, with a ruleKeyB signature of two ruleKeyA entries,
         // bound to the same HTTP client interceptor as the list rule.
         ClassMatchRule cmr3 = new ClassMatchRule(ruleGroupName, new MethodSignature(ruleKeyB, new String[] { ruleKeyA, ruleKeyA }));
         ctx.addBinding(new InterceptorBinding(cmr3, WebMethodsHttpClientInterceptor.class));
    }
    
    // First step of the XOR string decoding
    private static char[] decodeChars(String s)
    {
        char[] toReturn = s.toCharArray();
        // Only a single-char input gets this extra XOR before decodeString.
        if (toReturn.length == 1)
        {
            toReturn[0] = ((char) (toReturn[0] ^ 'j'));
        }
        return toReturn;
    }

    // Second step of the XOR string decoding
    private static String decodeString(char[] chars)
    {
        int l = chars.length;
        // Five-key XOR cycle by index mod 5; chars is changed in place and the interned String is
        // returned.
        for (int c = 0; c < l; c++)
        {
            switch (c % 5)
            {
                case 0:
                    chars[c] = ((char) (chars[c] ^ ']'));
                    break;
                case 1:
                    chars[c] = ((char) (chars[c] ^ '_'));
                    break;
                case 2:
                    chars[c] = ((char) (chars[c] ^ '\t'));
                    break;
                case 3:
                    chars[c] = ((char) (chars[c] ^ 'A'));
                    break;
                default:
                    chars[c] = ((char) (chars[c] ^ 'j'));
            }
        }
        return new String(chars).intern();
    }

    static
    {
        // Five slots: [0] is the servlet-rule info message, [1] and [2] are middle signature
        // entries, [3] is the failure-log suffix and [4] is the name used for defaultMatch.
        String[] strings = new String[5];
        ruleKeyE = decodeString(decodeChars(""));
        ruleKeyA = decodeString(decodeChars(""));
        matchRuleName = decodeString(decodeChars(""));
        matchValue = decodeString(decodeChars(""));
        ruleNameB = decodeString(decodeChars(""));
        ruleNameC = decodeString(decodeChars(""));
        ruleKeyB = decodeString(decodeChars(""));
        ruleKeyD = decodeString(decodeChars(""));
        ruleGroupName = decodeString(decodeChars(""));
        ruleNameD = decodeString(decodeChars(""));
        servletRuleName = decodeString(decodeChars(""));
        ruleKeyC = decodeString(decodeChars(""));
        strings[0] = decodeString(decodeChars(""));
        strings[1] = decodeString(decodeChars(""));
        strings[2] = decodeString(decodeChars(""));
        strings[3] = decodeString(decodeChars(""));
        strings[4] = decodeString(decodeChars(""));
        encodedStrings = strings;
        logger = Logger.getLogger(decodeString(decodeChars("")));
        // Built last because it reads encodedStrings[4] and ruleKeyC, both of which are assigned
        // above.
        defaultMatch = new MethodSignature(encodedStrings[4], new String[] { ruleKeyC });
    }
}
