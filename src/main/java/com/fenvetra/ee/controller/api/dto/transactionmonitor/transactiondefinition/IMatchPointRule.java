package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/** A rule that decides whether an invocation is an entry point of a business transaction. */
public interface IMatchPointRule {
    boolean isEnabled();

    boolean isExcluded();
}
