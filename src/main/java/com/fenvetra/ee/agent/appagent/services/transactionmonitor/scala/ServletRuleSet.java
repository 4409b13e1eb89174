/*
 * Builds one interceptor rule from a variant number. Every variant gets the same combined class
 * selector: a class-name hook plus the class match from ServletMatchers. The constructor argument
 * then chooses the argument selector, method selector and interceptor. Variant 0 uses
 * argument-type, name-match and return-type pieces, variant 1 uses argument-value, string-match
 * and a second return type, and any other value uses the all-instances and default classes. The
 * five strings come from the static block.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AllInstancesSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ArgumentSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ArgumentTypeSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ArgumentValueSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BaseInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameHook;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CombinedClassSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.DefaultInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.DefaultMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.NameMatchMethodSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.StringMatchRule;
import com.fenvetra.ee.agent.util.AgentFlags;

/**
 * Interceptor rule whose selectors depend on the given variant.
 */
@Deprecated
class ServletRuleSet extends InterceptorRule
{
	private static final String[] strings;

	ServletRuleSet( int i )
	{
		// The shared counter is read before the selectors are built and written back once, plus
		// one, at the end, and only when AgentFlags.mode is non-zero; for example a value read as
		// 4 is stored as 5.
		int flowCount = AgentFlags.counter;
		ClassNameHook hook = new ClassNameHook(strings[4]);
		ClassNameSelector selector = new ClassNameSelector( hook );
		ClassMatchSelector classSelector = new ClassMatchSelector( ServletMatchers.classMatch );
		// Both selectors are wrapped in one combined selector, so a class must pass the name hook
		// and the ServletMatchers class match together.
		addClassSelector( new CombinedClassSelector( selector, classSelector ) );

		ArgumentSelector argumentSelector = null;
		MethodSelector methodSelector = null;
		BaseInterceptor baseInterceptor = null;
		// Only the values 0 and 1 have their own branch; every other value, negatives included,
		// takes the default.
		switch ( i )
		{
			case 0: // '\0'
				// Variant 0 uses strings[0] as the argument type and strings[2] as the required
				// return type.
				argumentSelector = new ArgumentTypeSelector(strings[0]);
				methodSelector = new NameMatchMethodSelector( ServletMatchers.methodNameMatch );
				baseInterceptor = new ReturnTypeMatcher(strings[2]);
				break;

			case 1: // '\001'
				// Variant 1 uses strings[1] as the argument value and strings[3] as the required
				// return type.
				argumentSelector = new ArgumentValueSelector(strings[1]);
				methodSelector = new StringMatchRule( ServletMatchers.methodMatch );
				baseInterceptor = new ReturnTypeMatcher(strings[3]);
				break;

			default:
				argumentSelector = new AllInstancesSelector();
				methodSelector = new DefaultMatcher();
				baseInterceptor = new DefaultInterceptor();
				break;
		}
		// Registration comes after the switch, so every variant adds exactly one argument
		// selector, one method selector and one interceptor.
		addArgumentSelector( argumentSelector );
		addMethodSelector( methodSelector );
		addInterceptor( baseInterceptor );
		// Updates the shared flow counter when the mode flag is set.
		if(AgentFlags.mode != 0)
        {
            flowCount++;
            AgentFlags.counter = flowCount;
        }
	}

    static
    {
        // i is the next free slot; five blocks fill entries 0 to 4 in order, and entry 4 is the
        // class-name hook used by every variant.
        int i = 0;
        String decoded[] = new String[5];
        char chars1[];
        int len1 = (chars1 = "".toCharArray()).length;
        // Mask cycle 91, 98, 82, 113, 22 by k % 5; for example k = 3 uses mask 113 and k = 8 also
        // uses it, since 8 % 5 = 3.
        for (int k = 0; len1 > k; k++)
        {
            int mask;
            switch (k % 5)
            {
            case 0: // '\0'
                mask = 91;
                break;

            case 1: // '\001'
                mask = 98;
                break;

            case 2: // '\002'
                mask = 82;
                break;

            case 3: // '\003'
                mask = 113;
                break;

            default:
                mask = 22;
                break;
            }
            int pos = k;
            char c = chars1[pos];
            chars1[pos] = (char)(c ^ mask);
        }

        decoded[i++] = (new String(chars1)).intern();
        char chars2[];
        // Same decoding as the first block, producing entry 1, the argument value for variant 1.
        int len2 = (chars2 = "".toCharArray()).length;
        for (int k = 0; len2 > k; k++)
        {
            int mask;
            switch (k % 5)
            {
            case 0: // '\0'
                mask = 91;
                break;

            case 1: // '\001'
                mask = 98;
                break;

            case 2: // '\002'
                mask = 82;
                break;

            case 3: // '\003'
                mask = 113;
                break;

            default:
                mask = 22;
                break;
            }
            int pos = k;
            char c = chars2[pos];
            chars2[pos] = (char)(c ^ mask);
        }

        decoded[i++] = (new String(chars2)).intern();
        char chars3[];
        // Same decoding, producing entry 2, the return type for variant 0.
        int len3 = (chars3 = "".toCharArray()).length;
        for (int k = 0; len3 > k; k++)
        {
            int mask;
            switch (k % 5)
            {
            case 0: // '\0'
                mask = 91;
                break;

            case 1: // '\001'
                mask = 98;
                break;

            case 2: // '\002'
                mask = 82;
                break;

            case 3: // '\003'
                mask = 113;
                break;

            default:
                mask = 22;
                break;
            }
            int pos = k;
            char c = chars3[pos];
            chars3[pos] = (char)(c ^ mask);
        }

        decoded[i++] = (new String(chars3)).intern();
        char chars4[];
        // Same decoding, producing entry 3, the return type for variant 1.
        int len4 = (chars4 = "".toCharArray()).length;
        for (int k = 0; len4 > k; k++)
        {
            int mask;
            switch (k % 5)
            {
            case 0: // '\0'
                mask = 91;
                break;

            case 1: // '\001'
                mask = 98;
                break;

            case 2: // '\002'
                mask = 82;
                break;

            case 3: // '\003'
                mask = 113;
                break;

            default:
                mask = 22;
                break;
            }
            int pos = k;
            char c = chars4[pos];
            chars4[pos] = (char)(c ^ mask);
        }

        decoded[i++] =(new String(chars4)).intern();
        char chars5[];
        // Same decoding, producing entry 4, the class-name hook.
        int len5 = (chars5 = "".toCharArray()).length;
        for (int k = 0; len5 > k; k++)
        {
            int mask;
            switch (k % 5)
            {
            case 0: // '\0'
                mask = 91;
                break;

            case 1: // '\001'
                mask = 98;
                break;

            case 2: // '\002'
                mask = 82;
                break;

            case 3: // '\003'
                mask = 113;
                break;

            default:
                mask = 22;
                break;
            }
            int pos = k;
            char c = chars5[pos];
            chars5[pos] = (char)(c ^ mask);
        }

        decoded[i++] = (new String(chars5)).intern();
        // Assigned only after all five entries are decoded, and before any constructor can run.
        strings = decoded;
    }
}
