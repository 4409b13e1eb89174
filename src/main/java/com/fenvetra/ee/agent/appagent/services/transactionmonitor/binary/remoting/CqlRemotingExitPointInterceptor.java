package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql.CQLRemotingCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql.CqlCorrelationHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql.CqlExitPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionAccessException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;

public class CqlRemotingExitPointInterceptor extends CqlExitPoint
{
    private static final String name = decodeString(prepareChars(""));
    private static final String description = decodeString(prepareChars(""));
    private static final int interceptorId;
    private static final Logger log;
    
    protected Object getFirstArgument(final Object target, final Object[] args) throws ReflectionAccessException {
        if (args != null && args.length >= 1) {
            return ReflectionUtil.getField(args[0], CqlRemotingExitPointInterceptor.strings[0]);
        }
        return null;
    }
    
    protected Object firstArgumentOrNull(final Object target, final Object[] args) {
        if (args != null && args.length >= 1) {
            return args[0];
        }
        return null;
    }
    
    protected Object getTarget(final Object target, final Object[] args) {
        return target;
    }
    
    protected Object isValidTarget(final Object obj) throws ReflectionAccessException {
        return ReflectionUtil.invoke(obj, CqlRemotingExitPointInterceptor.strings[8]);
    }
    
    protected Object getSessionObject(final Object target, final Object[] args) {
        try {
            return ReflectionUtil.invoke(target, CqlRemotingExitPointInterceptor.strings[10]);
        }
        catch (ReflectionAccessException reflectionException) {
            if (!reflectionException.isIgnorable()) {
                CqlRemotingExitPointInterceptor.log.warn(CqlRemotingExitPointInterceptor.strings[9], (Throwable)reflectionException);
            }
            return null;
        }
    }
    
    @Override
    protected boolean requiresBackend(final ExitCall exitCall) {
        return true;
    }
    
    @Override
    protected void captureExit(final ExitCall exitCall, final Object target, final String className, final String methodName, final Object[] args, final Throwable throwable, final Object returnValue, final SnapshotExitCall snapshotExitCall) {
        final int flagLevel = AgentFlags.branchLevel;
        TransactionMonitorAgentService.getTransactionMonitor().getSnapshotService().registerMethodCallType(className, CallType.POJO, CqlRemotingExitPointInterceptor.strings[3]);
        if (!(exitCall instanceof CQLRemotingCurrentExitCall)) {
            return;
        }
        final CQLRemotingCurrentExitCall cqlRemotingCurrentExitCall = (CQLRemotingCurrentExitCall)exitCall;
        final ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
        statementProperties: {
            if (!ThriftMonitorBootstrap.enabled) {
                final Object statementTarget = this.getTarget(target, args);
                CqlCorrelationHelper.setDetail(cqlRemotingCurrentExitCall.getStatement(), statementTarget, list, snapshotExitCall);
                if (flagLevel == 0) {
                    break statementProperties;
                }
                AgentFlags.branchCounter++;
            }
            if (CqlRemotingExitPointInterceptor.log.isDebugEnabled()) {
                CqlRemotingExitPointInterceptor.log.debug(CqlRemotingExitPointInterceptor.strings[4]);
            }
        }
        list.add(new NameValuePair(CqlRemotingExitPointInterceptor.strings[7], cqlRemotingCurrentExitCall.getHost()));
        list.add(new NameValuePair(CqlRemotingExitPointInterceptor.strings[6], cqlRemotingCurrentExitCall.getPort()));
        list.add(new NameValuePair(CqlRemotingExitPointInterceptor.strings[5], cqlRemotingCurrentExitCall.getClusterName()));
        snapshotExitCall.setProperties(list.toArray(new NameValuePair[list.size()]));
    }
    
    @Override
    protected ExitCall createExitCallState(final TransactionContext2 context, final ExitCallInterceptor exitCallInterceptor, final Object target, final String className, final String methodName, final Object[] args, final int hookIndex) {
        final Object sessionObject = this.getSessionObject(target, args);
        try {
            final Object validTarget = this.isValidTarget(sessionObject);
            final Object sessionProperty = ReflectionUtil.invoke(sessionObject, CqlRemotingExitPointInterceptor.strings[2]);
            final CQLRemotingCurrentExitCall cqlRemotingCurrentExitCall = new CQLRemotingCurrentExitCall(this, sessionProperty, validTarget);
            cqlRemotingCurrentExitCall.readSocketAddress(this.getFirstArgument(target, args), true);
            cqlRemotingCurrentExitCall.setHostObject(this.firstArgumentOrNull(target, args));
            return cqlRemotingCurrentExitCall;
        }
        catch (ReflectionAccessException reflectionException) {
            if (!reflectionException.isIgnorable()) {
                CqlRemotingExitPointInterceptor.log.error(CqlRemotingExitPointInterceptor.strings[1], (Throwable)reflectionException);
            }
            return null;
        }
    }
    
    @Override
    public int getInterceptorId() {
        return CqlRemotingExitPointInterceptor.interceptorId;
    }
    
    @Override
    public String getName() {
        return CqlRemotingExitPointInterceptor.name;
    }
    
    @Override
    public String getDescription() {
        return CqlRemotingExitPointInterceptor.description;
    }
    
    @Override
    protected boolean isSnapshotActive() {
        return true;
    }
    
    private static char[] prepareChars(final String a) {
        final char[] buff = a.toCharArray();
        if (buff.length == 1) {
            final int n = 0;
            buff[n] ^= '\u0003';
        }
        return buff;
    }
    
    // XOR-decodes an embedded string with a five-character key
    private static String decodeString(final char[] a) {
        for (int n = 0; n < a.length; n++) {
            a[n] ^= ((n % 5 == 0) ? 't' : ((n % 5 == 1) ? '\u000e' : ((n % 5 == 2) ? 'L' : ((n % 5 == 3) ? '1' : '\u0003'))));
        }
        return new String(a).intern();
    }
    
    static {
        interceptorId = FastInterceptorClassRegistry.Id.DatastaxExitPointInterceptor.ordinal();
        log = Logger.getLogger(decodeString(prepareChars("")));
    }
    private static final String[] strings;
    static {
        (strings = new String[11])[0] = decodeString(prepareChars(""));
        CqlRemotingExitPointInterceptor.strings[1] = decodeString(prepareChars(""));
        CqlRemotingExitPointInterceptor.strings[2] = decodeString(prepareChars(""));
        CqlRemotingExitPointInterceptor.strings[3] = decodeString(prepareChars(""));
        CqlRemotingExitPointInterceptor.strings[4] = decodeString(prepareChars(""));
        CqlRemotingExitPointInterceptor.strings[5] = decodeString(prepareChars(""));
        CqlRemotingExitPointInterceptor.strings[6] = decodeString(prepareChars(""));
        CqlRemotingExitPointInterceptor.strings[7] = decodeString(prepareChars(""));
        CqlRemotingExitPointInterceptor.strings[8] = decodeString(prepareChars(""));
        CqlRemotingExitPointInterceptor.strings[9] = decodeString(prepareChars(""));
        CqlRemotingExitPointInterceptor.strings[10] = decodeString(prepareChars(""));
    }
}
