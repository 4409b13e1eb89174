/*
 * Adds a transaction correlation header to an outgoing target object when the intercepted method
 * is entered. captureEntry asks getCorrelationHeader for a header built from the thread's
 * transaction context and its active exit call. It then sorts the target by its exact runtime
 * class name. For one class it writes the serialized header bytes straight into the target through
 * a reflective call. For the other it builds a correlation id object through a reflective static
 * factory and appends it to the target's header list. Both paths serialize through
 * buildHeaderBuffer into a per-thread reusable byte array and pass reflective arguments through
 * per-thread arrays, while the remaining exit-call hooks return fixed values or do nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExecutionContext;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * Extends ExitCallInterceptor but creates no exit call of its own; it reads the exit call already
 * held by the TransactionContext4 passed to captureEntry.
 */
public class CqlRemotingOutgoingCorrelationInterceptor extends ExitCallInterceptor {

    /**
     * Ordinal of this interceptor's registry entry, returned by getInterceptorId.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.CQLRemotingOutgoingCorrelationInterceptor.ordinal();
    private static final String name = decodeChars(prepareChars(""));
    private static final String description = decodeChars(prepareChars(""));

    private static final Logger log = Logger.getLogger(decodeChars(prepareChars("")));
    private static final String plainTypeName = decodeChars(prepareChars(""));
    private static final String wrappedTypeName = decodeChars(prepareChars(""));
    private static final String correlationTypeName = decodeChars(prepareChars(""));
    private static final String headerTypeName = decodeChars(prepareChars(""));

    /**
     * Parameter signature (byte array, int, int) shared by the header-writing method on plain
     * targets and by the factory in readCorrelationId; both fill slot 0 with the data array and
     * slot 2 with its used length.
     */
    private static final Class<?>[] headerParamTypes = new Class[] {byte[].class, int.class, int.class};
    /**
     * Signature of the single-List method invoked on wrapped targets in appendHeaderToList.
     */
    private static final Class<?>[] listParamTypes = new Class[] {List.class};

    /**
     * Texts looked up by index; besides log lines, entries 10, 16, 18 and 20 serve as reflective
     * method names, 13 as the charset name for header bytes and 21 as the exit point name.
     */
    private static final String[] messages = { decodeChars(prepareChars("")), // 0
                                               decodeChars(prepareChars("")), // 1
                                               decodeChars(prepareChars("")), // 2
                                               decodeChars(prepareChars("")), // 3
                                               decodeChars(prepareChars("")), // 4
                                               decodeChars(prepareChars("")), // 5
                                               decodeChars(prepareChars("")), // 6
                                               decodeChars(prepareChars("")), // 7
                                               decodeChars(prepareChars("")), // 8
                                               decodeChars(prepareChars("")), // 9
                                               decodeChars(prepareChars("")), // 10
                                               decodeChars(prepareChars("")), // 11
                                               decodeChars(prepareChars("")), // 12
                                               decodeChars(prepareChars("")), // 13
                                               decodeChars(prepareChars("")), // 14
                                               decodeChars(prepareChars("")), // 15
                                               decodeChars(prepareChars("")), // 16
                                               decodeChars(prepareChars("")), // 17
                                               decodeChars(prepareChars("")), // 18
                                               decodeChars(prepareChars("")), // 19
                                               decodeChars(prepareChars("")), // 20
                                               decodeChars(prepareChars("")), // 21
                                               decodeChars(prepareChars("")), //22
                                               decodeChars(prepareChars("")) //23
    };

    /**
     * Results of isValidTarget, used as the switch labels in captureEntry.
     */
    private static final int PLAIN_TYPE = 0;
    private static final int WRAPPED_TYPE = 1;
    private static final int OTHER_TYPE = 2;

    /**
     * Per-thread state, the header byte buffer and the reusable argument arrays, so each call
     * reuses its own thread's objects instead of allocating and no two threads write the same
     * array.
     */
    private static final ThreadLocal<HeaderBuffer> headerBuffers = new HeaderBufferThreadLocal();
    private static ThreadLocal<Object[]> listArgsHolder = new ListArgsThreadLocal();
    private static ThreadLocal<Object[]> argsHolder = new ArgsThreadLocal();

