/*
 * Checks how ErrorFactory turns throwables and HTTP status codes into ErrorDetails. A caught
 * exception becomes a THROWABLE error wrapped in a CachedErrorDecorator around a
 * ThrowableLogEntry, keyed by its exception class. An ErrorRecord linked to that entry shares the
 * entry's key and error id. An HTTP status inside an HttpErrorCode range becomes a server or
 * client error, and both are keyed by the error code.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpClientError;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpServerError;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ThrowableLogEntry;

import java.io.IOException;

import org.junit.Test;

public class ErrorFactoryTest {

    @Test
    public void anExceptionCaughtInATransactionBecomesAThrowableErrorKeyedByItsClass() {
        // The second argument is stored as the error's cached path.
        ErrorDetails error = ErrorFactory.create(new IllegalStateException("boom"), "Checkout");

        assertEquals(ErrorType.THROWABLE, error.getType());
        assertEquals(IllegalStateException.class.getName(), error.getName());
        assertEquals("boom", error.getMessage());
        assertEquals("Checkout", error.getCachedPath());
        // The cast holds because create returns the decorator that wraps the log entry.
        assertTrue(((CachedErrorDecorator) error).getDelegate() instanceof ThrowableLogEntry);
    }

    @Test
    public void errorsOfOneExceptionClassShareAKeyAndOthersDoNot() {
        // Creates errors that differ in message and path but share a class. fromThrowable must
        // still give the same key as create, so the key rests on the exception class alone.
        ErrorDetails first = ErrorFactory.create(new IllegalStateException("a"), null);
        ErrorDetails second = ErrorFactory.fromThrowable(new IllegalStateException("b"), "elsewhere");
        // An IOException with the same message as the first error gets a different key, because
        // its class differs.
        ErrorDetails other = ErrorFactory.create(new IOException("a"), null);

        assertEquals(first.getErrorKey(), second.getErrorKey());
        assertNotEquals(first.getErrorKey(), other.getErrorKey());
    }

    @Test
    public void theStackTraceRecordOfAThrowableKeepsItsKeyAndId() {
        ThrowableLogEntry entry = (ThrowableLogEntry) ((CachedErrorDecorator) ErrorFactory.create(new RuntimeException(), null)).getDelegate();
        ErrorRecord record = new ErrorRecord(entry);
        // The entry must be linked to its record before the id is read through the entry.
        entry.setRecord(record);
        // The id is set on the record only; reading 42 from the entry shows that the entry takes
        // its id from the linked record.
        record.setErrorId(42L);

        assertEquals(ErrorType.STACK_TRACE, record.getType());
        assertEquals(entry.getErrorKey(), record.getErrorKey());
        assertEquals(42L, entry.getErrorId());
        assertEquals(record, entry.getErrorRecord());
    }

    @Test
    public void anHttpErrorStatusIsAServerOrClientErrorKeyedByItsErrorCode() {
        // One error code named Errors covering statuses 400 to 599.
        HttpErrorCode code = new HttpErrorCode("Errors", 400, 599, false);

        // As asserted below, 503 becomes an HttpServerError and 404 an HttpClientError.
        ErrorDetails server = ErrorFactory.createError(code, "503");
        ErrorDetails client = ErrorFactory.createError(code, "404");

        assertTrue(server instanceof HttpServerError);
        assertTrue(client instanceof HttpClientError);
        assertEquals("Errors", server.getName());
        assertEquals("503", server.getMessage());
        // Both statuses fall in the same code, so their keys are equal despite their different
        // types.
        assertEquals(server.getErrorKey(), client.getErrorKey());
    }
}
