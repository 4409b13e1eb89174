package com.fenvetra.ee.util.spi;

/**
 * The outcome of one exchange with the controller.
 */
public interface ControllerResponse {

    /** The controller answered with an error status. */
    boolean isError();

    /** The request could not be sent or its answer not read. */
    boolean isFailed();

    boolean isCancelled();

    boolean isAborted();

    boolean isUnreachable();

    boolean isWarningSuppressed();

    String getMessage();

    String getErrorMessage();

    String getStatusText();

    String getBody();

    Throwable getError();

    int getStatus();
}
