package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExecutionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpIdentity;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.agent.util.AgentCounters;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Interceptor that hands the current correlation string to the remote protocol through reflection.
 */
public class Akka210RemoteProtocolTransactionDecorator extends ExitCallInterceptor
{
    private static final String decoratorName;

    private static final String decoratorDescription;

    private static final String factoryMethodName;
    private static final String secondClassName;
    private static final String bindingClassName;
    private static final String requestClassName;
    private static final String singletonAccessorName;
    private static final String eventClassName;
    private static final String getterMethodName;
    private static final String sessionClassName;
    private static final String setterMethodName;
    private static final String primaryClassName;
    private static final String registerMethodName;
    private static final String callbackSetterName;
    private static final String adapterClassName;
    private static final int interceptorId;

    private static Logger log;


    private static final Class<?>[] noParamTypes;
    private static final Object[] noArgs;
    private static final Class<?>[] stringParamTypes;
    private static final Object[] stringArgs;
    private static final ThreadLocal<Object[]> argsPool;
    private static final ThreadLocal<Class<?>[]> classesPool;

    private static final ThreadLocal<Map<ClassLoader, Map<String, WeakReference<Class<?>>>>> loaderClassCache;


    private static final String[] messages;

    static {
        decoratorDescription = decodeString(toCharArray2(""));
        decoratorName = decodeString(toCharArray2(""));

        getterMethodName = decodeString(toCharArray2(""));
        setterMethodName = decodeString(toCharArray2(""));
        registerMethodName = decodeString(toCharArray2(""));

        primaryClassName = decodeString(toCharArray2(""));
        secondClassName = decodeString(toCharArray2(""));
        factoryMethodName = decodeString(toCharArray2(""));

        bindingClassName = decodeString(toCharArray2(""));
        singletonAccessorName = decodeString(toCharArray2(""));
        callbackSetterName = decodeString(toCharArray2(""));
        requestClassName = decodeString(toCharArray2(""));
        eventClassName = decodeString(toCharArray2(""));
        sessionClassName = decodeString(toCharArray2(""));


        adapterClassName = decodeString(toCharArray2(""));
        messages = new String[] {
                decodeString(toCharArray2("")), // 0
                decodeString(toCharArray2("")), // 1
                decodeString(toCharArray2("")), // 2
                decodeString(toCharArray2("")), // 3
                decodeString(toCharArray2("")), // 4
                decodeString(toCharArray2("")), // 5
                decodeString(toCharArray2("")), // 6
                decodeString(toCharArray2("")), // 7
                decodeString(toCharArray2("")), // 8
                decodeString(toCharArray2("")), // 9
                decodeString(toCharArray2("")) // 10
        };

        interceptorId = FastInterceptorClassRegistry.Id.Akka210RemoteProtocolTransactionDecorator.ordinal();

        log = Logger.getLogger(decodeString(toCharArray2("")));

        noParamTypes = new Class[0];
        noArgs = new Object[0];
        stringParamTypes = new Class[] { String.class };
        stringArgs = new Object[] { decodeString(toCharArray2("")) };
        argsPool = new ArgumentArrayHolder();
        classesPool = new ParameterTypeArrayHolder();
        loaderClassCache = new ClassCacheHolder();
    }

    @Override
    public Object onMethodBeginTracked(Object instance, String className, String methodName, Object[] args, int methodId) {
        Object state;
        if (TransactionMonitorAgentService.getInstance().getCurrentTransaction() != null) {
            state = super.onMethodBeginTracked(instance, className, methodName, args, methodId);
        }
        else {
            state = ScalaInstrumentationDisablingInterceptor.DISABLED_MARKER;
        }

        return state;
    }

