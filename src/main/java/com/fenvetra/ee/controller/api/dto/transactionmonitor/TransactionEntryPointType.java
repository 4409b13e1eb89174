package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/** The kinds of entry points that start a business transaction. */
public enum TransactionEntryPointType {
    ASP_DOTNET, BINARY_REMOTING, DOTNET_JMS, EJB, JMS, PHP_CLI, PHP_DRUPAL, PHP_WEB_SERVICE, PHP_WORDPRESS, POCO, POJO, PYTHON_WEB, SERVLET, SPRING_BEAN, STRUTS_ACTION, WEB, WEB_SERVICE
}
