package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

/**
 * The kind of a service endpoint: the entry-point type it is detected on (same constant names, so that
 * an entry-point type maps to its endpoint type by name), or an asynchronous endpoint.
 */
public enum ServiceEndpointType {
    ASP_DOTNET, BINARY_REMOTING, DOTNET_JMS, EJB, JMS, PHP_CLI, PHP_DRUPAL, PHP_WEB_SERVICE, PHP_WORDPRESS, POCO, POJO,
    PYTHON_WEB, SERVLET, SPRING_BEAN, STRUTS_ACTION, WEB, WEB_SERVICE, ASYNC
}
