/*
 * Starts one agent inside its own FilteringClassLoader and later stops it. load takes a snapshot
 * of the system properties and applies the launcher's own. It then builds the loader, calls the
 * agent's static init method and runs initInstance, restoring the snapshot in a finally block even
 * if a step throws. Ids or an argument string should be set beforehand, because they decide which
 * init overload is called. stop depends on load having set the class loader field.
 */
package com.appdynamics.ee.agent.proxy.bootstrap.multiagent;

import com.fenvetra.ee.agent.appagent.services.multiagentmanager.AgentBootstrap;
import com.fenvetra.ee.agent.appagent.services.multiagentmanager.MultiAgentManagerService;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Properties;

public class MultiAgentLauncher
        extends AgentBootstrap
{
    protected static final Logger log;

    // entry class of the agent, loaded through the agent's own class loader
    private final static String agentClassName;

    /**
     * Set by loadAgentEntryMethod; stop uses it to look up the agent class again.
     */
    private ClassLoader classLoader;

    private String agentArgs;
    
    /**
     * Zero means unset, and both ids must be nonzero for the two-int init overload to be chosen.
     */
    private int primaryId, secondaryId;

    private static final String[] strings;

    static
    {
        agentClassName = xorDecode(xorChars(""));
        strings = new String[] {
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
        };
        log = Logger.getLogger(xorDecode(xorChars("")));
    }

    MultiAgentLauncher(int agentIndex, String agentInstallDir, MultiAgentManagerService service, Properties initProps)
    {
        super(agentIndex, agentInstallDir, service, initProps, false);
    }

    /**
     * <p>Creates a new class loader for the given class path and starts the agent with it.</p>
     * 
     * <p>The current system properties are captured before and restored afterwards.</p>
     */
    void load(URL[] classPath, String entryClassName, String agentInstallDir) throws Exception
    {
        // The snapshot is taken before any change, so the finally block can restore the JVM-wide
        // properties even if loading or init throws.
        Properties props = captureSystemProperties();

        try
        {
            applySystemProperties();
            loadAgentEntryMethod(classPath);
            // When either argument is null, only initInstance is skipped; the loader is still
            // built and init is still called.
            if (classPath != null && entryClassName != null)
            {
                initInstance();
            }
        }
        finally
        {
            restoreSystemProperties(props);
        }
    }

    /**
     * <p>Creates the agent class loader for the given class path and calls the agent's init method.</p>
     */
    private void loadAgentEntryMethod(URL[] urls) throws NoSuchMethodException, IOException,
                                                         ClassNotFoundException, IllegalAccessException,
                                                         InvocationTargetException
    {
        // The parent is the loader of AgentBootstrap, so names that match the parent-first
        // patterns resolve to classes visible to the launcher.
        classLoader = new FilteringClassLoader(urls, AgentBootstrap.class.getClassLoader());
        agentClass = classLoader.loadClass(agentClassName);
        if (service.isShouldShareClassesWithHostAgent())
        {
            // hand the parent-first patterns to the agent; failures are only logged
            try
            {
                final Class<?> clazz = classLoader.loadClass(strings[5]);
                final Method method = clazz.getMethod(strings[4],
                                                     FilteringClassLoader.parentFirstPatterns.getClass());
                method.setAccessible(true);
                // The array is wrapped in Object[] so reflection receives it as the single
                // String[] argument instead of spreading it as varargs; the null receiver marks a
                // static call.
                method.invoke(null, new Object[] { FilteringClassLoader.parentFirstPatterns });
            }
            catch (Exception e)
            {
                log.error(e.toString(), e);
            }
        }
        // With both ids nonzero, the (int, int) init is used and agentArgs is ignored, even if
        // setAgentArgs ran after setIds.
        if (hasIds())
        {
            final Class<?>[] agentClasses = new Class[] { int.class, int.class };			
            agentClass.getMethod(strings[3], agentClasses).invoke(null, primaryId, secondaryId);
        }
        else
        {
            final Class<?>[] agentClasses = new Class[] { String.class };
            agentClass.getMethod(strings[3], agentClasses).invoke(null, agentArgs);
        }
    }

    public ClassLoader getClassLoader()
    {
        return classLoader;
    }

    public void setClassLoader(ClassLoader classLoader)
    {
        this.classLoader = classLoader;
    }

    public String getAgentArgs()
    {
        return agentArgs;
    }
    
    public void setAgentArgs(String inAgentArgs)
    {
    	agentArgs = inAgentArgs;
    }
    
    public void setIds(int appId, int tierId)
    {
    	primaryId = appId;
    	secondaryId = tierId;
		// Builds the argument string by joining the ids with two fixed pieces, so ids 12 and 34
		// give strings[0] + "12" + strings[1] + "34".
		agentArgs = strings[0] + primaryId + strings[1] + secondaryId;
    }
    
    public boolean hasIds()
    {
    	return primaryId != 0 && secondaryId != 0;
    }

    public void stop()
    {
        if (agentInstance != null)
        {
            agentInstance.shutdown();
        }

        try
        {
            // Calls a static no-argument method on the agent class through this launcher's loader.
            // Any failure, including a null loader when load never ran, is logged rather than
            // thrown.
            getClassLoader().loadClass(agentClassName).getMethod("").invoke(null);
        }
        catch (Exception e)
        {
            log.error(strings[2], e);
        }
    }


    // decoding of the encoded strings of this class
    private static char[] xorChars(final String string)
    {
        final char[] chars = string.toCharArray();
        // A one-character string has that character XORed with 2 before the positional keys are
        // applied; longer strings pass through unchanged.
        if (chars.length == 1)
        {
            chars[0] ^= 2;
        }
        return chars;
    }

    private static String xorDecode(final char[] chars)
    {
        // Works in place on the given array, XORing each character with one of five keys chosen by
        // its index modulo five, then interns the result.
        int i = 0;
        for (int length = chars.length; i < length; i++)
        {
            final char c;
            switch (i % 5)
            {
                case 0: c = 'A'; break;
                case 1: c = 'v'; break;
                case 2: c = 'f'; break;
                case 3: c = 0x0E; break;
                default: c = 0x02;
            }
            chars[i] = (char) (chars[i] ^ c);
        }
        return new String(chars).intern();
    }
}
