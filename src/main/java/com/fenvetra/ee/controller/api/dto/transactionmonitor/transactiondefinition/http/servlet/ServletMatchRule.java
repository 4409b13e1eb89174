/*
 * Holds the conditions of a servlet entry-point rule. These are string matches on class, servlet
 * name, URI, host and port; arrays of cookie, header and parameter conditions; the HTTP method;
 * split and XML/XPath settings; and the enabled and excluded flags. The class has no setters. Each
 * getter returns its field as stored, so an unset object reads as null and an unset flag as false.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodTransactionSplitConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.XPathExpressionConfig;

/** A rule that matches servlet requests as business-transaction entry points. */
public class ServletMatchRule implements IMatchPointRule {
    private boolean excluded;
    private boolean enabled;
    private StringMatch className;
    private CookieMatchData[] cookies;
    /**
     * Headers use the same condition type as request parameters, so a header condition carries a
     * check kind plus name and value matches.
     */
    private HTTPParameterMatchData[] headers;
    private StringMatch host;
    /**
     * Unlike the other request fields, this is a plain string, not a StringMatch.
     */
    private String httpMethod;
    private MethodTransactionSplitConfig methodSplitConfig;
    private HTTPParameterMatchData[] parameters;
    private StringMatch port;
    private NameValuePair[] ruleProperties;
    private StringMatch servletName;
    private StringMatch uri;
    private XmlJavaBindingConfig xmlJavaBindingConfig;
    private XPathExpressionConfig[] xpathExpressionConfig;

    public StringMatch getClassName() {
        return className;
    }

    /**
     * Array getters return the stored array itself, so a caller that changes an element changes
     * the rule.
     */
    public CookieMatchData[] getCookies() {
        return cookies;
    }

    public HTTPParameterMatchData[] getHeaders() {
        return headers;
    }

    public StringMatch getHost() {
        return host;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public MethodTransactionSplitConfig getMethodSplitConfig() {
        return methodSplitConfig;
    }

    public HTTPParameterMatchData[] getParameters() {
        return parameters;
    }

    public StringMatch getPort() {
        return port;
    }

    public NameValuePair[] getRuleProperties() {
        return ruleProperties;
    }

    public StringMatch getServletName() {
        return servletName;
    }

    public StringMatch getUri() {
        return uri;
    }

    public XmlJavaBindingConfig getXmlJavaBindingConfig() {
        return xmlJavaBindingConfig;
    }

    public XPathExpressionConfig[] getXpathExpressionConfig() {
        return xpathExpressionConfig;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isExcluded() {
        return excluded;
    }
}