    /**
     * Leaves the target untouched when no header can be built. With flowMode 0 each matched case
     * returns right after its write. A target matching neither class name only gets a trace line
     * naming its class. The final debug line is reached when the header is null, or when flowMode
     * is nonzero.
     */
    @Override
    protected void captureEntry(Object invokedObject, String className, String methodName, Object[] objects, Throwable throwable, Object targetObject, TransactionContext4 transactionContext4, int flags) {
        String header = getCorrelationHeader(transactionContext4, invokedObject);
        if (header != null) {
            switch (isValidTarget(targetObject)) {
                case PLAIN_TYPE:
                    injectHeader(targetObject, header);
                    if (AgentFlags.flowMode == 0) {
                        return;
                    }
                case WRAPPED_TYPE:
                    appendHeaderToList(targetObject, targetObject, header);
                    if (AgentFlags.flowMode == 0) {
                        return;
                    }
                default:
                    if (log.isTraceEnabled()){
                        log.trace(messages[23] + targetObject.getClass().getName());
                    }
            }
            if (AgentFlags.flowMode == 0) {
                return;
            }
        }
        log.debug(messages[22]);
    }

    // Builds the correlation header for the active exit call, or returns null when none is available
    private String getCorrelationHeader(TransactionContext4 transactionContext4, Object invokedObject) {
        // Checks run in order: wrapper context, inner transaction context, enabled flag, exit
        // call, exit point argument. With debug off, a failed check returns null at once; with
        // debug on, it logs first and returns null when flowMode is 0.
        String header = null;
        boolean isDebug = log.isDebugEnabled();
        if (transactionContext4 == null) {
            if (!isDebug) {
                return header;
            }
            log.debug(messages[1]);
            if (AgentFlags.flowMode == 0) {
                return header;
            }
        }
        TransactionContext transactionContext = transactionContext4.getTransactionContext();
        if (transactionContext == null) {
            if (!isDebug) {
                return header;
            }
            log.debug(messages[7]);
            if (AgentFlags.flowMode == 0) {
                return header;
            }
        }

        if (!transactionContext.isEnabled()) {
            if (!isDebug) {
                return header;
            }
            log.debug(messages[2]
                + transactionContext.getIdString() + messages[0] + transactionContext.getName());
            if (AgentFlags.flowMode == 0) {
                return header;
            }
        }

        ExitCall exitCall = transactionContext4.getExitCall();

        if (exitCall == null) {
            if (!isDebug) {
                return header;
            }
            log.debug(messages[8] + transactionContext4);
            if (AgentFlags.flowMode == 0) {
                return header;
            }
        }

        // The exit point argument is only null-checked and logged; the header itself comes from
        // CorrelationHelper, built from the context and the exit call.
        String exitCallCorrelationHeader = exitCall.getExitPointArgument();
        if (exitCallCorrelationHeader == null) {
            if (!isDebug) {
                return header;
            }
            log.debug(messages[3] + transactionContext4);
            if (AgentFlags.flowMode == 0) {
                return header;
            }
        }

        if (isDebug) {
            log.debug(messages[5] + exitCall + messages[6] + exitCallCorrelationHeader);
        }

        header = CorrelationHelper.buildCorrelationHeader(transactionContext4, exitCall);
        // For invoked objects that CqlCorrelationHelper.isTargetClass accepts, the fixed suffix in
        // messages[4] is appended to the built header.
        if (CqlCorrelationHelper.isTargetClass(invokedObject)) {
            header = header + messages[4];
        }
        return header;

    }

    /**
     * Empty: nothing is recorded or changed after the intercepted call returns.
     */
    @Override
    protected void captureExit(final ExitCall callState, final Object invokedObject, final String className, final String methodName, final Object[] objects, final Throwable throwable, final Object thisObject, final SnapshotExitCall callDetails) {

    }

    /**
     * No exit call state is created here; captureEntry reads the existing one from
     * TransactionContext4.
     */
    @Override
    protected ExitCall createExitCallState(final TransactionContext2 transactionContext2, final ExitCallInterceptor logicalExitCallInterceptor, final Object invokedObject, final String className, final String methodName, final Object[] objects, final int flags) {
        return null;
    }

    /**
     * Reported as a custom exit point named by messages[21], needing no backend, snapshot or
     * collected details.
     */
    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected String getExitPointName() {
        return messages[21];
    }

