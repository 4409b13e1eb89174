/*
 * Wires HTTP header interception into the agent. loadHeaderFilters may widen the header name list
 * from configuration properties. instrument then opens an InstrumentationSession, binds a
 * HeaderInterceptor instance for static callbacks, adds two interceptor bindings between begin and
 * commit, and finally registers class loader hooks directly with the context's class match
 * registry. Both registration paths read the headerNames field, so loadHeaderFilters has to run
 * before instrument for configured names to take effect. All rules and hooks share the static
 * sharedState selector, and every constant string is built at class initialisation through
 * xorChars and xorString.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.classloader.ClassLoaderUtil;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AllInstancesSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameHook;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassLoaderHook;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.DefaultMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.HeaderFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BaseInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRuleFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.RuleSet;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Hooks the HTTP header interceptor into the agent: binds the interceptor instance, registers the
 * interceptor rules and, where the target classes are available, the class loader hooks.
 * </p>
 */
public class HttpRequestInstrumentation
{
    /**
     * Target class and method names for the two class loader hooks, each computed once when the
     * class is initialised.
     */
    private static final String CLASS_NAME_A = xorString(xorChars(""));
    private static final String CLASS_NAME_B = xorString(xorChars(""));
    private static final String METHOD_NAME_B = xorString(xorChars(""));
    private static final String METHOD_NAME_A = xorString(xorChars(""));

    /**
     * Indexed table read elsewhere by position: rule signatures, the configuration key prefix, the
     * log message suffix and hook names.
     */
    private static final String[] STRINGS =
        {
            xorString(xorChars("")), //0
            xorString(xorChars("")), //1
            xorString(xorChars("")), //2
            xorString(xorChars("")), //3
            xorString(xorChars("")), //4
            xorString(xorChars("")), //5
            xorString(xorChars("")), //6
            xorString(xorChars("")), //7
            xorString(xorChars("")), //8
            xorString(xorChars("")), //9
            xorString(xorChars("")), //10
            xorString(xorChars("")), //11
            xorString(xorChars("")), //12
        };

    /**
     * The logger is handed to the InstrumentationSession, which uses it when reporting.
     */
    private static final Logger LOG = Logger.getLogger(xorString(xorChars("")));

    /**
     * Each rule wraps a MethodSignature built from three table entries; the second and fourth
     * declare a single parameter of type STRINGS[5], while the first and third declare none.
     */
    private static final BaseInterceptor HEADER_RULE_A = InstrumentationRuleFactory.createRule(new MethodSignature(
        STRINGS[12], STRINGS[6], new String[0]));

    private static final BaseInterceptor HEADER_RULE_B = InstrumentationRuleFactory.createRule(new MethodSignature(
                    STRINGS[10], STRINGS[5], new String[] { STRINGS[5] }));

    private static final BaseInterceptor HEADER_RULE_C = InstrumentationRuleFactory.createRule(new MethodSignature(
            STRINGS[11], STRINGS[7], new String[0]));

           private static final BaseInterceptor HEADER_RULE_D = InstrumentationRuleFactory.createRule(new MethodSignature(
                           STRINGS[8],
                                   STRINGS[9],
                                   new String[] { STRINGS[5] }));

    /**
     * One selector instance is reused by both class loader hooks.
     */
    private static final MethodSelector NO_OP_HANDLER = new DefaultMatcher();

