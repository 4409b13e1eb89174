package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * The boot-side dispatcher that instrumented methods call. It holds the bound interceptor
 * instances by slot and the instrumented sites (class, method, interceptor slots); at method
 * entry it calls each interceptor's begin and at each exit its end, with the state that begin
 * returned and the site id, by which an interceptor finds the bindings applied at the method. It lives on the boot class path so that every class loader reaches it.
 */
public class FastInterceptorClassRegistryBoot {
    private static final Object lock = new Object();
    private static volatile AMethodInterceptor[] interceptors = new AMethodInterceptor[0];
    private static volatile Site[] sites = new Site[0];
    private static int siteCount;
    private static final ThreadLocal<boolean[]> inInterceptor = new ThreadLocal<boolean[]>() {
        protected boolean[] initialValue() {
            return new boolean[1];
        }
    };
    private static volatile boolean disableCollectionCaptureInstrumentation;
    private static volatile IInterceptorFailureDispatcher failureDispatcher;

    /** One instrumented method and the slots of the interceptors bound to it. */
    private static final class Site {
        final String className;
        final String methodName;
        final int[] slots;

        Site(String className, String methodName, int[] slots) {
            this.className = className;
            this.methodName = methodName;
            this.slots = slots;
        }
    }

    /** Binds an interceptor instance and returns its slot; a new instance of a bound class takes its slot. */
    public static int bindFastInterceptorInstance(AMethodInterceptor interceptor) {
        synchronized (lock) {
            int slot = findSlot(interceptor.getClass());
            AMethodInterceptor[] next;
            if (slot < 0) {
                slot = interceptors.length;
                next = new AMethodInterceptor[slot + 1];
                System.arraycopy(interceptors, 0, next, 0, slot);
            } else {
                next = interceptors.clone();
            }
            next[slot] = interceptor;
            interceptors = next;
            return slot;
        }
    }

    /** The slot of the bound instance of the class, or -1. */
    public static int findSlot(Class interceptorClass) {
        AMethodInterceptor[] current = interceptors;
        for (int i = 0; i < current.length; i++) {
            if (current[i].getClass() == interceptorClass) {
                return i;
            }
        }
        return -1;
    }

    public static AMethodInterceptor getInterceptor(int slot) {
        return interceptors[slot];
    }

    /** Registers an instrumented method and returns the site id that its code passes back. */
    public static int registerSite(String className, String methodName, int[] slots) {
        synchronized (lock) {
            Site[] next = sites;
            if (siteCount == next.length) {
                next = new Site[Math.max(16, siteCount * 2)];
                System.arraycopy(sites, 0, next, 0, siteCount);
            }
            next[siteCount] = new Site(className, methodName, slots);
            sites = next;
            return siteCount++;
        }
    }

    /** Called at method entry; returns the states for onMethodEnd, or null when nothing was called. */
    public static Object onMethodBegin(int siteId, Object invokedObject, Object[] paramValues) {
        boolean[] busy = inInterceptor.get();
        if (BaseMethodInterceptorDelegatorBoot.isAgentDisabled() || busy[0]) {
            return null;
        }
        Site site = sites[siteId];
        Object[] states = new Object[site.slots.length];
        busy[0] = true;
        try {
            for (int i = 0; i < site.slots.length; i++) {
                AMethodInterceptor interceptor = interceptors[site.slots[i]];
                try {
                    states[i] = interceptor.onMethodBeginTracked(invokedObject, site.className, site.methodName,
                            interceptor.shouldPassParamsToOnMethodBegin() ? paramValues : null, siteId);
                } catch (Throwable t) {
                    states[i] = null;
                    reportFailure(site, siteId);
                }
            }
        } finally {
            busy[0] = false;
        }
        return states;
    }

    /** Called at each exit, normal or by a throwable, with the states that onMethodBegin returned. */
    public static void onMethodEnd(int siteId, Object states, Object invokedObject, Object[] paramValues, Object returnValue, Throwable thrown) {
        boolean[] busy = inInterceptor.get();
        if (states == null || busy[0]) {
            return;
        }
        Site site = sites[siteId];
        busy[0] = true;
        try {
            for (int i = site.slots.length - 1; i >= 0; i--) {
                AMethodInterceptor interceptor = interceptors[site.slots[i]];
                if (!interceptor.shouldCallOnMethodEnd()) {
                    continue;
                }
                try {
                    interceptor.onMethodEndTracked(invokedObject, interceptor.shouldPassReturnValueToOnMethodEnd() ? returnValue : null,
                            site.className, site.methodName, paramValues, thrown, ((Object[]) states)[i], siteId);
                } catch (Throwable t) {
                    // an interceptor's failure never reaches the application
                    reportFailure(site, siteId);
                }
            }
        } finally {
            busy[0] = false;
        }
    }

    /** Binds the receiver of the interceptors' failures (the safety manager's dispatcher). */
    public static void bindFailureDispatcher(IInterceptorFailureDispatcher dispatcher) {
        failureDispatcher = dispatcher;
    }

    private static void reportFailure(Site site, int siteId) {
        IInterceptorFailureDispatcher current = failureDispatcher;
        try {
            if (current != null) {
                current.dispatch(site.className, site.className, siteId);
            }
        } catch (Throwable t) {
            // nor does the failure of its report
        }
    }

    public static void setDisableCollectionCaptureInstrumentation(boolean disable) {
        disableCollectionCaptureInstrumentation = disable;
    }

    public static int getActivityProducerInProcessCorrelationInterceptorId() {
        return FastInterceptorClassRegistry.getActivityProducerInProcessCorrelationInterceptorId();
    }

    public static int getActivityProducerMultiExitInterceptorId() {
        return FastInterceptorClassRegistry.getActivityProducerMultiExitInterceptorId();
    }

    public static int getActivityProcessingLoopInterceptorId() {
        return FastInterceptorClassRegistry.getActivityProcessingLoopInterceptorId();
    }
}
