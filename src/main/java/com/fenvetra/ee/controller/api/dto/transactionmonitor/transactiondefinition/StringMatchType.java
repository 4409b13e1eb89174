package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/** How a {@link StringMatch} compares its pattern with a string. */
public enum StringMatchType {
    EQUALS, STARTSWITH, ENDSWITH, CONTAINS, INLIST, IS_NOT_EMPTY, WILDCARD_MATCH
}
