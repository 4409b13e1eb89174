/*
 * Entry-point handler definition that identifies itself by a fixed id from
 * FastInterceptorClassRegistry and hands out one shared XFireInterceptorDelegate as its call
 * factory. Name, description, id and delegate are all fixed in the static initialiser, so every
 * instance returns the same values.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

public class XFireInterceptorDefinition extends WebServiceEntryPointHandler
{
    private static final String name;

    private static final String description;

    private static final int interceptorId;

    /**
     * Created once at class load and returned by createCallFactory on every call, so all instances
     * share this delegate.
     */
    private static XFireInterceptorDelegate callFactory;

    
    static {
        final char[] nameChars = "".toCharArray();
        name = xorDecode(nameChars);

        final char[] descChars = "".toCharArray();
        description = xorDecode(descChars);

        // The id is the enum constant's ordinal, so it depends on that constant's position in Id;
        // reordering the enum changes the value returned here.
        interceptorId = FastInterceptorClassRegistry.Id.XFireServiceInterceptor.ordinal();
        callFactory = new XFireInterceptorDelegate();
    }
    
    public int getInterceptorId()
    {
        return interceptorId;
    }

    @Override
    protected InterceptorDelegate createCallFactory()
    {
        return callFactory;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    // Decodes an XOR-masked constant with a five-value repeating key.
    private static String xorDecode(char[] chars)
    {
        // The keys run 8, 82, 32, 54, 121 and then repeat, so index 5 uses 8 again.
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 8;
                    break;
                case 1:
                    key = 82;
                    break;
                case 2:
                    key = 32;
                    break;
                case 3:
                    key = 54;
                    break;
                default:
                    key = 121;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
