/*
 * Instrumentation filter that accepts a class event only when the class name starts with one
 * stored string and the class name of the event's loader object exactly equals the other.
 * Instances compare equal by runtime class alone, so any two filters of this class count as the
 * same.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AbstractInstrumentationFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassEvent;

/**
 * Name: InterceptorLoadingHelper
 * Description: Instrumentation filter that matches {@link ClassEvent}s by class name prefix and by the
 *              class of the event's loader object.
 */
class InterceptorLoadingHelper extends AbstractInstrumentationFilter
{
    final BciRegistration owner;
    /**
     * Index 1 holds the class name prefix and index 0 holds the loader class name; both are
     * decoded once, when the class is initialised.
     */
    private static final String[] strings = {decode(""), decode("")};

    InterceptorLoadingHelper(BciRegistration owner)
    {
        this.owner = owner;
    }

    public boolean matches(ClassEvent clse)
    {
        // Both tests must pass. The loader's concrete class is compared by exact name, so a
        // subclass of that loader does not match.
        return clse.getClassName().startsWith(strings[1]) && clse.getLoader().getClass().getName().equals(strings[0]);
    }

    public void preloadInstrumentationClass() throws ClassNotFoundException
    {
        // force load the 'ClassEvent' class
        Class.forName(ClassEvent.class.getName());
    }

    @Override
    public int hashCode()
    {
        return getClass().hashCode();
    }
    
    @Override
    public boolean equals(Object o)
    {
        return getClass().equals(o.getClass());
    }

    private static String decode(String str)
    {
        // Each char is XORed with the key at its index modulo five, so the keys repeat every five
        // chars, and the result is interned.
        int[] keys = { 125, 19, 1, 81, 102 };
        char[] chars = str.toCharArray();
        for (int i = 0, length = chars.length; i < length; i++) {
            chars[i] ^= keys[i % 5];
        }
        return new String(chars).intern();
    }
}
