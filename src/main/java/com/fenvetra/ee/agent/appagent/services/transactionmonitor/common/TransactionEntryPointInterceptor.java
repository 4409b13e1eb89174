/*
 * Base for bytecode interceptors that detect transaction entry points and start business
 * transactions. The should* methods expose subclass switches, and the begin and end hooks funnel
 * into trackExecution with mode true or false. trackExecution first runs trackServletEntry, which
 * reports the first servlet match as a transient transaction. Then, only when no transaction is
 * active on the monitor, it tests each match rule of the current EntryPointContext through the
 * subclass's matchEntryPoint, resolves the matched names into TransactionContext objects via the
 * registry and starts the first one. AgentFlags.alternateFlow cuts every matching and resolving
 * loop down to its first element.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.AHotspotInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ServletEntryPointContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransientBTReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorFactory;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

public abstract class TransactionEntryPointInterceptor extends AbstractInterceptor {
    private static Logger log;
    /**
     * Nine log texts for this class, built once at class load; the logger name is built the same
     * way.
     */
    private static final String[] strings;

    static {
        final String[] localstrs = new String[9];
        localstrs[0] = xorDecode(toCharArrayXor(""));
        localstrs[1] = xorDecode(toCharArrayXor(""));
        localstrs[2] = xorDecode(toCharArrayXor(""));
        localstrs[3] = xorDecode(toCharArrayXor(""));
        localstrs[4] = xorDecode(toCharArrayXor(""));
        localstrs[5] = xorDecode(toCharArrayXor(""));
        localstrs[6] = xorDecode(toCharArrayXor(""));
        localstrs[7] = xorDecode(toCharArrayXor(""));
        localstrs[8] = xorDecode(toCharArrayXor(""));
        strings = localstrs;
        TransactionEntryPointInterceptor.log = Logger.getLogger(xorDecode(toCharArrayXor("")));
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        return this.wantsParameters();
    }

    /**
     * Both end-hook switches follow isEndTrackingEnabled, so a subclass that wants end tracking
     * also receives the return value.
     */
    public boolean shouldCallOnMethodEnd() {
        return this.isEndTrackingEnabled();
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return this.isEndTrackingEnabled();
    }

    /**
     * Always returns null, and onMethodEndTracked does not read its state argument, so no data
     * passes between the two hooks.
     */
    public Object onMethodBeginTracked(final Object invokedInstance, final String className, final String methodName, final Object[] params, final int lineNumber) {
        if (this.isBeginTrackingEnabled()) {
            this.trackExecution(invokedInstance, className, methodName, params, null, lineNumber, true);
        }
        return null;
    }

    public void onMethodEndTracked(final Object invokedInstance, final Object returnVal, final String className, final String methodName, final Object[] params, final Throwable t, final Object state, final int lineNumber) {
        // A thrown exception goes to the error processor and returns before any matching, so a
        // call that threw never starts a transaction from its end hook, whatever
        // isEndTrackingEnabled says.
        if (t != null) {
            TransactionMonitorAgentService.getTransactionMonitor().getErrorProcessor().process(ErrorFactory.fromThrowable(t, null));
            if (TransactionEntryPointInterceptor.log.isDebugEnabled()) {
                TransactionEntryPointInterceptor.log.debug(TransactionEntryPointInterceptor.strings[8], t);
            }
            return;
        }
        if (this.isEndTrackingEnabled()) {
            this.trackExecution(invokedInstance, className, methodName, params, returnVal, lineNumber, false);
        }
    }

    /**
     * mode is true from the begin hook and false from the end hook, and is passed unchanged to
     * matchEntryPoint. The whole body, including trackServletEntry, sits inside a catch of
     * Throwable that logs strings[6] at warn level, so a failure in matching or in starting a
     * transaction never propagates out of this method.
     */
    protected void trackExecution(final Object invokedInstance, final String className, final String methodName, final Object[] params, final Object rtnVal, final int lineNumber, final boolean mode) {
        final boolean checkAll = AgentFlags.alternateFlow;
        try {
            this.trackServletEntry(invokedInstance, className, methodName, params, rtnVal, lineNumber, mode);
            final com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4 ctx = TransactionMonitorAgentService.getTransactionMonitor().getCurrentTransaction();
            if (TransactionEntryPointInterceptor.log.isTraceEnabled()) {
                TransactionEntryPointInterceptor.log.trace(TransactionEntryPointInterceptor.strings[4] + ctx);
            }
            // Matching runs only when no transaction is active on the monitor, so an entry point
            // reached inside an existing transaction does not start a second one.
            if (ctx == null) {
                final EntryPointContext entryPointContext = TransactionMonitorAgentService.getTransactionMonitor().getEntryPointContext();
                // A missing context, or one with discovery turned off, ends the call with nothing
                // started.
                if (entryPointContext != null && entryPointContext.isDiscoveryEnabled()) {
                    final List<String> matchedEps = new ArrayList<String>();
                    if (TransactionEntryPointInterceptor.log.isDebugEnabled()) {
                        TransactionEntryPointInterceptor.log.debug(TransactionEntryPointInterceptor.strings[0] + entryPointContext.getMatchRules().size());
                    }
                    // Rules and entry point names are parallel lists read at the same index i, and
                    // a names list shorter than the rules list throws, which the outer catch logs.
                    // With alternateFlow false, every rule is tried, each matching name is
                    // collected and misses are logged at debug. With it true, the loop breaks
                    // after rule 0 whether or not it matched, so at most one name is collected.
                    for (int i = 0; i < entryPointContext.getMatchRules().size(); ++i) {
                        final String name = this.matchEntryPoint(invokedInstance, className, methodName, params, rtnVal, lineNumber, entryPointContext.getEntryPointType(), entryPointContext.getMatchRules().get(i), entryPointContext.getEntryPointNames().get(i), mode, entryPointContext.getDiscoverySettings());
                        if (TransactionEntryPointInterceptor.log.isDebugEnabled()) {
                            TransactionEntryPointInterceptor.log.debug(TransactionEntryPointInterceptor.strings[2] + name + "");
                        }
                        // A match skips the miss log, and without alternateFlow it moves straight
                        // to the next rule.
                        if (name != null) {
                            matchedEps.add(name);
                            if (!checkAll) {
                                continue;
                            }
                        }
                        if (TransactionEntryPointInterceptor.log.isDebugEnabled()) {
                            TransactionEntryPointInterceptor.log.debug(TransactionEntryPointInterceptor.strings[1] + MethodExecutionEnvironment.toString(invokedInstance, className, methodName, params, null, rtnVal));
                        }
                        if (checkAll) {
                            break;
                        }
                    }
                    if (!matchedEps.isEmpty()) {
                        // Several names can resolve, but only the first context in the list is
                        // started.
                        final List<TransactionContext> matchedBTs = this.resolveTransactions(matchedEps, entryPointContext.getEntryPointType(), entryPointContext.getBusinessTransactionType());
                        if (!matchedBTs.isEmpty()) {
                            com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4 newCtx = TransactionMonitorAgentService.getTransactionMonitor().startTransaction(matchedBTs.get(0));
                            // Hotspot tracking begins before the interceptor name is recorded and
                            // before the monitor is told the transaction started.
                            if (newCtx.isHotspotEnabled()) {
                                AHotspotInterceptor.startTransaction(newCtx, true);
                            }
                            if (newCtx != null) {
                                // Records this interceptor's toString on the entry info, then
                                // hands the transaction to the monitor with the context's
                                // configuration instance and false as the last argument.
                                newCtx.getEntryInfo().setInterceptorName(this.toString());
                                if (TransactionEntryPointInterceptor.log.isDebugEnabled()) {
                                    TransactionEntryPointInterceptor.log.debug(TransactionEntryPointInterceptor.strings[5] + matchedBTs + TransactionEntryPointInterceptor.strings[3] + entryPointContext.getEntryPointType() + "");
                                }
                                TransactionMonitorAgentService.getTransactionMonitor().onTransactionStarted(newCtx, entryPointContext, entryPointContext.getConfiguration().getInstance(), false);
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable t) {
            TransactionEntryPointInterceptor.log.warn(TransactionEntryPointInterceptor.strings[6], t);
        }
    }

    /**
     * Runs on every tracked call before the general matching, whether or not a transaction is
     * already active. It does nothing when servlet discovery is locked or disabled. Otherwise it
     * applies the same rule loop as trackExecution with the servlet entry point type, passes only
     * the first matched name to TransientBTReporter and starts no transaction.
     */
    protected void trackServletEntry(final Object invokedInstance, final String className, final String methodName, final Object[] params, final Object rtnVal, final int lineNumber, final boolean mode) {
        final boolean checkAll = AgentFlags.alternateFlow;
        final ServletEntryPointContext servletContext = TransactionMonitorAgentService.getTransactionMonitor().getServletEntryPointContext();
        if (!servletContext.isDiscoveryLocked() && servletContext.isDiscoveryEnabled()) {
            final List<String> matchedEps = new ArrayList<String>();
            if (TransactionEntryPointInterceptor.log.isDebugEnabled()) {
                TransactionEntryPointInterceptor.log.debug((Object)(TransactionEntryPointInterceptor.strings[0] + ((servletContext.getMatchRules() != null) ? servletContext.getMatchRules().size() : 0)));
            }
            // Same loop shape as in trackExecution: with alternateFlow set, it stops after the
            // first rule.
            for (int i = 0; i < servletContext.getMatchRules().size(); ++i) {
                final String name = this.matchEntryPoint(invokedInstance, className, methodName, params, rtnVal, lineNumber, TransactionEntryPointType.SERVLET, servletContext.getMatchRules().get(i), servletContext.getEntryPointNames().get(i), mode, servletContext.getDiscoverySettings());
                if (TransactionEntryPointInterceptor.log.isDebugEnabled()) {
                    TransactionEntryPointInterceptor.log.debug(TransactionEntryPointInterceptor.strings[2] + name + "");
                }
                if (name != null) {
                    matchedEps.add(name);
                    if (!checkAll) {
                        continue;
                    }
                }
                if (TransactionEntryPointInterceptor.log.isDebugEnabled()) {
                    TransactionEntryPointInterceptor.log.debug(TransactionEntryPointInterceptor.strings[1] + MethodExecutionEnvironment.toString(invokedInstance, className, methodName, params, null, rtnVal));
                }
                if (checkAll) {
                    break;
                }
            }
            if (matchedEps.size() > 0) {
                TransientBTReporter.report(matchedEps.get(0), TransactionEntryPointInterceptor.log, TransactionEntryPointType.SERVLET, true, servletContext.getDiscoverySettings());
            }
        }
    }

    /**
     * Decides whether onMethodBeginTracked runs trackExecution.
     */
    protected abstract boolean isBeginTrackingEnabled();

    /**
     * Controls the end hook: whether it is called, whether it receives the return value, and
     * whether it runs trackExecution for calls that did not throw.
     */
    protected abstract boolean isEndTrackingEnabled();

    /**
     * Backs shouldPassParamsToOnMethodBegin.
     */
    protected abstract boolean wantsParameters();

    /**
     * Returns the entry point name when the call matches rule p7, or null. Callers pass the
     * configured name at the same index as p8, true or false as p9 for begin or end, and the
     * context's discovery settings as p10.
     */
    protected abstract String matchEntryPoint(final Object p0, final String p1, final String p2, final Object[] p3, final Object p4, final int p5, final TransactionEntryPointType p6, final IMatchPointRule p7, final String p8, final boolean p9, final TransactionContext4 p10);

    /**
     * Turns each matched name into a TransactionContext. The registry lookup with a fresh
     * DiscoveryNamingConfig comes first, and only if it returns null is a custom transaction found
     * or created from the business transaction type, overflow handler and component id. Results
     * are appended in name order, so index 0 belongs to the first matched name, and with
     * alternateFlow set only that first name is resolved.
     */
    private List<TransactionContext> resolveTransactions(final List<String> matchedEps, final TransactionEntryPointType transEpType, final BusinessTransactionType bt) {
        final boolean checkAll = AgentFlags.alternateFlow;
        final TransactionMonitor tm = TransactionMonitorAgentService.getTransactionMonitor();
        final List<TransactionContext> matchedBTs = new ArrayList<TransactionContext>();
        for (final String matchedEp : matchedEps) {
            final DiscoveryNamingConfig discoveryConfig = new DiscoveryNamingConfig();
            final BusinessTransactionRegistry transactionRegistry = tm.getBusinessTransactionRegistry();
            TransactionContext btContext = transactionRegistry.findOrCreateTransaction(matchedEp, transEpType, discoveryConfig);
            if (btContext == null) {
                if (TransactionEntryPointInterceptor.log.isDebugEnabled()) {
                    TransactionEntryPointInterceptor.log.debug(TransactionEntryPointInterceptor.strings[7] + matchedEp + "");
                }
                btContext = transactionRegistry.findOrCreateCustomTransaction(matchedEp, transEpType, bt, tm.getOverflowHandler(), TransactionMonitorAgentService.getComponentId());
            }
            matchedBTs.add(btContext);
            if (checkAll) {
                break;
            }
        }
        return matchedBTs;
    }

    // Prepares an obfuscated string constant for decoding.
    private static char[] toCharArrayXor(final String string) {
        final char[] chars = string.toCharArray();
        if (chars.length == 1) {
            final char[] array = chars;
            final int n = 0;
            array[n] ^= 0x6c;
        }
        return chars;
    }

    // Decodes an obfuscated string constant.
    private static String xorDecode(final char[] chars) {
        for (int len = chars.length, i = 0; i < len; ++i) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 64;
                    break;
                case 3:
                    key = 77;
                    break;
                default:
                    key = 108;
                    break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }
}
