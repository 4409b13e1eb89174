/*
 * Adds a correlation value to outgoing Spring RMI invocations rather than recording an exit call
 * of its own. createExitCallState and createHandler return null, snapshots and backends are off,
 * and the exit point type is fixed to RMI. captureEntry builds header text from the running
 * transaction context and its exit call, or a default header when there is no context.
 * attachCorrelationId then writes that text into the object received as result. It either puts the
 * text in a header map read by reflection or passes it to a two-argument method on that object.
 * ReflectionException2 failures are logged unless suppressed and are not thrown on.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExecutionContext;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.Serializable;
import java.util.Map;

public class SpringRmiClientCorrelationInterceptor extends ExitCallInterceptor {
    /**
     * Ordinal of SpringRMIClientCorrelationInterceptor in FastInterceptorClassRegistry.Id;
     * reordering that enum changes the id.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.SpringRMIClientCorrelationInterceptor.ordinal();

    private static final String[] strings;
    private static final String name;
    private static final String description;
    private static final Logger log;
    /**
     * Signature (String, Serializable) used to find the method invoked on the target when it has
     * no header map.
     */
    private static final Class[] paramTypes;

    public SpringRmiClientCorrelationInterceptor() {
    }
    
     @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        // The correlation is written into the object passed to captureEntry as result, so the
        // return value must reach method end.
        return true;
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
    protected ExitCall createExitCallState(TransactionContext2 runningTxCtx, ExitCallInterceptor eci,
                                           Object invokee, String className, String methodName, Object[] args, int invocableId) {
        // Null: this interceptor records no exit call of its own.
        return null;
    }

    @Override
    protected boolean isSnapshotActive() {
        return false;
    }

    @Override
    protected boolean requiresBackend(ExitCall exitCall) {
        // No backend is resolved for any call here.
        return false;
    }

    @Override
    protected ExitCallResult createHandler(Object invokee, String className, String methodName, Object[] methodArgs, Throwable methodThrowable, Object outObject, ExecutionContext ec, ExitCall exitCall) {
        // No handler object is produced for any exit call here.
        return null;
    }

    @Override
    protected boolean shouldCaptureEntry(int invocableId) {
        // Reports no entry capture and exit capture on; the correlation work itself is in
        // captureEntry.
        return false;
    }

    @Override
    protected boolean shouldCaptureExit(int invocableId) {
        return true;
    }

    @Override
    protected void captureEntry(Object invokee, String className, String methodName, Object[] methodArgs, Throwable methodThrowable, Object result, TransactionContext4 originalTxContext, int invocableId) {
        // get the correlation id
        String correlationId = null;

        try {
            // With a context, the header is built from it and its current exit call. Without one,
            // CorrelationHelper supplies a default header.
            if (originalTxContext != null) {
                correlationId = CorrelationHelper.createCorrelationHeader(originalTxContext, originalTxContext.getExitCall());
            }
            else {
                correlationId = CorrelationHelper.createDefaultCorrelationHeader();
            }

            //attach the correlation id to the outbound request
            attachCorrelationId(result, correlationId);
        }
        catch (ReflectionException2 e) {
            // Suppressed reflection errors are dropped silently, others are logged with the
            // exception. Either way the call continues without a correlation value attached.
            if (!e.isSuppressed()) {
                log.warn(strings[0], e);
            }
        }
    }


    @Override
    protected void captureExit(ExitCall exitCallIdentity, Object invokee, String className, String methodName, Object[] methodArgs, Throwable methodThrowable, Object result, SnapshotExitCall snapshotExitCall) {
        // no-op - all work is performed in captureEntry
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        // Fixed RMI type, independent of any handler, since createHandler returns null.
        return TransactionExitPointType.RMI;
    }


    /**
     * Tries to attach the correlation id to the given outbound request object.
     *
     * @throws ReflectionException2 if the object cannot be accessed reflectively
     */
    private void attachCorrelationId(Object result, String correlationId) throws ReflectionException2 {
        // A null target only produces a debug line; nothing is attached and no exception is
        // raised.
        if (result == null) {
          if(log.isDebugEnabled()){
            log.debug(strings[9] + correlationId + strings[6]);
          }
          return;
        }

        // Reads the field named by strings[4] from the target. A null value selects the method
        // path below. On both the method and the map path the correlation goes in under the key
        // strings[8].
        Map headerMap = (Map) ReflectionUtil.getFieldValue(result, strings[4], true);

        // if it doesn't have headers
        if (headerMap == null) {
            // hand the correlation key and id to the object's method instead
            ReflectionUtil.invokeMethod(result, strings[7], paramTypes, new Object[]{strings[8], correlationId});
            // On the method path, control returns here when debug is off. With debug on it logs,
            // then returns unless AgentFlags.controlFlag is set.
            if (!log.isDebugEnabled()) {
                return;
            }
            log.debug(strings[3] + correlationId + strings[1] + strings[2]);
            if (!AgentFlags.controlFlag) {
                return;
            }
        }
        // just add the correlation key to the map
        headerMap.put(strings[8], correlationId);
        // Debug output names which path was used through strings[5] here and strings[2] on the
        // method path.
        if(log.isDebugEnabled()) {
            log.debug(strings[3] + correlationId + strings[1] + strings[5]);
        }


    }

    /**
     * Position-based XOR decode with five constants cycling by index mod 5; the array is changed
     * in place and the result interned.
     */
    private static String decodeString(char[] chars) {
        for (int i = 0, len = chars.length; i < len; i++)
        {
            switch (i % 5)
            {
                case 0:
                    chars[i] ^= 'T';
                    break;
                case 1:
                    chars[i] ^= '\036';
                    break;
                case 2:
                    chars[i] ^= '9';
                    break;
                case 3:
                    chars[i] ^= '\034';
                    break;
                default:
                    chars[i] ^= '~';
            }
        }
        return new String(chars).intern();
    }

    /**
     * A one-char source gets an extra XOR with the fifth constant before decodeString runs.
     */
    private static char[] prepareChars(String source) {
        char[] chars = source.toCharArray();
        if (chars.length == 1) chars[0] ^= '~';
        return chars;
    }

    static {
        // Ten slots are filled one by one and published to the final field only when complete; the
        // logger and paramTypes are set afterwards.
        String[] tmpArr = new String[10];
        name = decodeString(prepareChars(""));
        description = decodeString(prepareChars(""));
        tmpArr[0] = decodeString(prepareChars(""));
        tmpArr[1] = decodeString(prepareChars(""));
        tmpArr[2] = decodeString(prepareChars(""));
        tmpArr[3] = decodeString(prepareChars(""));
        tmpArr[4] = decodeString(prepareChars(""));
        tmpArr[5] = decodeString(prepareChars(""));
        tmpArr[6] = decodeString(prepareChars(""));
        tmpArr[7] = decodeString(prepareChars(""));
        tmpArr[8] = decodeString(prepareChars(""));
        tmpArr[9] = decodeString(prepareChars(""));
        strings = tmpArr;

        log = Logger.getLogger(decodeString(prepareChars("")));
        paramTypes = new Class[]{String.class, Serializable.class};
    }


}