    @Override
    public void onMethodEndTracked(Object instance, Object returnValue, String className, String methodName, Object[] args, Throwable thrown, Object state, int methodId) {

        if (state != ScalaInstrumentationDisablingInterceptor.DISABLED_MARKER) {
            log.debug(messages[0]);
            super.onMethodEndTracked(instance, returnValue, className, methodName, args, thrown, state, methodId);
            if (AgentCounters.controlFlag == 0) {
                return;
            }
        }

        log.debug(messages[1]);
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected ExitCall createExitCallState(TransactionContext2 transactionContext2, ExitCallInterceptor exitCallInterceptor, Object instance, String methodName, String signature, Object[] args, int methodId) {
        return null;
    }

    @Override
    protected boolean requiresBackend(ExitCall exitCall) {
        return false;
    }

    @Override
    protected ExitCallResult createHandler(Object instance, String className, String methodName, Object[] params, Throwable thrown, Object returnValue, ExecutionContext executionContext, ExitCall exitCall) {
        return null;
    }

    @Override
    protected void captureExit(ExitCall callState, Object instance, String className, String methodName, Object[] params, Throwable thrown, Object returnValue, SnapshotExitCall snapshotExitCall) {

    }

    @Override
    protected boolean isSnapshotActive() {
        return false;
    }

    @Override
    protected boolean shouldCollectDetails() {
        return false;
    }

    @Override
    public String getName() {
        return decoratorName;
    }

    @Override
    public String getDescription() {
        return decoratorDescription;
    }

    @Override
    protected boolean shouldCaptureEntry(int entryMonitor) {
        return true;
    }

    @Override
    protected boolean shouldCaptureExit(int exitMonitor) {
        return false;
    }

    @Override
    protected void captureEntry(Object instance, String className, String methodName, Object[] params, Throwable thrown, Object returnValue, TransactionContext4 transactionContext, int entryReporter) {

        final String correlationString = ExitCallNameCache.computeExitCallName(transactionContext);
        if (correlationString == null) {
            return;
        }

        Map<String, WeakReference<Class<?>>> classCache = getClassCache(instance.getClass().getClassLoader());
        final ClassLoader loader = instance.getClass().getClassLoader();
        if (log.isDebugEnabled()) {
            log.debug(messages[6] + loader);
        }
        Class<?> primaryClass = loadClass(classCache, Akka210RemoteProtocolTransactionDecorator.primaryClassName, loader);
        Class<?> proxyClass = loadClass(classCache, Akka210RemoteProtocolTransactionDecorator.secondClassName, loader);

        if (primaryClass != null && proxyClass != null) {
            try {
                Object singleton = ReflectionUtil.invokeStaticMethod(primaryClass, primaryClass, Akka210RemoteProtocolTransactionDecorator.singletonAccessorName, Akka210RemoteProtocolTransactionDecorator.noParamTypes, Akka210RemoteProtocolTransactionDecorator.noArgs);

                if (singleton != null) {
                    ReflectionUtil.invokeMethod(singleton, Akka210RemoteProtocolTransactionDecorator.setterMethodName, Akka210RemoteProtocolTransactionDecorator.stringParamTypes, Akka210RemoteProtocolTransactionDecorator.stringArgs);


                    Class<?> adapterClass = loadClass(classCache, Akka210RemoteProtocolTransactionDecorator.bindingClassName, loader);
                    final Object[] args = Akka210RemoteProtocolTransactionDecorator.argsPool.get();
                    args[0]= correlationString;
                    Object adapter = ReflectionUtil.callStaticMethod(adapterClass, adapterClass, Akka210RemoteProtocolTransactionDecorator.factoryMethodName, Akka210RemoteProtocolTransactionDecorator.stringParamTypes, args);


                    final Class[] classes = Akka210RemoteProtocolTransactionDecorator.classesPool.get();
                    classes[0]= adapterClass;
                    args[0]= adapter;
                    ReflectionUtil.invokeMethod(singleton, Akka210RemoteProtocolTransactionDecorator.callbackSetterName, classes, args);



                    Object pluggableInstance = ReflectionUtil.invokeMethod(singleton, Akka210RemoteProtocolTransactionDecorator.getterMethodName, Akka210RemoteProtocolTransactionDecorator.noParamTypes, Akka210RemoteProtocolTransactionDecorator.noArgs);

                    if (pluggableInstance != null) {
                        final Object o = instance;
                        classes[0] = pluggableInstance.getClass();
                        final Object[] objects = Akka210RemoteProtocolTransactionDecorator.argsPool.get();
                        objects[0] = pluggableInstance;
                        ReflectionUtil.invokeMethod(o, Akka210RemoteProtocolTransactionDecorator.registerMethodName, classes, objects);

                        if (log.isDebugEnabled()) {
                            log.debug(messages[2] + correlationString + messages[4] + TransactionMonitorAgentService.getInstance().getCurrentTransaction());
                        }

                        return;


                    }

                }
            }
            catch (ReflectionException2 ex) {
                if (!ex.isSuppressed()) {
                    log.error(messages[7] + ex);
                    log.debug(messages[3], ex);
                }
            }
            catch (Exception ex2) {
                log.error(messages[7] + ex2);
                log.debug(messages[3], ex2);
            }
        }
        log.debug(messages[5]);

    }

    private Class<?> loadClass(final Map<String, WeakReference<Class<?>>> classCache, final String name, final ClassLoader loader) {
        Class<?> result = null;
        final WeakReference ref = classCache.get(name);
        if (ref != null) {
            result = (Class<?>)ref.get();
        }


        if (result == null) {
            try {
                result = Class.forName(name, true, loader);
                classCache.put(result.getName(), new WeakReference<Class<?>>(result));
            }
            catch (Exception ex) {
                log.error(messages[8] + name + messages[10] + ex);
                log.debug(messages[9], ex);
            }
        }
        return result;
    }

    private Map<String, WeakReference<Class<?>>> getClassCache(final ClassLoader loader) {
        Map<ClassLoader, Map<String, WeakReference<Class<?>>>> classLoaders = Akka210RemoteProtocolTransactionDecorator.loaderClassCache.get();
        Map<String, WeakReference<Class<?>>> classCache = classLoaders.get(loader);
        if (classCache == null) {
            classCache = new WeakHashMap<String, WeakReference<Class<?>>>();
            classLoaders.put(loader, classCache);
        }
        return classCache;
    }



    protected boolean shouldDecorate() {
        return true;
    }

    protected HttpIdentity resolveHttpIdentity(final Object instance, final String className, final String methodName, final Object[] params) {
        return null;
    }

    private static char[] toCharArray2(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 'H';
        }
        return chars;
    }



    private static String decodeString(final char[] chars) {
        char[] encrypted = chars;
        int len = encrypted.length;
        for (int index = 0; len > index; ++index) {
            char[] tab = encrypted;
            int idx = index;
            char cypher = tab[idx];
            char secret;
            switch (index % 5) {
                case 0: {
                    secret = '\u0002';
                    break;
                }
                case 1: {
                    secret = 'C';
                    break;
                }
                case 2: {
                    secret = 'Q';
                    break;
                }
                case 3: {
                    secret = ')';
                    break;
                }
                default: {
                    secret = 'H';
                    break;
                }
            }

            tab[idx] = (char) (cypher ^ secret);
        }
        return new String(encrypted).intern();
    }
}
