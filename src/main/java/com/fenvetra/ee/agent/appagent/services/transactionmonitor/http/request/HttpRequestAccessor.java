/*
 * Declares the reads an agent makes of a container's request object, each taking that object as
 * its target, so callers need not know its class. Implementations supply the core getters. The
 * default methods build header lookup on the enumeration property, take the request port from the
 * server port, and give fixed answers (-1 or null) for the rest, which an implementation overrides
 * when it can read them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads an HTTP request object of any container, by reflection or through a merged template.
 */
public interface HttpRequestAccessor {
    String getClassName(Object target);
    String getSimpleClassName(Object target);
    String getDisplayName(Object target);
    String getDescription(Object target);
    int getIntDescriptor(Object target);
    int getNonNegativeCount(Object target);
    String getPath(Object target);
    String getQueryString(Object target);
    String getMethodString(Object target);
    String getProtocol(Object target);
    String getRemoteHost(Object target);
    String getServerName(Object target);
    String getRequestUri(Object target);
    String getContextPath(Object target);
    int getServerPort(Object target);
    String getScheme(Object target);
    int getLocalPort(Object target);
    String getLocalName(Object target);
    String getPathInfo(Object target);
    String getLocalAddress(Object target);
    String[] getStringArrayProperty(Object target, String arg);
    Set<String> getHeaderNames(Object target);
    Map<String, String[]> getParameterMap(Object target);
    List<RequestDetails> getCookies(Object target);
    Enumeration<String> getEnumerationProperty(Object target, String arg);
    String getStringProperty(Object target, String arg);
    List<String> getHeaderValues(Object target);
    String getNestedProperty(Object target, String property);
    String getNestedClassName(Object target, String nestedProperty);
    Enumeration<String> getAttributeNames(Object target);
    void setProperty(Object target, String propertyName, Object propertyValue);
    String getPropertyString(Object target, String property);

    /** The first value of the named header, or null. */
    default String getHeader(Object target, String name) {
        // Takes the first element the enumeration yields; a null enumeration and an empty one both
        // give null.
        Enumeration<String> values = getEnumerationProperty(target, name);
        return values != null && values.hasMoreElements() ? values.nextElement() : null;
    }

    default int getRequestPort(Object target) {
        // Unless overridden, the request port is the server port: a request with server port 8080
        // reports 8080 here.
        return getServerPort(target);
    }

    /** The length of the request body, -1 when not known. */
    default int getContentLength(Object target) {
        // -1 means unknown, not an empty body, which would be 0.
        return -1;
    }

    default String getRemoteUser(Object target) {
        return null;
    }

    default String getCharacterEncoding(Object target) {
        // These defaults return null, so callers must treat null as not available rather than as
        // an empty value.
        return null;
    }

    default String getContentType(Object target) {
        return null;
    }

    default String getRequestedSessionId(Object target) {
        return null;
    }

    default String getAuthType(Object target) {
        return null;
    }

    default Map<String, String> getAttributes(Object target) {
        return null;
    }
}
