package com.fenvetra.ee.controller.api.dto.transientoperations;

/** TODO */
public interface ITransientOperationResult {
}
