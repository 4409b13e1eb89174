package com.fenvetra.ee.controller.api.dto.transientoperations;

/** The result of an operation of a transient session. */
public interface ITransientOperationResult {
}