    @Override
    protected boolean requiresBackend(final ExitCall exitCall) {
        return false;
    }

    @Override
    protected boolean isSnapshotActive() {
        return false;
    }

    @Override
    protected boolean shouldCollectDetails() {
        return false;
    }

    /**
     * Entry capture is reported as off and exit capture as on, whatever the flags.
     */
    @Override
    protected boolean shouldCaptureEntry(final int flags) {
        return false;
    }

    @Override
    protected boolean shouldCaptureExit(final int flags) {
        return true;
    }

    /**
     * No handler is created for any call.
     */
    @Override protected ExitCallResult createHandler(final Object invokedObject, final String className, final String methodName, final Object[] objects, final Throwable throwable, final Object targetObject, final ExecutionContext context, final ExitCall exitCall) {
        return null;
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

    /**
     * Both return true, so call parameters are passed at method begin and the return value at
     * method end.
     */
    @Override
    public boolean shouldPassParamsToOnMethodBegin(){
        return true;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd(){
        return true;
    }

    // Classifies the target by its class name
    private int isValidTarget(Object target) {
        // Compares the exact runtime class name, so a subclass of either type counts as
        // OTHER_TYPE. With flowMode 0 a plain match returns at once; otherwise the wrapped check
        // still runs, and a match there wins.
        int type = OTHER_TYPE;
        String targetClassName = target.getClass().getName();
        if (targetClassName.equals(plainTypeName)) {
            type = PLAIN_TYPE;
            if (AgentFlags.flowMode == 0) {
                return type;
            }
        }
        if (targetClassName.equals(wrappedTypeName)) {
            type = WRAPPED_TYPE;
        }
        return type;
    }

    /**
     * Writes the encoded correlation header into the target through a reflective call.
     * @param target target object
     * @param header correlation header
     */
    private void injectHeader(Object target, String header) {

        try {
            // Only slots 0 and 2 are written; slot 1 keeps whatever the thread's array already
            // holds. The byte array passed is the thread's reusable buffer, which the next
            // buildHeaderBuffer call on this thread clears and rewrites.
            Object[] args = argsHolder.get();
            HeaderBuffer headerBuffer = buildHeaderBuffer(header);
            args[0] = headerBuffer.data;
            args[2] = headerBuffer.length;
            ReflectionUtil.invokeMethod(
                target,
                messages[10],
                headerParamTypes,
                args);
        } catch (UnsupportedEncodingException e) {
            // An unsupported charset name leaves the target unchanged and is logged only at debug
            // level.
            log.debug(messages[11], e);
        } catch (ReflectionException2 e) {
            // Ignorable reflection failures are dropped silently; any other is logged as an error,
            // with the stack trace at debug level.
            if (!e.isIgnorable()) {
                log.error(messages[12] + e);
                log.debug(messages[9], e);
            }
        }
    }

    /**
     * Builds a correlation id object from the header and appends it to the target's current headers.
     * @param target target object
     * @param rawObject not used
     * @param header correlation header
     */
    private void appendHeaderToList(Object target, Object rawObject, String header) {

        Class correlationIdClass = null;
        Class headerClass = null;
        try {
            // Both classes are loaded through the target's own class loader without running their
            // static initializers, so the names resolve to the types visible to the target.
            ClassLoader classLoader = target.getClass().getClassLoader();
            correlationIdClass = Class.forName(correlationTypeName, false, classLoader);
            headerClass = Class
                .forName(headerTypeName, false, classLoader);
            HeaderBuffer headerBuffer = buildHeaderBuffer(header);
            // A null id, for example after a failed factory call, skips the append entirely.
            Object correlationId = readCorrelationId(correlationIdClass, headerBuffer);
            if (correlationId != null) {
                Object[] currentHeaders = (Object[]) ReflectionUtil.invokeNoArgMethod(
                    target,
                    messages[18]);
                if (currentHeaders != null) {
                    // A new array of the header class type, one slot longer. With 2 current
                    // headers it has 3 slots, the originals keep indexes 0 and 1, and the
                    // correlation id goes into index 2.
                    Object[] newHeaders = (Object[]) Array.newInstance(headerClass, currentHeaders.length + 1);
                    System.arraycopy(currentHeaders, 0, newHeaders, 0, currentHeaders.length);
                    newHeaders[currentHeaders.length] = correlationId;
                    // Arrays.asList gives a fixed-size list backed by newHeaders, which is handed
                    // to the target's List method.
                    List headersList = Arrays.asList(newHeaders);
                    Object[] args = listArgsHolder.get();
                    args[0] = headersList;
                    ReflectionUtil.invokeMethodOnClass(
                        target.getClass(),
                        target,
                        messages[16],
                        listParamTypes,
                        args);
                    // Clears the slot so the thread-local array does not keep the list and its
                    // headers reachable after the call.
                    args[0] = null;
                    log.debug(messages[14]);
                    if (AgentFlags.flowMode == 0){
                        return;
                    }
                }
                // Logged when no current header array came back, and after a successful append
                // when flowMode is nonzero.
                log.debug(messages[15]);
            }
        } catch (ClassNotFoundException e){
            // A class missing from the target's loader leaves the target unchanged.
            log.debug(messages[17], e);
        } catch (UnsupportedEncodingException e) {
            log.debug(messages[11], e);
        } catch (ReflectionException2 e) {
            if (!e.isIgnorable()) {
                log.error(messages[12] + e);
                log.debug(messages[9], e);
            }
        }
    }

    /**
     * Throws UnsupportedEncodingException when the charset named by messages[13] is unsupported,
     * before the thread's buffer is touched.
     */
    private HeaderBuffer buildHeaderBuffer(String header) throws UnsupportedEncodingException {
        byte[] headerBytes = header.getBytes(messages[13]);
        // Total serialized size: the header bytes plus a 4-byte length int, a 4-byte marker int
        // and a 2-byte short. A 30-byte header gives len 40.
        int len = headerBytes.length + 8 + 2;
        // Reuse the thread's buffer unless the last recorded length is smaller than needed
        HeaderBuffer headerBuffer = headerBuffers.get();
        if (headerBuffer.length < len) {
            // A replacement gets 20 spare bytes. For len 40 it is constructed with 60 and stored
            // back for later calls on this thread.
            headerBuffer = new HeaderBuffer(len + 20);
            headerBuffers.set(headerBuffer);
        }
        // Zeroes the whole array so bytes beyond len left by a longer earlier header do not
        // remain; length then records the size of this header's data.
        Arrays.fill(headerBuffer.data, (byte)0);
        headerBuffer.length = len;
        // Layout: header bytes, their length, a fixed marker, a trailing zero short
        ByteBuffer bb = ByteBuffer.wrap(headerBuffer.data);
        bb.put(headerBytes);
        bb.putInt(headerBytes.length);
        bb.putInt(-1091568946);
        bb.putShort((short)0);
        return headerBuffer;
    }

    /**
     * Creates a correlation id object from the serialized header through a reflective static call.
     * @param correlationIdClass class to invoke on
     * @param headerBuffer serialized header
     * @return the created object, or null on failure
     */
    private Object readCorrelationId(Class<?> correlationIdClass, HeaderBuffer headerBuffer) {

        Object correlationId;
        try {
            // Shares the per-thread argument array with injectHeader, and slot 1 is not set here
            // either.
            Object[] args = argsHolder.get();
            args[0] = headerBuffer.data;
            args[2] = headerBuffer.length;
            correlationId = ReflectionUtil.invokeMethodOnClass(correlationIdClass,
                correlationIdClass,
                messages[20],
                headerParamTypes,
                args);
            return correlationId;
        } catch (ReflectionException2 e) {
            if (!e.isIgnorable()) {
                log.error(messages[12] + e);
                log.debug(messages[9], e);
            }
        } catch (Exception e) {
            log.error(messages[19], e);
        }
        return null;
    }

    /**
     * Only a single-character input is changed, by one extra XOR of that character with 0x6c;
     * longer inputs are returned as their unchanged char arrays.
     */
    private static char[] prepareChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x6c;
        }
        return chars;
    }

    // Reverses the build-time string obfuscation
    private static String decodeChars(char[] chars) {
        // Each character is XORed in place with one of five fixed keys chosen by its position
        // modulo 5. The result is interned, so equal results share one String instance.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 89;
                    break;
                case 1:
                    key = 20;
                    break;
                case 2:
                    key = 25;
                    break;
                case 3:
                    key = 27;
                    break;
                default:
                    key = 108;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
