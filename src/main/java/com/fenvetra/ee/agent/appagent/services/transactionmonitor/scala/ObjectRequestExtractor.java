/*
 * Turns a request object into a RequestDetails made from two strings, each returned by a method
 * invoked reflectively on the object. extract first checks that the object is an instance of a
 * class named by a decoded string. If it is not, it logs the object's class at debug level and
 * returns null. The class name, the message prefix and the two method names sit in a four-entry
 * array filled once by the static block.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestDetails;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

/**
 * Extracts {@link RequestDetails} from a request object using reflection.
 */
final class ObjectRequestExtractor implements Extractor<Object,RequestDetails>
{
	private static final String[] strings;

	public RequestDetails extract( Object req )
	{
		try
        {
            // If the class named by strings[2] cannot be found, the catch below prints the stack
            // trace to standard error and extraction goes on without the instance check.
            if (!ReflectionUtil.isLoadedInstanceOf(strings[2], req)) {
                // Checking isDebugEnabled first means the message is only concatenated when debug
                // output is on.
                if (RequestInfoExtractor.getLogger().isDebugEnabled()) {
                    RequestInfoExtractor.getLogger().debug(strings[1] + req.getClass());
                }
                return null;
            }

		}
        catch (ClassNotFoundException e)
        {
			e.printStackTrace();
		}
		// Both results are cast to String, so a method returning another type throws
		// ClassCastException out of extract.
		String contextPath =  (String) ReflectionUtil.invokeMethod(RequestInfoExtractor.getLogger(), req, strings[0]);
		String servletPath = (String) ReflectionUtil.invokeMethod(RequestInfoExtractor.getLogger(), req, strings[3]);	
		// The value from the strings[0] method is the first constructor argument and the value
		// from the strings[3] method is the second.
		return new RequestDetails(contextPath, servletPath);
	}

    static
    {
        // i is the next free slot in decoded; each of the four blocks fills one slot and advances
        // it, so entries 0 to 3 follow block order.
        int i = 0;
        String decoded[] = new String[4];
        char chars1[];
        int len1 = (chars1 = "".toCharArray()).length;
        // Mask cycle 70, 30, 75, 35, 42 by k % 5; for example k = 9 gives 9 % 5 = 4, the default
        // branch, mask 42.
        for (int k = 0; len1 > k; k++)
        {
            int mask;
            switch (k % 5)
            {
            case 0: // '\0'
                mask = 70;
                break;

            case 1: // '\001'
                mask = 30;
                break;

            case 2: // '\002'
                mask = 75;
                break;

            case 3: // '\003'
                mask = 35;
                break;

            default:
                mask = 42;
                break;
            }
            int pos = k;
            char c = chars1[pos];
            chars1[pos] = (char)(c ^ mask);
        }

        decoded[i++] = (new String(chars1)).intern();
        char chars2[];
        int len2 = (chars2 = "".toCharArray()).length;
        // Same decoding as the first block, producing entry 1.
        for (int k = 0; len2 > k; k++)
        {
            int mask;
            switch (k % 5)
            {
            case 0: // '\0'
                mask = 70;
                break;

            case 1: // '\001'
                mask = 30;
                break;

            case 2: // '\002'
                mask = 75;
                break;

            case 3: // '\003'
                mask = 35;
                break;

            default:
                mask = 42;
                break;
            }
            int pos = k;
            char c = chars2[pos];
            chars2[pos] = (char)(c ^ mask);
        }

        decoded[i++] = (new String(chars2)).intern();
        char chars3[];
        int len3 = (chars3 = "".toCharArray()).length;
        // Same decoding, producing entry 2, the class name used by the instance check in extract.
        for (int k = 0; len3 > k; k++)
        {
            int mask;
            switch (k % 5)
            {
            case 0: // '\0'
                mask = 70;
                break;

            case 1: // '\001'
                mask = 30;
                break;

            case 2: // '\002'
                mask = 75;
                break;

            case 3: // '\003'
                mask = 35;
                break;

            default:
                mask = 42;
                break;
            }
            int pos = k;
            char c = chars3[pos];
            chars3[pos] = (char)(c ^ mask);
        }

        decoded[i++] =(new String(chars3)).intern();
        char chars4[];
        int len4 = (chars4 = "".toCharArray()).length;
        // Same decoding, producing entry 3, the second method name.
        for (int k = 0; len4 > k; k++)
        {
            int mask;
            switch (k % 5)
            {
            case 0: // '\0'
                mask = 70;
                break;

            case 1: // '\001'
                mask = 30;
                break;

            case 2: // '\002'
                mask = 75;
                break;

            case 3: // '\003'
                mask = 35;
                break;

            default:
                mask = 42;
                break;
            }
            int pos = k;
            char c = chars4[pos];
            chars4[pos] = (char)(c ^ mask);
        }

        decoded[i++] = (new String(chars4)).intern();
        // Assigned once, after all four entries exist, so extract never sees a partly filled
        // array.
        strings = decoded;
    }

}
