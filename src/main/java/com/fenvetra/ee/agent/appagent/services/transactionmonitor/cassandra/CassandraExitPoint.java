/*
 * Holds the shared behaviour of the Cassandra exit-point interceptors. Each intercepted call gets
 * a CassandraCurrentExitCall, and backend resolution goes to one resolver fetched from a named
 * component when the interceptor is constructed. On exit, the class name is registered as a POJO
 * call type. When Thrift monitoring is off, the subclass's collectProperties fills a list with the
 * protected helpers, which read fields and methods of the call arguments reflectively. That list,
 * plus an optional registered object name, becomes the snapshot exit call's properties. Every key
 * and log text comes from the STRINGS table.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.ThriftMonitorBootstrap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitTypeBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExecutionContext;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public abstract class CassandraExitPoint extends ExitCallInterceptor
{
    private static final Logger log = Logger.getLogger(decodeString(prepareChars("")));

    protected abstract void collectProperties(Object instance, Object[] params, List<NameValuePair> props);

    private static final Class[] NO_CLASSES = new Class[0];
    private static final Object[] NO_ARGS = new Object[0];
    /**
     * This is an instance field, so it runs after static initialization and STRINGS is already
     * filled even though the array is declared at the end. If the lookup yields null, calling
     * getBackendResolver throws NullPointerException and construction fails.
     */
    private final AGenericExitTypeBackendResolver backendResolver =
        ( (AGenericExitPointDelegate)
            TransactionMonitorAgentService.namedComponents.get(STRINGS[8])
        ).getBackendResolver();

    @Override
    protected ExitCall createExitCallState(TransactionContext2 ctx, ExitCallInterceptor exitPoint, Object instance,
                                                String className, String methodName, Object[] params, int snapshotId)
    {
        // Per-call state keeps only the interceptor and the target instance; the context, names,
        // arguments and snapshot id are not stored.
        return new CassandraCurrentExitCall(exitPoint, instance);
    }

    /**
     * Returns false for every snapshot id; the same holds for shouldCaptureExit below.
     */
    @Override
    protected boolean shouldCaptureEntry(int snapshotId)
    {
        return false;
    }

    @Override
    protected boolean shouldCaptureExit(int snapshotId)
    {
        return false;
    }

    @Override
    protected void captureEntry(Object instance, String className, String methodName, Object[] params, Throwable exception, Object returnVal,
                                TransactionContext4 tCtx, int snapshotId)
    {
    }

    @Override
    protected void captureExit(ExitCall currentExitCall, Object instance, String className,
                               String methodName, Object[] params, Throwable exception,
                               Object returnVal, SnapshotExitCall snapshotExitCall)
    {
        // Registration runs on every exit, before the Thrift check, so it happens whether or not
        // properties are collected.
        TransactionMonitorAgentService.getTransactionMonitor().getSnapshotService().registerCallType(className, CallType.POJO, STRINGS[26]);

        // When Thrift monitoring is enabled, no properties are collected here and the snapshot
        // exit call's properties are left as they were.
        if (!ThriftMonitorBootstrap.enabled)
        {
            // A fresh list is made per call; subclasses append to it in the order their helper
            // calls run.
            List<NameValuePair> reportedProperties = new ArrayList<NameValuePair>();

            collectProperties(instance, params, reportedProperties);
            String hashName = ObjectNameRegistry.getNameOf(instance);
            if (hashName != "") {
                reportedProperties.add(new NameValuePair(STRINGS[27], hashName));
            }

            // The array is sized exactly to the list, so the properties hold only entries that a
            // helper actually added.
            snapshotExitCall.setProperties(reportedProperties.toArray(new NameValuePair[reportedProperties.size()]));

            // Without the control flag the method returns here, so the debug line is written only
            // when Thrift is enabled or the flag is set.
            if( !AgentFlags.controlFlag) {
                return;
            }
        }

        if (log.isDebugEnabled())
        {
            log.debug(STRINGS[28] + ThriftMonitorBootstrap.enabled);
        }
    }

    @Override
    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected final String getExitPointName()
    {
        // Final, and it uses the same key as the resolver lookup, so the exit point name and the
        // component it resolves through always match.
        return STRINGS[8];
    }

    @Override
    protected boolean isSnapshotActive() {
        return true;
    }

    @Override
    protected boolean requiresBackend(ExitCall currentExitCall)
    {
        return true;
    }

    @Override
    protected ExitCallResult createHandler(Object instance, String className,
                                           String methodName, Object[] params, Throwable thrown,
                                           Object returnVal, ExecutionContext txnCtx,
                                           ExitCall currentExitCall)
    {
        // Every call gets the same resolver object, whatever the arguments; the resolver itself
        // serves as the ExitCallResult.
        ExitCallResult result = backendResolver;
        return result;
    }

    /**
     * Invokes a no-argument method on the object reflectively and stores its toString text, but
     * only when that text is non-empty.
     */
    protected void addCallResult(Object instance, List<NameValuePair> props) {
        try {
            String text = ReflectionUtil.invokeMethod(instance, STRINGS[24], NO_CLASSES, NO_ARGS).toString();
            if (text != null) {
                if (text.length() > 0) {
                    props.add(new NameValuePair(STRINGS[23], text));
                }
            }
        } catch (ReflectionException2 exception) {
            // Reflection failures marked silent are dropped; others are logged with the object.
            // Exceptions of any other type propagate to the caller.
            if (!exception.isSilent()) {
                log.error(STRINGS[25] + instance, exception);
            }
        }
    }

    /**
     * Reads one property as a String and adds it when it is non-null, empty text included. A
     * non-String value throws ClassCastException, which is not caught here. The key is the same
     * one addDatabaseFields uses for the column family.
     */
    protected void addStringField(Object params, List<NameValuePair> properties) {
        try {
            String val = (String) ReflectionUtil.readProperty(params, STRINGS[11]);
            if (val != null)
                properties.add(new NameValuePair(STRINGS[12], val));
        } catch (ReflectionException2 reflectionException2) {
            if (!reflectionException2.isSilent())
            {
                log.error(STRINGS[10] + params, reflectionException2);
            }
        }
    }

    protected void addBufferProperty(Object params, List<NameValuePair> properties) {
        // Adds exactly one entry, even for a null argument, unless the ByteBuffer cast in
        // bufferToString fails.
        properties.add(new NameValuePair(STRINGS[9], bufferToString(params)));
    }

    /**
     * Returns "" for null. A buffer without an accessible array gives its toString. An
     * array-backed buffer whose backing array is shorter than 50 bytes has the whole array decoded
     * with the platform charset, ignoring position and limit. For example, a 10-byte array becomes
     * text, while a 64-byte one gives a form like java.nio.HeapByteBuffer[pos=0 lim=64 cap=64].
     */
    protected String bufferToString(Object val) {
        String buffer;
        if(val == null) {
            return "";
        }
        ByteBuffer currentArray = (ByteBuffer)val;
        if(!currentArray.hasArray()) {
            return currentArray.toString();
        }
        if(currentArray.array().length < 50)
            buffer = new String(currentArray.array());
        else
            buffer = currentArray.toString();

        return buffer;
    }

    /**
     * Adds the column family only if it is non-empty, and the super column bytes only if they are
     * non-empty. A reflection failure on the first field skips the second.
     */
    protected void addDatabaseFields(Object params, List<NameValuePair> properties) {
        try {
            String columnFamily = (String)ReflectionUtil.getFieldValue(params, STRINGS[42]);
            if (columnFamily != null) {
                if (columnFamily.length() > 0) {
                    properties.add(new NameValuePair(STRINGS[12], columnFamily));
                }
            }

            byte[] superColumn = (byte[])ReflectionUtil.getFieldValue(params, STRINGS[39]);
            if (superColumn != null) {
                if (superColumn.length > 0) {
                    properties.add(new NameValuePair(STRINGS[40], new String(superColumn)));
                }
            }

        } catch (ReflectionException2 exception) {
            if (!exception.isSilent())
            {
                log.error(STRINGS[41] + params, exception);
            }
        }
    }

    protected void addBatchMutations(Object params, List<NameValuePair> properties) {
        // The control flag is read once on entry. When it is set, each loop stops after the first
        // element, and the column-family section below runs even after the mutation list has been
        // handled.
        boolean shouldBreak= AgentFlags.controlFlag;
        try {
            // The reflective call must return a Boolean. A true result takes the mutation-list
            // path, and a false result skips straight to the column-family fields.
            if((Boolean) ReflectionUtil.invokeMethod(params, STRINGS[15], NO_CLASSES, NO_ARGS)){
                List allRowMutations = (List)ReflectionUtil.getFieldValue(params, STRINGS[18]);
                if(allRowMutations != null && !allRowMutations.isEmpty()) {
                    StringBuilder batchRow = new StringBuilder();
                    for(Object rowIndex : allRowMutations){
                        batchRow.append("").append(bufferToString(rowIndex));
                        if(shouldBreak)
                            break;
                    }
                    if(batchRow.length() > 0) {
                        batchRow.deleteCharAt(0);
                    }
                    properties.add(new NameValuePair(STRINGS[21], batchRow.toString()));
                }
                if(!shouldBreak) {
                    return;
                }
            }

            // This section is reached when the method above returned false, or when the control
            // flag was set.
            Object currentColumnFamily = ReflectionUtil.getFieldValue(params, STRINGS[20]);
            if(currentColumnFamily != null) {
                // STRINGS[6] is the same field key that addKeyspaceInfo reads for consistency
                // level and addConnectionInfo reads for socket timeout.
                Integer timeToLive = (Integer) ReflectionUtil.getFieldValue(currentColumnFamily, STRINGS[6]);
                if(timeToLive != null) {
                    properties.add(new NameValuePair(STRINGS[22], timeToLive.toString()));
                }
                byte[] superColumn = (byte[]) ReflectionUtil.getFieldValue(currentColumnFamily, STRINGS[16]);
                byte[] column = (byte[]) ReflectionUtil.getFieldValue(currentColumnFamily, STRINGS[14]);
                // Both byte arrays must be non-empty before either is added, so a lone super
                // column or a lone column is not reported.
                if(superColumn != null && superColumn.length > 0 && column != null && column.length > 0) {
                    properties.add(new NameValuePair(STRINGS[17], new String(superColumn)));
                    properties.add(new NameValuePair(STRINGS[13], new String(column)));
                }
            }
        } catch(ReflectionException2 exception2) {
            if(!exception2.isSilent()) {
                log.error(STRINGS[19] + params, exception2);
            }
        }
    }

    /**
     * Adds, in this order, the consistency level, the keyspace bytes when non-empty, and the
     * joined byte field of each key. With the control flag set, only the first key is used.
     */
    protected void addKeyspaceInfo(Object params, List<NameValuePair> properties) {
        boolean shouldBreak= AgentFlags.controlFlag;
        try {
            Integer consistencyLevel = (Integer)ReflectionUtil.getFieldValue(params, STRINGS[6]);
            if(consistencyLevel != null) {
                properties.add(new NameValuePair(STRINGS[5], consistencyLevel.toString()));
            }
            byte[] keySpace = (byte[]) ReflectionUtil.getFieldValue(params, STRINGS[4]);
            if(keySpace != null && keySpace.length > 0) {
                properties.add(new NameValuePair(STRINGS[2], new String(keySpace)));
            }

            List keys = (List)ReflectionUtil.getFieldValue(params, STRINGS[1]);
            // A null or empty key list returns here; the consistency level and keyspace entries
            // added above stay in the list.
            if(keys == null || keys.isEmpty()) {
                return;
            }

            StringBuilder keysBuffer = new StringBuilder();
            for(Object key : keys){
                byte[] column = (byte[])ReflectionUtil.getFieldValue(key, STRINGS[0]);
                String colStr = new String(column);
                keysBuffer.append("").append(colStr);
                if(shouldBreak)
                    break;
            }
            if(keysBuffer.length() > 0) {
                keysBuffer.deleteCharAt(0);
            }

            properties.add(new NameValuePair(STRINGS[7], keysBuffer.toString()));
        } catch (ReflectionException2 reflectionException2) {
            if(!reflectionException2.isSilent()){
                log.error(STRINGS[3] + params, reflectionException2);
            }
        }
    }

    /**
     * The labelled block lets a true result from the reflective check skip the address pair when
     * the control flag is off. The socket timeout is read in every case. For example, with a true
     * check and the flag off, only the byte pair (if both parts are non-empty) and the timeout are
     * added.
     */
    protected void addConnectionInfo(Object params, List<NameValuePair> properties) {
        try {
            addresses: {
                if((Boolean)ReflectionUtil.invokeMethod(params, STRINGS[33], NO_CLASSES, NO_ARGS)) {
                    byte[] currentOutTTransportReflect = (byte[]) ReflectionUtil.getFieldValue(params, STRINGS[4]);
                    byte[] authRequestReflect = (byte[]) ReflectionUtil.getFieldValue(params, STRINGS[30]);
                    // Both byte arrays must be non-empty, or neither is added.
                    if(currentOutTTransportReflect != null && currentOutTTransportReflect.length > 0 && authRequestReflect != null && authRequestReflect.length > 0) {
                        properties.add(new NameValuePair(STRINGS[31], new String(currentOutTTransportReflect)));
                        properties.add(new NameValuePair(STRINGS[36], new String(authRequestReflect)));
                    }
                    if( !AgentFlags.controlFlag) {
                        break addresses;
                    }
                }

                String localAddress = (String)ReflectionUtil.getFieldValue(params, STRINGS[35]);
                String remoteAddress = (String)ReflectionUtil.getFieldValue(params, STRINGS[29]);
                // Both addresses must be non-null before either is added.
                if(localAddress != null && remoteAddress != null) {
                    properties.add(new NameValuePair(STRINGS[37], localAddress));
                    properties.add(new NameValuePair(STRINGS[38], remoteAddress));
                }
            }
            Integer socketTimeout = (Integer)ReflectionUtil.getFieldValue(params, STRINGS[6]);
            if(socketTimeout != null) {
                properties.add(new NameValuePair(STRINGS[34], socketTimeout.toString()));
            }
        } catch(ReflectionException2 exception2) {
            if(!exception2.isSilent()) {
                log.error(STRINGS[32] + params, exception2);
            }
        }
    }

    /**
     * Declared after the other static fields, so no static initializer above may read it; the
     * instance field and the methods run later and are unaffected.
     */
    private static final String[] STRINGS = {
            decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars(""))};

    // First step of undoing the XOR obfuscation of string constants.
    private static char[] prepareChars(String text) {
        char[] chars = text.toCharArray();
        // Only a one-character input gets this extra XOR with 0x7c; empty and longer inputs are
        // returned unchanged.
        if (chars.length == 1) {
            chars[0] ^= 0x7c;
        }
        return chars;
    }

    // XORs each character with a key that cycles every five positions.
    private static String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key comes from the index modulo 5; for example, index 6 gives 6 % 5 = 1 and so
            // key 41.
            switch (i % 5) {
                case 0:
                    key = 120;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 22;
                    break;
                case 3:
                    key = 75;
                    break;
                default:
                    key = 124;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }
}
