/*
 * Factory for a service. createService returns the managed service held by AgentServices, and the
 * name is built once at class load. Instances come only from the AccessMarker constructor, because
 * the no-argument constructor is private.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.kernel.spi.Service;

/**
 * Describes the service.
 *
 */
class ServiceDescriptor implements ServiceFactory
{
    private static final String name;

    static
    {
        name = ServiceDescriptor.decodeString(ServiceDescriptor.decodeChars(""));
    }

    private ServiceDescriptor()
    {
    }

    public Service createService(ServiceDefaults serviceDefaults)
    {
        // The ServiceDefaults argument is never read, so every call returns whatever
        // AgentServices.getManagedService yields.
        return AgentServices.getManagedService();
    }

    public String getName()
    {
        return name;
    }

    ServiceDescriptor(AccessMarker accessMarker)
    {
        this();
    }

    private static char[] decodeChars(String s)
    {
        char[] c = s.toCharArray();
        int len = c.length;
        int i = 0;
        while (len > i) {
            c[i] = (char)(c[i] ^ (i % 5 != 0 ? (i % 5 != 1 ? (i % 5 != 2 ? (i % 5 != 3 ? 27 : 67) : 11) : 92) : 109));
            i++;
        }
        return c;
    }

    private static String decodeString(char[] c)
    {
        String str = new String(c).intern();
        return str;
    }
}
