/*
 * Turns calls on an HttpURLConnection into HTTP exit points for the transaction monitor. When a
 * hooked call starts, createExitCallState reads the connection's URL, builds an HttpIdentity from
 * it and wraps that identity in an EndUserMonitoringDelegate. A null identity means no exit call
 * is made. When the call is snapshotted, captureExit casts the exit call back to that delegate and
 * copies the identity into the snapshot's detail string, so these two methods depend on each
 * other's types. Entry and exit capture are declined for every hook ID, while snapshots, detail
 * collection and a backend are always requested.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExecutionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.HttpURLConnection;
import java.net.URL;

public class HttpExitCallInterceptor extends ExitCallInterceptor {

	public HttpExitCallInterceptor() {
		super();
	}

	@Override
	protected boolean shouldCaptureEntry(int hookID) {
		// Declines entry capture whatever the hook ID.
		return false;
	}

	@Override
	protected boolean shouldCaptureExit(int hookID) {
		// Declines exit capture whatever the hook ID.
		return false;
	}

	@Override
	protected boolean isSnapshotActive() {
		return true;
	}

	@Override
	protected boolean shouldCollectDetails() {
		return true;
	}

	@Override
	protected boolean requiresBackend(ExitCall exitCall) {
		return true;
	}

	@Override
	protected void captureEntry(Object invokedObject, String className,
			String methodName, Object[] args, Throwable thrown,
			Object returnValue, TransactionContext4 txContext, int hookID) {
		// nothing to do
	}

	protected HttpIdentity buildUrlInfo(Object invokedObject,
			String className, String methodName, Object[] args) {
		// The cast assumes the hooked object is an HttpURLConnection; any other receiver throws
		// ClassCastException here, before the URL is read.
		HttpURLConnection connection = (HttpURLConnection) invokedObject;
		URL url = connection.getURL();
		return HttpEndpointFactory.fromUrl(url);
	}

	@Override
	protected void captureExit(ExitCall exitCall, Object invokedObject,
			String className, String methodName, Object[] args,
			Throwable thrown, Object returnValue, SnapshotExitCall snapshotExitCall) {
		// The cast holds when the exit call came from createExitCallState in this class, which
		// returns only an EndUserMonitoringDelegate or null.
		EndUserMonitoringDelegate delegate = (EndUserMonitoringDelegate)exitCall;
		HttpIdentity urlInfo = delegate.getHttpIdentity();
		if (LOG.isDebugEnabled()) {
			// The message is built inside the debug check, so the concatenation costs nothing when
			// debug logging is off.
			LOG.debug(new StringBuilder().append(decodedStrings[0]).append(this.getClass().getSimpleName()).append(decodedStrings[1]).append(urlInfo).toString());
		}
		// urlInfo is not null-checked here because createExitCallState builds a delegate only from
		// a non-null identity.
		snapshotExitCall.setDetailString(urlInfo.getIdentity());
	}

	@Override
	protected TransactionExitPointType getExitPointType() {
		return TransactionExitPointType.HTTP;
	}

	@Override
	public String getName() {
		return interceptorName;
	}

	@Override
	public String getDescription() {
		return interceptorDescription;
	}

	@Override
	protected ExitCall createExitCallState(TransactionContext2 txContext2,
			ExitCallInterceptor interceptor, Object invokedObject, String className,
			String methodName, Object[] args, int hookID) {
		HttpIdentity urlInfo = buildUrlInfo(invokedObject, className, methodName, args);
		// Don't generate exit points for incomplete info.
		if (null == urlInfo) {
			return null;
		}
		// The delegate carries both this interceptor and the identity, and captureExit later reads
		// the identity back from it.
		EndUserMonitoringDelegate delegate = new EndUserMonitoringDelegate(this, urlInfo);
		return delegate;
	}

	@Override
	public int getInterceptorId() {
		return interceptorTypeId;
	}

	@Override
	protected ExitCallResult createHandler(Object invokedObject, String className,
			String methodName, Object[] args, Throwable thrown,
			Object returnValue, ExecutionContext executionContext, ExitCall exitCallState) {
		// No per-call handler is built; every call gets the default result from ProbeUtil.
		return ProbeUtil.getDefaultResult();
	}

	/**
	 * The ID is the position of HTTPResponseTimeInterceptor in the registry's Id enum, so
	 * reordering that enum changes this value.
	 */
	private static final int interceptorTypeId = FastInterceptorClassRegistry.Id.HTTPResponseTimeInterceptor.ordinal();

	private static final String interceptorDescription = decodeString(prepareChars(""));

	private static final String interceptorName = decodeString(prepareChars(""));

	private static final Logger LOG =
		Logger.getLogger(decodeString(prepareChars("")));
	private static final String[] decodedStrings;
    static {
        // Holds the two message fragments that captureExit places around the class name and the
        // identity.
        String[] strings = new String[2];
        strings[0] = decodeString(prepareChars(""));
        strings[1] = decodeString(prepareChars(""));
        decodedStrings = strings;
    }
	/**
	 * A one-character input is XORed with 0x7c before decodeString runs; longer inputs pass
	 * through unchanged.
	 */
	private static char[] prepareChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 0x7c);
        }
        return chars;
    }
    private static String decodeString(char[] encoded1) {
        // Each character is XORed in place with one of five keys chosen by its index modulo 5. For
        // example, index 7 gives 7 % 5 = 2 and key 0x12.
        for (int i = 0, length = encoded1.length; i < length; ++i) {
            switch (i % 5) {
                case 0:
                    encoded1[i] = (char) (encoded1[i] ^ 0x53);
                    break;
                case 1:
                    encoded1[i] = (char) (encoded1[i] ^ 0x67);
                    break;
                case 2:
                    encoded1[i] = (char) (encoded1[i] ^ 0x12);
                    break;
                case 3:
                    encoded1[i] = (char) (encoded1[i] ^ 0x5e);
                    break;
                default:
                    encoded1[i] = (char) (encoded1[i] ^ 0x7c);
            }
        }
        // Interning makes equal results share one String instance.
        return new String(encoded1).intern();
    }
}
