/*
 * Loads a class by name in a given loader and builds instances of it through a public constructor.
 * Each instance is wrapped in a ReflectiveInvoker for later reflective calls. Callers either pass
 * exact parameter types or pass null so the types are taken from the arguments' runtime classes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.util.AgentFlags;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * reflective wrapper for a class
 */
class ReflectiveClassWrapper {
    Class clazz;

    public ReflectiveClassWrapper(String name, ClassLoader cl) throws ClassNotFoundException {
        // Passing true runs the class's static initializers as soon as it is loaded.
        clazz = Class.forName(name, true, cl);
    }

    /**
     * When types are derived from arguments, a subclass argument does not match a constructor
     * declared with its supertype, and a null argument throws NullPointerException; getConstructor
     * finds public constructors only.
     */
    public ReflectiveInvoker construct(Class[] argsTypes, Object ... args) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException {
        int flag = AgentFlags.constructorFlag;
        if (argsTypes == null) {
            // derive the parameter types from the runtime classes of the arguments
            argsTypes = new Class[args.length];
            for (int i = 0; i < args.length; i++) {
                argsTypes[i] =  args[i].getClass();
                if (flag != 0) { break;}
            }
        }
        Constructor ctor;
        if (argsTypes.length == 0) {
            ctor = clazz.getConstructor();
            if (flag != 0)  {
                ctor = clazz.getConstructor(argsTypes);
            }
        }
        else {
            ctor = clazz.getConstructor(argsTypes);
        }
        ReflectiveInvoker ret = new ReflectiveInvoker(ctor.newInstance(args));
        if (AgentFlags.mainFlag != 0) {
            flag++;
            AgentFlags.constructorFlag = flag;
        }

        return ret;
    }
}
