package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.util.javaspecific.BooleanHolder;

import java.util.Map;

/**
 * Names the transaction of a servlet request that a rule with properties matched: its request URI,
 * followed, when a property names the parameter-value scheme, by the value of each request parameter
 * that the other properties name.
 */
public class ExclusionRuleSet {
    private final TransactionMonitor monitor;

    public ExclusionRuleSet(TransactionMonitor monitor) {
        this.monitor = monitor;
    }

    public String buildName(HttpRequestData requestData, String className, boolean useUri, Map<String, String> properties,
                            BooleanHolder checkQueue) {
        StringBuilder name = new StringBuilder();
        if (useUri && requestData.getRequestUri() != null) {
            name.append(requestData.getRequestUri());
        }
        if (hasParameterScheme(properties)) {
            for (String parameter : properties.values()) {
                String value = NamingSchemeResolver.resolve(parameter) == null ? requestData.getStringProperty(parameter) : null;
                if (value != null) {
                    name.append('.').append(value);
                }
            }
        }
        return name.length() == 0 ? className : name.toString();
    }

    private static boolean hasParameterScheme(Map<String, String> properties) {
        for (String value : properties.values()) {
            if (NamingSchemeResolver.resolve(value) == URISuffixScheme.PARAM_VALUE) {
                return true;
            }
        }
        return false;
    }
}
