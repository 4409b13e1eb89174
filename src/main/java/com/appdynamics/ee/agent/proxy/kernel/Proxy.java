/*
 * Static entry point that starts the Java agent in this process. One init overload records a pair
 * of ids and the other an install directory, and both then share one startup path. That path
 * checks two system properties, resolves the install directory and initializes the JavaAgent
 * singleton. All state lives in static fields, so a later init call overwrites earlier values, and
 * shutdown2 relies on the agent field set during startup.
 */
package com.appdynamics.ee.agent.proxy.kernel;

import com.appdynamics.ee.agent.proxy.ZmqProxyBridge;
import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.ReflectiveInvoker;
import com.fenvetra.ee.agent.appagent.kernel.config.PathUtil;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.controller.api.constants.AgentType;

import java.io.File;

public class Proxy
{
    private static int primaryId, secondaryId;

    private static String installDir;

    private static JavaAgent agent;

    private static final String[] strings;

    static
    {
        strings = new String[] {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
        };
    }

    public static void init(int appId, int tierId)
    {
        primaryId = appId;
        secondaryId = tierId;
        init();
    }

    public static void init(String installDir)
    {
        Proxy.installDir = installDir;
        init();
    }

    private static void init()
    {
        // Boolean.getBoolean is true only when the named property equals "true", ignoring case; in
        // that case startup prints a message and stops.
        if (Boolean.getBoolean(strings[3]))
        {
            System.out.println(strings[0]);
            return;
        }

        // The directory may be null here, and it is still passed to initialize.
        final String agentInstallDir = resolveInstallDir();

        final String agentType = System.getProperty(strings[2]);
        if (agentType == null)
        {
            System.out.println(strings[1]);
            return;
        }

        try
        {
            agent = JavaAgent.getInstance();
            // AgentType.valueOf needs the property to match a constant name exactly. A mismatch
            // throws IllegalArgumentException, which the catch below prints to standard output
            // like any other startup failure.
            agent.initialize(agentInstallDir, null, new ReflectiveInvoker(), AgentType.valueOf(agentType));
        }
        catch (Throwable e)
        {
            e.printStackTrace(System.out);
        }
    }

    public static boolean hasIds()
    {
        return primaryId != 0 && secondaryId != 0;
    }

    public static String getInstallDir()
    {
        return installDir;
    }

    public static int getPrimaryId()
    {
        return primaryId;
    }

    public static int getSecondaryId()
    {
        return secondaryId;
    }

    public static String resolveInstallDir()
    {
        // An explicit system property takes precedence over the directory detected by
        // AgentEntryPoint, and null is returned only when both are absent.
        String agentInstallDir = System.getProperty(strings[5]);

        if (agentInstallDir == null)
        {
            // fall back to the directory detected by the agent entry point
            agentInstallDir = AgentEntryPoint.getAgentInstallDirectory();
            if (agentInstallDir == null)
            {
                System.out.println(strings[6]);
                return null;
            }
        }

        System.out.println(strings[7] + agentInstallDir + "");
        return agentInstallDir;
    }

    public static String resolveAgentFile(String agentInstallPath)
    {
        // Joins the install path and a fixed file name with the platform separator before handing
        // the string to PathUtil.resolvePath.
        final String agentFile = PathUtil.resolvePath(agentInstallPath
                                                       + File.separator
                                                       + strings[9]);

        System.out.println(strings[8] + agentFile + "");
        return agentFile;
    }

    public static void shutdown2()
    {
        try
        {
            // Shutdown runs the config manager, then AgentConfiguration, then ZmqProxyBridge. An
            // exception at any step skips the rest, and a null agent field (when startup never
            // reached the assignment) lands in the same catch.
            agent.getAgentContext().getConfigManager().shutdown();
            AgentConfiguration.shutdown();
            ZmqProxyBridge.stop();
        }
        catch (Exception e)
        {
            System.out.println(strings[4]);
            e.printStackTrace();
        }
    }

    // decoding of the encoded strings of this class
    private static String decode(final String string)
    {
        // Each character is XORed with one of five keys chosen by its index modulo five, and the
        // result is interned.
        final char[] chars = string.toCharArray();

        for (int i = 0; i < chars.length; i++)
        {
            final char c;

            switch (i % 5)
            {
                case 0:
                    c = 55;
                    break;
                case 1:
                    c = 106;
                    break;
                case 2:
                    c = 32;
                    break;
                case 3:
                    c = 94;
                    break;
                default:
                    c = 85;
                    break;
            }

            chars[i] = (char) (chars[i] ^ c);
        }

        return new String(chars).intern();
    }
}
