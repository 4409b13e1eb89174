/*
 * The kinds of business transaction that TransactionMapper can be tagged with.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/** The kinds of business transactions. */
public enum BusinessTransactionType {
    /**
     * ordinal() follows this declaration order, so inserting a constant shifts the ordinals of all
     * that come after it.
     */
    EJB, HTTP, JMS, PHP_CLI, PHP_DRUPAL, PHP_WEB_SERVICE, PHP_WORDPRESS, POCO, POJO, PYTHON_WEB, SERVLET, SPRING_BEAN, STRUTS_ACTION, WEB
}
