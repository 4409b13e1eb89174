/*
 * Writes a correlation header into an outgoing Thrift binary protocol writer at method entry. It
 * relies on the exit call already present on the explicit transaction context rather than creating
 * one, and it has no handler, snapshot or exit capture. captureEntry decides whether to inject,
 * injectCorrelation writes through reflective calls on the intercepted writer, and isValidTarget
 * picks the write overload, caching that choice per class. Encoding, reflection and runtime
 * failures set the instance's failed flag, which stops later injection.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExecutionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.collections.ReferenceCache;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class ThriftBinaryProtocolCorrelationWriterInterceptor extends ExitCallInterceptor {

    /**
     * Maps a writer class to byteBufferWriter or bytesWriter; only classes that expose one of the
     * two overloads are stored.
     */
    private final ReferenceCache<Class, String> writerTypeCache = new ReferenceCache<Class, String>();

    private static final int interceptorId;
    private static final String name;
    public static final String description;
    private static final Logger logger;

    /**
     * Injection is skipped while the guard reports active, and injectCorrelation releases it in
     * finally whatever the outcome.
     */
    private static final RecursionGuard guard;

    public static final String byteBufferWriter;
    public static final String bytesWriter;

    private static final String[] strings;

    /**
     * Once true, captureEntry does nothing more for the life of this instance; clearCache does not
     * reset it.
     */
    private boolean failed = false;

    static {
        description = decodeString(prepareChars(""));
        name = decodeString(prepareChars(""));
        strings = new String[]{
                decodeString(prepareChars("")),
                decodeString(prepareChars("")),
                decodeString(prepareChars("")),
                decodeString(prepareChars("")),
                decodeString(prepareChars("")),
                decodeString(prepareChars("")),
                decodeString(prepareChars("")),
                decodeString(prepareChars("")),
                decodeString(prepareChars("")),
                decodeString(prepareChars("")),
                decodeString(prepareChars("")),
                decodeString(prepareChars("")),
                decodeString(prepareChars("")),
                decodeString(prepareChars("")),
                decodeString(prepareChars("")),
                decodeString(prepareChars(""))
        };
        interceptorId = FastInterceptorClassRegistry.Id.ThriftBinaryProtocolCorrelationWriterInterceptor.ordinal();
        logger = Logger.getLogger(decodeString(prepareChars("")));

        guard = new RecursionGuard(null);

        // Besides null, isValidTarget returns only these two references, which lets
        // injectCorrelation compare against them with ==.
        byteBufferWriter = decodeString(prepareChars("")).intern();
        bytesWriter = decodeString(prepareChars("")).intern();
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    protected ExitCall createExitCallState(TransactionContext2 ass,
                                           com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor interceptor, Object ote,
                                           String cn, String mn, Object[] aras, int l) {
        // Returns no state, and the next methods report no backend and no snapshot; the exit call
        // used in captureEntry is read from the context, not built here.
        return null;
    }

    @Override
    protected boolean isSnapshotActive() {
        return false;
    }

    @Override
    protected boolean requiresBackend(ExitCall exitCallState) {
        return false;
    }

    @Override
    protected ExitCallResult createHandler(Object fi, String className,
                                           String mn, Object[] aras, Throwable potentialException,
                                           Object interceptorState, ExecutionContext apis, ExitCall exitCall) {
        return null;
    }

    @Override
    protected boolean shouldCaptureEntry(int matchPointTrigger) {
        // Entry capture is on for every trigger and exit capture is off, so captureEntry is the
        // only hook that does any work.
        return true;
    }

    @Override
    protected boolean shouldCaptureExit(int matchPointTrigger) {
        return false;
    }

    @Override
    protected void captureEntry(Object fi, String className,
                                String mn, Object[] aras, Throwable potentialException,
                                Object interceptorState, TransactionContext4 explicitTransactionContext,
                                int matchPointTrigger) {
    	
    	boolean debug = AgentFlags.branchFlag != 0;
        // Injection runs only when no earlier attempt failed and the property named by strings[15]
        // is off.
        if (!failed && !TransactionMonitorAgentService.getTransactionMonitor()
                .isPropertyEnabled(strings[15])) {

            if (explicitTransactionContext != null) {
                ExitCall currentState = explicitTransactionContext.getExitCall();
                if (currentState != null) {
                    // The current exit call must be a THRIFT one or have the target type held in
                    // strings[13]; any other exit call gets no header.
                    if (currentState.getExitPointType() == TransactionExitPointType.THRIFT
                            || StringUtils.isEqual(currentState.getTargetType(),
                            strings[13])) {

                        if (!guard.isActive()) {
                            injectCorrelation(fi, explicitTransactionContext);
                        }
                    }
                }
            }

            // With debug logging on, logs why no header was written: a missing context, a missing
            // exit call, or a non-THRIFT exit point type.
            if (logger.isDebugEnabled()) {
                if (explicitTransactionContext == null) {
                    logger.debug(strings[11]);
                    if (!debug) return;
                }
                if (explicitTransactionContext.getExitCall() == null) {
                    logger.debug(strings[14]);
                    if (!debug) return;
                }
                if (explicitTransactionContext.getExitCall().getExitPointType() != TransactionExitPointType.THRIFT) {
                    logger.debug(strings[12] + explicitTransactionContext.getExitCall().getExitPointType());
                }
            }
        }
    }

    @Override
    protected void captureExit(ExitCall exitCallState,
                               Object fi, String className, String mn, Object[] aras,
                               Throwable potentialException, Object interceptorState, SnapshotExitCall sec) {
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.THRIFT;
    }

    public static void clearCache() {
        // Clears the recursion guard only; the per-instance writer cache and failed flag are
        // untouched.
        guard.clear();
    }

    private void injectCorrelation(Object fi, TransactionContext4 ctx) {
        // A null instance, or a class with neither write overload, is skipped silently and leaves
        // failed unchanged.
        if (fi == null) {
            return;
        }
        String actualWriterType = isValidTarget(fi);
        if (actualWriterType == null) {
            return;
        }
        try {
            // A null context falls back to the disabled header; the header text is then encoded
            // with the charset named by strings[1].
            String correlationHeader = (ctx != null ? CorrelationHelper.createCorrelationHeader(ctx, ctx.getExitCall()) : CorrelationHelper.getDisabledHeader());
            byte[] correlationHeaderBytes = correlationHeader.getBytes(strings[1]);

            // Three reflective writes run on the same writer in this order, each with exact
            // parameter types: a byte value, then NULL_SHORT, then the header bytes.
            ReflectionUtil.invokeMethodWithTypes(fi, strings[8], byteParamTypes, byteArgs);
            ReflectionUtil.invokeMethodWithTypes(fi, strings[2], shortParamTypes, shortArgs);
            writeHeader:
            {
                // The overload follows what isValidTarget found: a ByteBuffer wrapping the encoded
                // bytes, or the byte array itself.
                if (actualWriterType == byteBufferWriter) {
                    ReflectionUtil.invokeMethodWithTypes(fi, strings[5], byteBufferParamTypes,
                            new Object[]{ByteBuffer.wrap(correlationHeaderBytes)});
                    if ((AgentFlags.branchFlag == 0)) {
                        break writeHeader;
                    }
                }
                if (actualWriterType == bytesWriter) {
                    ReflectionUtil.invokeMethodWithTypes(fi, strings[5], byteArrayParamTypes,
                            new Object[]{correlationHeaderBytes});
                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug(strings[0] + correlationHeader + strings[3]
                        + correlationHeaderBytes.length + strings[6] + actualWriterType);
            }
        } catch (UnsupportedEncodingException unsupportedEncodingException) {
            // Encoding, reflection and runtime failures each set failed; a suppressed reflection
            // error is not logged but still sets it.
            logger.error(strings[4], unsupportedEncodingException);
            failed = true;
        } catch (ReflectionException2 reflectionException) {
            if (!reflectionException.isSuppressed()) {
                logger.error(strings[9], reflectionException);
            }
            failed = true;
        } catch (RuntimeException runtimeException) {
            logger.error(strings[10], runtimeException);
            failed = true;
        } catch (Throwable e) {
            // Any other throwable, such as an Error, is logged without setting failed, so the next
            // entry tries again.
            logger.error(strings[7], e);
        } finally {
            guard.release();
        }
    }

    /**
     * Uses the cached answer if present, else asks for a public method named strings[5] taking a
     * ByteBuffer, then one taking byte[], so the ByteBuffer form wins when both exist. Classes
     * with neither are not cached and are looked up again on every call.
     */
    private String isValidTarget(Object fi) {
        String writerType = null;
        Class cl = fi.getClass();
        writerType = writerTypeCache.get(cl);
        if (writerType == null) {
            try {
                cl.getMethod(strings[5], ByteBuffer.class);
                writerType = byteBufferWriter;
                writerTypeCache.put(cl, writerType);
            } catch (NoSuchMethodException bbNoSuchException) {
                try {
                    cl.getMethod(strings[5], byte[].class);
                    writerType = bytesWriter;
                    writerTypeCache.put(cl, writerType);
                } catch (NoSuchMethodException bytesNoSuchException) {
                    writerType = null;
                }
            }
        }
        return writerType;
    }

    private static char[] prepareChars(String s) {
        char[] rawChars = s.toCharArray();
        // Only one-character strings get this extra XOR before decodeString; longer strings pass
        // through unchanged.
        if (rawChars.length == 1) {
            rawChars[0] ^= 17;
        }
        return rawChars;
    }

    // Decodes an obfuscated string constant.
    private static String decodeString(char[] chars) {
        // Each char is XORed in place with a key picked by its index modulo five, e.g. index 6
        // uses the second key, and the result is interned.
        for (int i = 0, length = chars.length; i < length; i++) {
            switch (i % 5) {
            case 0:
                chars[i] ^= 40;
                break;
            case 1:
                chars[i] ^= 108;
                break;
            case 2:
                chars[i] ^= 10;
                break;
            case 3:
                chars[i] ^= 91;
                break;
            default:
                chars[i] ^= 17;
            }
        }
        return new String(chars).intern();
    }

    /**
     * These fields are initialized after the static block, in textual order, and are read only
     * when injectCorrelation runs; the decoded text must parse as a decimal byte or class
     * initialization fails with NumberFormatException.
     */
    private static final Object[] byteArgs = new Object[]{Byte.valueOf(decodeString(prepareChars("")))};
    private static final Class[] byteParamTypes = new Class[]{Byte.TYPE};
    private static final Class[] shortParamTypes = new Class[]{Short.TYPE};
    private static final Object[] shortArgs = new Object[]{ThriftMonitorBootstrap.NULL_SHORT};
    private static final Class[] byteBufferParamTypes = new Class[]{ByteBuffer.class};
    private static final Class[] byteArrayParamTypes = new Class[]{byte[].class};
}
