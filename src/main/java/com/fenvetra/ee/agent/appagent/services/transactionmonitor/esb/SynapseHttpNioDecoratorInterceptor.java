/*
 * Tags the first argument of an intercepted call with a node identifier reached from the
 * intercepted instance. At method begin it follows a reflective chain: a declared field of the
 * instance, then a one-argument method on that object called with nameArgs, then a declared field
 * of the result, then a field of that object holding the identifier. The identifier is passed with
 * the key strings[7] to a two-argument method on parms[0]. A null instance, an empty argument
 * array, a null first field or a null method result stops the chain with a warning, reflection
 * failures are logged unless suppressed, and the end callback is empty.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ReflectiveObjectAccessor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SynapseHttpNioDecoratorInterceptor extends AbstractInterceptor
{
    private static final String description;

    private static final String name;

    private static final int interceptorId = FastInterceptorClassRegistry.Id.SynapseHttpNioDecorator.ordinal();

    private static final Logger log;

    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] parms, int currentFrameId)
    {

        String nodeUID = null;
        Object targetConduitObject;
        if (invokedObject == null)
        {
            log.warn(SynapseHttpNioDecoratorInterceptor.strings[1]);
            return null;
        }
        // parms needs at least one element, because parms[0] receives the identifier.
        if ((parms == null) || (parms.length == 0))
        {
            log.warn(SynapseHttpNioDecoratorInterceptor.strings[10]);
            return null;
        }

        try
        {
            targetConduitObject = ReflectionUtil.getDeclaredFieldValue(invokedObject, SynapseHttpNioDecoratorInterceptor.strings[8]);

            if (targetConduitObject == null)
            {
                log.warn(SynapseHttpNioDecoratorInterceptor.strings[5]);
                return null;
            }

            // nameArgs is a one-element array holding strings[0].
            Object currentNode = ReflectionUtil.invokeMethod(targetConduitObject, SynapseHttpNioDecoratorInterceptor.strings[9], ReflectionFlags.ONE_PARAM, nameArgs);

            if (currentNode == null)
            {
                log.warn(SynapseHttpNioDecoratorInterceptor.strings[4]);
                return null;
            }

            Object iagent = ReflectionUtil.getDeclaredFieldValue(currentNode, SynapseHttpNioDecoratorInterceptor.strings[3]);
            nodeUID = (String) ReflectiveObjectAccessor.getReflectedField(iagent, SynapseHttpNioDecoratorInterceptor.strings[7]);
            // strings[7] serves both as the field name read on the previous line and as the key
            // stored on parms[0], so editing that entry changes both.
            ReflectionUtil.invokeMethod(parms[0], SynapseHttpNioDecoratorInterceptor.strings[2], ReflectionFlags.TWO_PARAMS, new Object[] { SynapseHttpNioDecoratorInterceptor.strings[7], nodeUID });

        }
        catch (ReflectionException2 re)
        {
            if (!re.isSuppressed()) log.warn(SynapseHttpNioDecoratorInterceptor.strings[6], re);
        }

        // Every path returns null; no state is carried to the end callback.
        return null;
    }

    /**
     * Left empty, because all the work happens at method begin.
     */
    public void onMethodEndTracked(Object invokedObject, Object returnValue, String className, String methodName, Object[] parms, Throwable t, Object returnFromBegin,
                                   int currentFrameId)
    {
    }

    public int getInterceptorId()
    {
        return interceptorId;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    // Decoding of the encoded string constants
    private static char[] decodeChars(String input)
    {
        char[] result = input.toCharArray();
        
        // A one-character input is XORed with the apostrophe here, and decodeString then applies
        // its index-0 key, 0x19, as well.
        if ( result.length == 1 )
            result [0] ^= '\'';
        
        return result;
    }

    private static String decodeString(char[] input)
    {
        for ( int i = 0, len = input.length; i < len; i++)
        {
            char cipher;

            // Keys repeat every five characters; for example, index 12 takes 12 % 5 = 2 and the
            // tab character.
            switch ( i % 5 )
            {
            
                case 0:
                    cipher = '\u0019';
                    break;
                
                case 1:
                    cipher = '\u0011';
                    break;
                
                case 2:
                    cipher = '\t';
                    break;
                
                case 3:
                    cipher = '@';
                    break;
                
                default:
                    cipher = '\'';
                    break;
                
            }
            
            input [i] = ( char ) ( input [i] ^ cipher );
        }
    
        return new String ( input ).intern ();
    }

    // Encoded string constants
    private static final String[] strings;

    static
    {
        // Eleven slots cover indices 0 to 10; strings[10] is the highest index read in
        // onMethodBeginTracked.
        String[] s = new String[11];

        description = decodeString ( decodeChars ( "" ) );
        name = decodeString ( decodeChars ( "" ) );
        s[ 0] = decodeString ( decodeChars ( "" ) );
        s[ 1] = decodeString ( decodeChars ( "" ) );
        s[ 2] = decodeString ( decodeChars ( "" ) );
        s[ 3] = decodeString ( decodeChars ( "" ) );
        s[ 4] = decodeString ( decodeChars ( "" ) );
        s[ 5] = decodeString ( decodeChars ( "" ) );
        s[ 6] = decodeString ( decodeChars ( "" ) );
        s[ 7] = decodeString ( decodeChars ( "" ) );
        s[ 8] = decodeString ( decodeChars ( "" ) );
        s[ 9] = decodeString ( decodeChars ( "" ) );
        s[10] = decodeString ( decodeChars ( "" ) );

        strings = s;
        log = Logger.getLogger ( decodeString ( decodeChars ( "" ) ) );
    }

    /**
     * Instance field initializers run after the static block has filled strings, so strings[0] is
     * available here even though this field is declared after the block.
     */
    private final Object[] nameArgs = new Object[] { SynapseHttpNioDecoratorInterceptor.strings[0] };
}
