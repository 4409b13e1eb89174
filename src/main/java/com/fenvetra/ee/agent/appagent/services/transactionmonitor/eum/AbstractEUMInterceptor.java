/*
 * Opens and closes an end-user-monitoring context around an intercepted call. On entry, if
 * monitoring is active and the thread's EUM context holds no valid transaction, it gets the
 * request and response from the subclass's extractArguments. It drops either object if its class
 * does not match, then initializes the context for servlets and attaches both objects. Entry
 * returns true only when it started the context. That value comes back as the state on exit, where
 * only a non-null state ends the context, so nested calls leave it open. With debug logging on, a
 * per-thread depth counter prefixes each log line.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestDataInjector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.TransactionRequestReflector;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public abstract class AbstractEUMInterceptor extends AbstractInterceptor {

    private static final String[] strings =
            new String[]{decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
                         decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
                         decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};

    private static final Logger logger = Logger.getLogger(decodeString(decodeChars("")));

    /**
     * Extracts the request and the response from the interceptor arguments.
     *
     * @param args the interceptor arguments
     * @return array of 2 objects, the request and the response
     * @throws ReflectionException2 if arguments cannot be extracted
     */
    protected abstract Object[] extractArguments(Object[] args) throws ReflectionException2;

    /**
     * Called when the target method is entered.
     */
    public Object onMethodBeginTracked(Object invokedMethodName, String className, String methodName,
                                       Object[] args, int interceptorID) {
        // When monitoring is off, the null return and the early return on exit mean the context is
        // never touched.
        if (!EumConfigManager.getInstance().isEumActive()) return null;

        // Depth is only counted while debug is on; exit decrements it under the same guard so
        // begin and end stay balanced.
        if (logger.isDebugEnabled()) { // keep count of nesting for debug purposes
            initDepth();
            depth.set(depth.get() + 1);
        }

        final EUMContext ctx = TransactionMonitorAgentService.getTransactionMonitor().getEumContext();
        // With debug on, nested calls go on so they can be logged, but the check before
        // initializing still makes them return null.
        if (ctx.isValidTransaction() && !logger.isDebugEnabled()) { // only let the first one go
            return null;
        }
        Object request = null;
        Object response = null;
        try {
            final Object[] actualArgs = extractArguments(args);
            // Subclass contract: extractArguments returns null or an array whose first two
            // elements are the request and the response.
            assert actualArgs == null || actualArgs.length >= 2;
            if (actualArgs != null) {
                request = actualArgs[0];
                response = actualArgs[1];
                // A request or response of an unrecognized class is set to null with a warning, so
                // the context is still initialized but not attached.
                if (!TransactionRequestReflector.getInstance().isLoadedTargetClass(request)) {
                    logger.warn(strings[8] + request.getClass().getName());
                    request = null;
                }
                if (!RequestDataInjector.getInstance().matchesClass(response)) {
                    logger.warn(strings[8] + response.getClass().getName());
                    response = null;
                }
            }
        } catch (ReflectionException2 e) {
            if (!e.isSilent()) {
                logger.error(strings[6], e);
            }
            return null;
        }
        if (logger.isDebugEnabled()) logger.debug(depthPrefix() + strings[7] + describe
                (className, methodName, request));

        // Only the outermost call gets here with no valid transaction; returning true makes exit
        // end the context it opened.
        if (!ctx.isValidTransaction()) {
            ctx.init(EUMConstants.ContextInitType.SERVLET);
            if (request != null && response != null) { // this call will attach the transaction context
                ctx.attach(request, response, TransactionRequestReflector.getInstance(),
                           RequestDataInjector.getInstance());
            }
            return true;
        } else if (logger.isDebugEnabled()) {
            logger.debug(depthPrefix() + strings[5]);
        }

        return null;
    }

    /**
     * Called when the target method is exited.
     */
    @Override
    public void onMethodEndTracked(final Object objectIntercepted,
                              final Object returnValue,
                              final String className,
                                   final String methodName, Object[] args, final Throwable exception,
                              final Object state, final int interceptorID) {
        if (!EumConfigManager.getInstance().isEumActive()) return;

        if (logger.isDebugEnabled()) {
            Object request = null;
            try {
                // Arguments are extracted again only to describe the call in the debug log, so a
                // failure is ignored.
                final Object[] actualArgs = extractArguments(args);
                if (actualArgs != null) {
                    request = actualArgs[0];
                }
            } catch (ReflectionException2 e) {
                // ignore
            }
            logger.debug(depthPrefix() + strings[3] + describe(className, methodName, request));
        }
        // A non-null state means this invocation's begin initialized the context, so this
        // invocation is the one that ends it.
        if (state != null) { // end the transaction
            final EUMContext ctx = TransactionMonitorAgentService.getTransactionMonitor().getEumContext();
            ctx.end();
        } else {
            if (logger.isDebugEnabled()) logger.debug(depthPrefix() + strings[4]);
        }

        if (logger.isDebugEnabled()) {
            initDepth();
            depth.set(depth.get().intValue() - 1);
        }
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        // The exit callback is required, because only it ends the context opened on entry.
        return true;
    }

    /**
     * Parameters are passed to onMethodBegin.
     */
    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        // Entry needs the intercepted arguments to find the request and response.
        return true;
    }

    /**
     * Builds a debug description from the class and method names and then the request path from
     * the reflector, or a fixed string when there is no request.
     */
    private String describe(String className, String methodName, Object request) {
        return className + "" + methodName + strings[0] + strings[2] + (request != null ?
                TransactionRequestReflector.getInstance().getPath
                        (request) : strings[1]);
    }

    /**
     * Created on first use by initDepth; each thread keeps its own nesting count.
     */
    private static ThreadLocal<Integer> depth;

    private static String depthPrefix() {
        initDepth();
        return StringUtils.intToString(depth.get());
    }

    private static void initDepth() {
        // Each thread's count starts at 0 the first time it is read.
        if (depth == null) depth = new ThreadLocal<Integer>();
        if (depth.get() == null) depth.set(0);
    }


    /**
     * A one-character input has that character XORed with 119; other lengths come back unchanged,
     * as a fresh array that the caller may modify.
     */
    private static char[] decodeChars(String targetString) {
        final char[] chars = targetString.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 119);
        }
        return chars;
    }

    /**
     * XORs each character in place with a key chosen by index mod 5: 0→16, 1→87, 2→60, 3→42,
     * 4→119, so index 6 uses 87. The result is interned.
     */
    private static String decodeString(char[] chars) {
        final int length = chars.length;
        for (int i = 0; length > i; i++) {
            chars[i] = (char) (chars[i] ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 119 : 42 :
                                        60 : 87 : 16));
        }
        return new String(chars).intern();
    }
}
