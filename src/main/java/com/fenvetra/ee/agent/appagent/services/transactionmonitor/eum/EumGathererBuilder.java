package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.DataGathererAdapter;
import com.fenvetra.protocol.ConfigParser;
import org.w3c.dom.Element;

/**
 * Builds the EUM data gatherer of an entry of the interceptor file: the named interceptor bound to
 * the methods of the entry's class, carrying the data gatherer that the entry defines.
 */
public final class EumGathererBuilder {

    private EumGathererBuilder() {
    }

    public static EumGatherer build(Element definition, String interceptorClassName) {
        Class interceptorClass;
        try {
            interceptorClass = Class.forName(interceptorClassName);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("No interceptor class " + interceptorClassName, e);
        }
        InterceptorBinding binding = new InterceptorBinding(new InterceptorRule(definition.getAttribute("class"), null),
                interceptorClass);
        binding.addDataGatherer(new DataGathererAdapter(ConfigParser.parseConfig(definition)));
        return new EumGatherer(binding);
    }
}
