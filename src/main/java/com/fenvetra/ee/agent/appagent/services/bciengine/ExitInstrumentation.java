package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A binding made from a POJO method definition (match type, class, method, parameter types),
 * with the objects that the configuration attaches for its interceptor.
 */
public class ExitInstrumentation extends InterceptorBinding {
    private final List<Object> attachments = new ArrayList<Object>();

    public ExitInstrumentation(POJOMatchType matchType, String className, String methodName, Class interceptorClass) {
        this(matchType, className, methodName, (List<String>) null, interceptorClass);
    }

    public ExitInstrumentation(POJOMatchType matchType, String className, String methodName, String[] parameterTypes, Class interceptorClass) {
        this(matchType, className, methodName, parameterTypes == null ? null : Arrays.asList(parameterTypes), interceptorClass);
    }

    public ExitInstrumentation(POJOMatchType matchType, String className, String methodName, List<String> parameterTypes, Class interceptorClass) {
        super(MethodMatcherFactory.createMatcher(matchType, className, methodName, parameterTypes, false, null, null), interceptorClass);
    }

    /** The binding for the definition, to the interceptor class bound under the name or loaded by it. */
    public static ExitInstrumentation create(POJOMethodDefinition definition, String interceptorClassName) {
        Class interceptorClass = InterceptorClassRegistryBoot.lookupClass(interceptorClassName);
        if (interceptorClass == null) {
            try {
                interceptorClass = Class.forName(interceptorClassName);
            } catch (ClassNotFoundException e) {
                throw new InstrumentationException("No interceptor class " + interceptorClassName, e);
            }
        }
        String[] parameterTypes = definition.isMatchNoArgsOnly() ? new String[0] : definition.getMethodParameterTypes();
        return new ExitInstrumentation(definition.getMatchType(), definition.getClassName(), definition.getMethodName(),
                parameterTypes, interceptorClass);
    }

    /** Attaches an object (a monitor, a data gatherer, a state) for the interceptor. */
    public void attach(Object attachment) {
        attachments.add(attachment);
    }

    /** What was attached to this binding, in the order it came. */
    public List<Object> getAttachments() {
        return attachments;
    }

    public void addDataGatherer(Object gatherer) {
        attach(gatherer);
    }

    public void addDataItem(Object item) {
        attach(item);
    }

    public void setExitPointMonitor(Object monitor) {
        attach(monitor);
    }

    public void setState(Object state) {
        attach(state);
    }
}
