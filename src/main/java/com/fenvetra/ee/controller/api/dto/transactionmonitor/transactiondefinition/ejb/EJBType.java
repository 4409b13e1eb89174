package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ejb;

/** The kind of enterprise bean an {@link EJBMatchRule} applies to. */
public enum EJBType {
    SESSION, ENTITY, MESSAGE_DRIVEN
}
