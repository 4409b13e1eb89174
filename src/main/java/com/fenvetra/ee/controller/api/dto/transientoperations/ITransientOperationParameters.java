package com.fenvetra.ee.controller.api.dto.transientoperations;

/** The parameters of an operation of a transient session. */
public interface ITransientOperationParameters {
}
