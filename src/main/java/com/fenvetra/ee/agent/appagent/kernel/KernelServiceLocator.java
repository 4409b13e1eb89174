/*
 * Chooses and creates the KernelDelegate once, during class initialization, and publishes it
 * through getInstance and through the inherited delegate field. When AgentKernel has no config,
 * the default class name is used. Otherwise the agent type's ordinal selects one of seven class
 * names. loadImplementation creates the chosen class by reflection; on failure it falls back to
 * the default class, and then to a directly built PojoAgentKernel.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.KernelDelegateHolder;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class KernelServiceLocator extends KernelDelegateHolder
{
    private static final String typeSevenImplName;
    private static final String typeFiveImplName;
    private static final String typeSixImplName;
    private static final String typeTwoImplName;
    private static final String defaultImplName;
    private static final Logger logger;
    private static final String typeOneImplName;
    private static final String typeFourImplName;
    private static final String typeThreeImplName;
    private static final String[] errorMessages;
    private static KernelDelegate instance;
    static {
        typeSevenImplName=decode(prepare(""));
        typeFiveImplName=decode(prepare(""));
        typeSixImplName=decode(prepare(""));
        typeTwoImplName = decode(prepare(""));
        defaultImplName = decode(prepare(""));
        typeOneImplName = decode(prepare(""));
        typeFourImplName=decode(prepare(""));
        typeThreeImplName=decode(prepare(""));
        errorMessages = new String[4];
        errorMessages[0] = decode(prepare(""));
        errorMessages[1] = decode(prepare(""));
        errorMessages[2] = decode(prepare(""));
        errorMessages[3] = decode(prepare(""));
        // The logger and error messages are assigned before any loadImplementation call below,
        // because that method uses both when a load fails.
        logger = Logger.getLogger(decode(prepare("")));

        // This reads AgentKernel.getInstance() while this class initializes, so that singleton
        // must be usable before anything touches KernelServiceLocator.
        if (AgentKernel.getInstance().getConfig() == null)
        {
            instance = loadImplementation(defaultImplName);
        }
        else {
            AgentType agentType = AgentKernel.getInstance().getAgentType();
            // Adding one to the ordinal maps the first constant to case 1. For example, ordinal 3
            // gives case 4 and typeFourImplName, while ordinal 7 or higher reaches the default
            // branch.
            switch (agentType.ordinal() + 1)
            {
                case 1:
                    instance = loadImplementation(typeOneImplName);
                    break;
                case 2:
                    instance = loadImplementation(typeTwoImplName);
                    break;
                case 3:
                    instance = loadImplementation(typeThreeImplName);
                    break;
                case 4:
                    instance = loadImplementation(typeFourImplName);
                    break;
                case 5:
                    instance = loadImplementation(typeFiveImplName);
                    break;
                case 6:
                    instance = loadImplementation(typeSixImplName);
                    break;
                case 7:
                    instance = loadImplementation(typeSevenImplName);
                    break;
                default:
                    instance = loadImplementation(defaultImplName);
                    break;
            }
        }
        // Assigns the field inherited from KernelDelegateHolder, so both access paths yield the
        // same object.
        delegate = instance;
    }

    // Loads the named implementation, falling back to the default one and finally to the POJO kernel.
    private static KernelDelegate loadImplementation(String implName)
    {
        KernelDelegate result = null;
        try
        {
            // Any exception from loading the class, creating it or the cast to KernelDelegate,
            // including ClassCastException, goes to the fallback below.
            result = (KernelDelegate)ReflectionUtil.newInstance(ReflectionUtil.loadClass(implName, true, KernelServiceLocator.class));
        } catch (Exception ex)
        {
            logger.error(errorMessages[2], ex);

            try
            {
                logger.error(errorMessages[3]);
                result = (KernelDelegate)ReflectionUtil.newInstance(ReflectionUtil.loadClass(defaultImplName, true, KernelServiceLocator.class));
            }
            catch (Exception e)
            {
                logger.error(errorMessages[1], e);
                logger.error(errorMessages[0]);
                // This last resort is built with new, so no reflection is involved.
                result = new PojoAgentKernel();
            }
        }
        return result;
    }

    /**
     * Returns the object chosen at class initialization; this class assigns it nowhere else.
     */
    public static KernelDelegate getInstance()
    {
        return instance;
    }

    // Prepares an obfuscated string constant for decoding.
    private static char[] prepare(String value)
    {
        char[] c1 = value.toCharArray();
        if (c1.length == 1) {
            // Only one-character values get this extra XOR with 0xd ahead of decode.
            c1[0] = ((char)(c1[0] ^ 0xd));
        }
        return c1;
    }

    private static String decode(char[] a1)

    {
        int mask;
        // Each character is XORed in place with the mask for i % 5, so index 5 wraps back to 115.
        for (int i = 0; i < a1.length; i++) {
            char c1 = a1[i];
            switch (i % 5) {
                case 0 :
                    mask = 115;
                    break;
                case 1:
                    mask = 89;
                    break;
                case 2:
                    mask = 56;
                    break;
                case 3:
                    mask = 11;
                    break;
                default:
                    mask = 13;
                    break;
            }
            a1[i] = ((char)(c1 ^ mask));
        }
        return new String(a1).intern();
    }
}