    /**
     * Default header names, used unchanged unless loadHeaderFilters finds a matching configuration
     * key.
     */
    private static final String[] DEFAULT_HEADER_NAMES = {
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars(""))
        };

    /**
     * Per-instance list that loadHeaderFilters may replace; read when building every HeaderFilter.
     */
    private String[] headerNames = DEFAULT_HEADER_NAMES;

    /**
     * All four rules go into one RuleSet shared by both interceptor bindings.
     */
    private static final BaseInterceptor[] ALL_RULES = {HEADER_RULE_A, HEADER_RULE_B, HEADER_RULE_C, HEADER_RULE_D};
    /**
     * Static, so the InterceptorRule and both ClassLoaderHooks of every instance share the same
     * selector.
     */
    private static final AllInstancesSelector sharedState = new AllInstancesSelector();
    /**
     * Assigned in instrument; registerHookClasses dereferences it, so it may only run after
     * instrument has created the session.
     */
    private InstrumentationSession engine;

    /**
     * Adds the configured header names (whose keys carry the expected prefix) to the default header names.
     */
    public void loadHeaderFilters(AgentConfigData data, IConfigManager configuration)
    {
        // With no properties map the header list keeps its current value.
        final Map cfgMap = data.getProperties();
        if (cfgMap != null)
        {
            // Created lazily so that headerNames stays the default array when no key carries the
            // prefix.
            Set traceHeaders = null;
            Iterator mapItr = cfgMap.entrySet().iterator();
            while (mapItr.hasNext())
            {

                Map.Entry mapEntry = (Map.Entry) mapItr.next();
                // Keys and values must be Strings or the casts throw ClassCastException; a null
                // key fails at startsWith.
                String entryKey = (String) mapEntry.getKey();
                String entryVal = (String) mapEntry.getValue();

                // Only the key is tested against the prefix; the entry's value is the header name
                // that gets added.
                if (entryKey.startsWith(STRINGS[3]))
                {
                    if (traceHeaders == null)
                    {
                        // Seeding with the defaults makes configuration add to the defaults rather
                        // than replace them; a configured name equal to a default is dropped as a
                        // duplicate, leaving the size unchanged.
                        traceHeaders = new HashSet();
                        for (int i = 0; i < DEFAULT_HEADER_NAMES.length; i++)
                        {
                            traceHeaders.add(DEFAULT_HEADER_NAMES[i]);
                        }
                    }

                    traceHeaders.add(entryVal);
                }
            }
            if (traceHeaders != null)
            {
                // The set does not keep insertion order, so the resulting array's order is
                // unspecified.
                String[] ret = new String[traceHeaders.size()];
                headerNames = (String[])traceHeaders.toArray(ret);
            }

        }
    }

    /**
     * Order matters: the session must exist before bindings are added, and the interceptor
     * instance is bound before any hook can fire.
     */
    public void instrument(AgentContext agentContext)
    {
        //Interceptor creation
        this.engine = new InstrumentationSession(LOG, agentContext);

        //Bind the instance for the static callback
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new HeaderInterceptor());

        // commit sits in finally so the session is committed even when registration throws; any
        // InstrumentationException from begin, registration or commit is logged and not rethrown.
        try
        {
            engine.begin();
            try
            {
                registerHookClasses();
            }
            finally
            {
                engine.commit();
            }
        }
        catch (InstrumentationException e)
        {
            // The log message is the simple class name followed by STRINGS[2].
            e.log(LOG, getClass().getSimpleName() + STRINGS[2]);
        }

        // Runs whether or not the session step succeeded.
        registerRequestHooks(agentContext);
    }

    /**
     * This method registers instances of the HeaderInterceptor for certain "rules" and class & methods.
     */
    private void registerHookClasses()
    {
        //Rule Set
        RuleSet ruleSet = new RuleSet(ALL_RULES);

        // Add class and method match rules
        InterceptorRule rule = new InterceptorRule(new HeaderFilter(headerNames), new DefaultMatcher(), sharedState, ruleSet);
        // The first binding matches through a HeaderFilter over the current headerNames, using the
        // shared selector and rule set.
        InterceptorBinding binding = new InterceptorBinding(rule, HeaderInterceptor.class);
        engine.add(binding);

        // Add class name rule
        ClassMatchRule3 rule2 = new ClassMatchRule3(STRINGS[4], ruleSet);
        // The second binding selects by the class name STRINGS[4] and reuses the same rule set and
        // interceptor class.
        binding = new InterceptorBinding(rule2, HeaderInterceptor.class);
        engine.add(binding);

    }

    /**
     * Registers hooks outside the session, but only when the target classes can be reached from
     * where the agent context was loaded.
     */
    private void registerRequestHooks(AgentContext io)
    {
        boolean shouldCallHook = false;

        // A null loader means the bootstrap loader, where the target classes are assumed reachable
        // without probing.
        if (io.getClass().getClassLoader() == null)
        {
            //Loaded by the boot class loader
            shouldCallHook = true;
        }
        else
        {
            //Make sure the target classes can be found
            if (ClassLoaderUtil.isAvailable(CLASS_NAME_A)
                    && ClassLoaderUtil.isAvailable(CLASS_NAME_B))
            {
                // Both classes must be available; if either is missing, none of the three
                // registrations happen.
                shouldCallHook = true;
            }
        }

        // Three registrations follow: a header hook on CLASS_NAME_A, a class-name hook on
        // CLASS_NAME_B, and an equality match on STRINGS[0].
        if (shouldCallHook)
        {
            // Builds a new HeaderFilter from headerNames at registration time, so later changes to
            // the field do not reach this hook.
            ClassLoaderHook hook = new ClassLoaderHook(new HeaderFilter(headerNames), NO_OP_HANDLER, sharedState,
                    new String[] {CLASS_NAME_A}, new String[] {METHOD_NAME_A});
            (io).getClassMatchRegistry().register(hook);

            // The variable is reused; the first hook was already registered, so overwriting it
            // loses nothing.
            hook = new ClassLoaderHook(new ClassNameHook(STRINGS[1]), NO_OP_HANDLER, sharedState,
                    new String[] {CLASS_NAME_B}, new String[] {METHOD_NAME_B});
            (io).getClassMatchRegistry().register(hook);

                (io).getClassMatchRegistry().register(new ClassMatchRule2(new StringMatch(StringMatchType.EQUALS, STRINGS[0])));
        }

    }

    /**
     * Only a one-character input is changed, XORed with 39; inputs of any other length come back
     * as their plain character arrays.
     */
    private static char[] xorChars(String string)
    {
        char[] reutrn = string.toCharArray();

        if (reutrn.length == 1)
        {
            reutrn[0] = (char)(reutrn[0] ^ 39);
        }

        return reutrn;
    }

    private static String xorString(char[] array)
    {
        // The array is modified in place; the caller's array is not copied.
        int length = array.length;
        for (int i = 0; i < length; i++)
        {
            // The key cycles by index modulo 5; for example index 7 gives 7 % 5 = 2 and key 85,
            // while index 4 matches no case and keeps the default 39.
            char key = 39;

            switch (i % 5)
            {
                case 0 : key = (char)121; break;
                case 1 : key = (char)25; break;
                case 2 : key = (char)85; break;
                case 3 : key = (char)20; break;
            }

            array[i] = (char)(array[i] ^ key);
        }

        // Interning returns the pooled instance, so equal results share one String object.
        return new String(array).intern();
    }

}
