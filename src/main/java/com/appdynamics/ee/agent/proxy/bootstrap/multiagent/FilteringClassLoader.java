/*
 * Loads agent classes child-first. A class name that fully matches one of the parent-first regular
 * expressions goes to the parent through normal delegation. Any other name is looked up in this
 * loader's own URLs first and then through a fallback. The pattern arrays are filled once in the
 * static block and read on every load, and the launcher in this package also hands the
 * parent-first array to the agent.
 */
package com.appdynamics.ee.agent.proxy.bootstrap.multiagent;

import com.fenvetra.ee.agent.appagent.services.multiagentmanager.AgentClassLoader;

import java.net.URL;

public class FilteringClassLoader extends AgentClassLoader
{
    // class name patterns that are delegated to the parent class loader
    static final String[] parentFirstPatterns;

    // class name patterns that are always loaded by this class loader
    static final String[] localOnlyPatterns;

    static
    {
        parentFirstPatterns = new String[] {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
        };
        localOnlyPatterns = new String[0];
    }

    public FilteringClassLoader(URL[] urls, ClassLoader classLoader)
    {
        super(urls, classLoader);
    }

    @Override
    protected Class<?> loadClass(String className, boolean resolve)
            throws ClassNotFoundException
    {
        // Local-only matches take precedence over parent-first ones, but the array assigned above
        // is empty, so the first loop never matches and every name reaches the parent-first check.
        boolean localOnly = false;
        for (String pattern : localOnlyPatterns)
        {
            if (className.matches(pattern))
            {
                localOnly = true;
                break;
            }
        }
        boolean parentFirst = false;
        if (!localOnly)
        {
            for (String pattern : parentFirstPatterns)
            {
                if (className.matches(pattern))
                {
                    parentFirst = true;
                    break;
                }
            }
        }

        Class<?> clazz = null;

        if (parentFirst)
        {
            return super.loadClass(className, resolve);
        }
        else
        {
            // First, check if the class has already been loaded
            clazz = findLoadedClass(className);
            if (clazz == null)
            {
                try
                {
                    // This loader's own URLs are searched before the fallback, and if both fail,
                    // the exception from this first lookup is rethrown rather than the fallback's.
                    clazz = findClass(className);
                }
                catch (ClassNotFoundException cnfe)
                {
                    try
                    {
                        clazz = loadFallbackClass(className);
                    }
                    catch (ClassNotFoundException ignored)
                    {
                        // if it's not found, lets rethrow the original CNFE
                        throw cnfe;
                    }
                }
                // Only a class obtained in this call is resolved; a class that was already loaded
                // is returned without resolving.
                if (resolve)
                {
                    resolveClass(clazz);
                }
            }
            return clazz;
        }
    }

    // decoding of the encoded strings of this class
    private static String decode(final String string)
    {
        // Each character is XORed with one of five keys chosen by its index modulo five, so index
        // 7 uses the key for 7 % 5 = 2; the result is interned.
        final char[] chars = string.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            final char c;
            switch (i % 5)
            {
                case 0: c = 123; break;
                case 1: c = 86; break;
                case 2: c = 3; break;
                case 3: c = 79; break;
                default: c = 65;
            }
            chars[i] = (char) (chars[i] ^ c);
        }
        return new String(chars).intern();
    }
}
