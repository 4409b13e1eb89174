package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the classes of a managed agent from its own class path. The classes it shares with the host
 * agent come from {@link #sharedInstance}, the host agent's class loader.
 */
public class AgentClassLoader extends URLClassLoader {

    public static final ClassLoader sharedInstance = AgentClassLoader.class.getClassLoader();

    public AgentClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    /** Loads a class that this loader's class path lacks from the host agent. */
    protected Class<?> loadFallbackClass(String className) throws ClassNotFoundException {
        return sharedInstance.loadClass(className);
    }
}
