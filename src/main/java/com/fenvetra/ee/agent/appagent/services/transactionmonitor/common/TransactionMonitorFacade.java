/*
 * Gives instrumented code one entry point for transaction tracking by forwarding each request to
 * one of three collaborators built in the constructor. Transaction begin, end, resume and property
 * calls go to a TransactionMonitorImpl, exit calls go to an ExitCallTracker, and
 * object-to-transaction associations go to a TransactionContextCache. The registry returned by
 * getContextStore is the same instance handed to the TransactionMonitorImpl, and resetState clears
 * it after resetting that manager. Most transaction methods reject bad input first, then return
 * false or null when isSuppressed() is true, and catch any Throwable so failures are logged rather
 * than thrown; the thread-binding variants pass false to the manager where the other variants pass
 * true.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigDataSource;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorFactory;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.IdGenerator;
import com.fenvetra.ee.util.collections.ReferenceMapConfig;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class TransactionMonitorFacade
        extends AbstractExitCallTracker
        implements ThreadTransactionContext
{
    /**
     * Shared logger for the facade; it is also exposed to the package through getLogger.
     */
    private static final Logger log = Logger.getLogger(decode(toCharArray("")));
    /**
     * Receives every beginExternalCall and endExternalCall request; it holds no link to the
     * transaction manager here.
     */
    private final ExitCallTracker externalCallTracker;
    /**
     * Does the real work for nearly every begin, end, resume and property call; it is built over
     * the same registry that contextStore holds.
     */
    private final TransactionMonitorImpl transactionManager;
    /**
     * The one registry shared with transactionManager, so clearing it in resetState empties the
     * store that manager was built with; it is the only non-final collaborator field.
     */
    private ContextRegistry contextStore;
    /**
     * Keyed store from arbitrary objects or string keys to TransactionInfo, backed by objectMap;
     * attach, detach, has, rename and get all go through it.
     */
    private final TransactionContextCache objectTransactionMapper;
    /**
     * Backing map for objectTransactionMapper, created here so the cache does not build its own.
     */
    private final ReferenceMapConfig objectMap;
    /**
     * Log and exception texts, looked up by fixed index throughout the class, so their order must
     * stay in step with each use.
     */
    private static final String[] MESSAGES = {
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray(""))
    };

    /**
     * Builds the collaborators so that the registry exists before TransactionMonitorImpl and that
     * exact instance is passed in, and the manager's settings come from the agent config
     * properties.
     */
    public TransactionMonitorFacade(IConfigManager paramIConfigManager, Scheduler paramScheduler, AgentConfigData paramAgentConfigData, TransactionMonitor paramContextFactory)
    {
        super();
        int counter = AgentFlags.counter;
        this.externalCallTracker = new ExitCallTracker();
        
        this.objectMap = new ContextObjectMap();
        
        this.contextStore = new TransactionRegistry();
        this.transactionManager = new TransactionMonitorImpl(paramIConfigManager, paramScheduler, paramAgentConfigData.getProperties(), this.contextStore, paramContextFactory);
        this.objectTransactionMapper = new TransactionContextCache(this.objectMap, paramContextFactory);
        if (AgentFlags.flag) {
            counter++;
            AgentFlags.counter = counter;
        }
    }

    /**
     * Same wiring as the other constructor, except the two int values go straight to
     * TransactionMonitorImpl in place of the config properties.
     */
    public TransactionMonitorFacade(IConfigManager paramIConfigManager, Scheduler paramScheduler, int paramInt1, int paramInt2, TransactionMonitor paramContextFactory)
    {
        super();
        int counter = AgentFlags.counter;
        this.externalCallTracker = new ExitCallTracker();
        
        this.objectMap = new ContextObjectMap();
        
        this.contextStore = new TransactionRegistry();
        this.transactionManager = new TransactionMonitorImpl(paramIConfigManager, paramScheduler, paramInt1, paramInt2, this.contextStore, paramContextFactory);
        this.objectTransactionMapper = new TransactionContextCache(this.objectMap, paramContextFactory);
        if (counter != 0) {
            int flag = AgentFlags.flag ? 1 : 0;
            flag++;
            AgentFlags.flag = (flag) != 0;
        }
    }

    /**
     * Returns the registry the manager also writes to, so callers see live shared state and not a
     * copy made here.
     */
    public ContextRegistry getContextStore()
    {
        return this.contextStore;
    }

    /**
     * The three listener callbacks do nothing, so a config or engine update does not rebuild or
     * reconfigure any collaborator created in the constructor.
     */
    public void onDataCollected(ConfigDataSource paramConfigDataSource) {}

    public void onConfigUpdated(AgentConfigData paramAgentConfigData, IConfigManager paramIConfigManager) {}

    public void onBciEngineUpdated(AgentContext paramAgentContext) {}

    /**
     * Same effect as resetState.
     */
    public void reset()
    {
        resetState();
    }

    /**
     * Reports the manager's active-transaction count at the moment of the call.
     */
    public int getTransactionCount()
    {
        return this.transactionManager.getActiveTransactionCount();
    }

    /**
     * The value comes from the manager's getPendingCount.
     */
    public int getCompletedTransactionCount()
    {
        return this.transactionManager.getPendingCount();
    }



    /**
     * Stores through putContext and returns whatever the cache returns for that call.
     */
    public TransactionInfo attachTransaction(Object paramObject, TransactionInfo paramTransactionInfo)
    {
        return this.objectTransactionMapper.putContext(paramObject, paramTransactionInfo);
    }

    /**
     * Despite the name, this adds the mapping through putContextIfAbsent and removes nothing.
     */
    public TransactionInfo detachTransaction(Object paramObject, TransactionInfo paramTransactionInfo)
    {
        return this.objectTransactionMapper.putContextIfAbsent(paramObject, paramTransactionInfo);
    }

    public boolean hasTransaction(Object paramObject)
    {
        return this.objectTransactionMapper.containsContext(paramObject);
    }

    /**
     * Moves a mapping in two separate steps, remove then put, so the move is not atomic. With "a"
     * mapped to T, renaming "a" to "b" leaves "b" mapped to T; if removeContext returns null for
     * "a", nothing is put under "b".
     */
    public void renameTransaction(String oldKey, String newKey)
    {
        TransactionInfo transactionInfo = this.objectTransactionMapper.removeContext(oldKey);
        if (transactionInfo != null) {
            this.objectTransactionMapper.putContext(newKey, transactionInfo);
        }
    }

    /**
     * The lookup goes through removeContext, so reading a transaction also takes its mapping out
     * of the cache.
     */
    public TransactionInfo getTransaction(Object paramObject)
    {
        return this.objectTransactionMapper.removeContext(paramObject);
    }



    /**
     * Object naming is not supported, and both calls throw UnsupportedOperationException.
     */
    public void setObjectName(Object paramObject, String paramString)
    {
        throw new UnsupportedOperationException();
    }

    public String getObjectName(Object paramObject)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Resets the manager, then clears the shared registry; objectTransactionMapper and
     * externalCallTracker are not touched.
     */
    public void resetState()
    {
        this.transactionManager.reset();
        this.contextStore.clear();
    }

    public void onShutdown() {}

    /**
     * The name/value pair is passed to the manager as a transaction detail.
     */
    public void addCorrelationHeader(String paramString1, String paramString2)
    {
        this.transactionManager.addTransactionDetail(paramString1, paramString2);
    }

    /**
     * A null context or one with no TransactionInfo is dropped here, so flushTransaction only
     * receives contexts that carry transaction info.
     */
    public void addTransaction(TransactionContext4 paramTransactionContext4)
    {
        if ((null == paramTransactionContext4) || (null == paramTransactionContext4.getTransactionInfo())) {
            return;
        }
        this.transactionManager.flushTransaction(paramTransactionContext4);
    }



    /**
     * Both overloads return the tracker's string result unchanged; one takes header data as a map,
     * the other as two strings.
     */
    public String beginExternalCall(Map<String, String> paramMap, String paramString, boolean paramBoolean)
    {
        return this.externalCallTracker.startExitCallWithMap(paramMap, paramString, paramBoolean);
    }

    public String beginExternalCall(String paramString1, String paramString2, boolean paramBoolean)
    {
        return this.externalCallTracker.startExitCall(paramString1, paramString2, paramBoolean);
    }

    public void endExternalCall(boolean paramBoolean, String paramString)
    {
        this.externalCallTracker.endExitCall(paramBoolean, paramString);
    }

    /**
     * A blank key returns null, with a debug log only. The second argument reaches the manager
     * unchanged, unlike in beginContinuingTransaction, and the call passes false.
     */
    public String beginContinuingTransactionAndAddCurrentThread(String paramString1, String paramString2)
    {
        if (StringUtils.isBlank(paramString1))
        {
            if (log.isDebugEnabled()) {
                log.debug(MESSAGES[25]);
            }
            return null;
        }
        try
        {
            if (isSuppressed()) {
                return null;
            }
            return this.transactionManager.startTransactionForCorrelation(paramString1, paramString2, false);
        }
        catch (Throwable localThrowable)
        {
            // The key and name are put into the error text so the failing request can be
            // identified.
            log.error(MESSAGES[26] + paramString1 + MESSAGES[16] + MESSAGES[18] + paramString2 + "", localThrowable);
        }
        return null;
    }

    /**
     * A null info returns null before any suppression check, so the manager never receives null
     * here.
     */
    public TransactionInfo addContinuingTransactionInfo(TransactionInfo paramTransactionInfo)
    {
        if (paramTransactionInfo == null)
        {
            if (log.isDebugEnabled()) {
                log.debug(MESSAGES[32]);
            }
            return null;
        }
        try
        {
            if (isSuppressed()) {
                return null;
            }
            return this.transactionManager.startTransaction(paramTransactionInfo, false);
        }
        catch (Throwable localThrowable)
        {
            log.error(MESSAGES[33] + paramTransactionInfo, localThrowable);
        }
        return null;
    }

    /**
     * Same as the overload below with no error to report.
     */
    public boolean endContinuingTransactionAndRemoveCurrentThread()
    {
        return endContinuingTransactionAndRemoveCurrentThread(null);
    }

    /**
     * Checks run in order: suppression, a current context, then info on that context, and each
     * miss returns false. A non-null throwable is reported through the error reporter before the
     * transaction ends. The info is cast to SessionKey, so a non-SessionKey info raises
     * ClassCastException, which is caught and logged, and the method returns false.
     */
    public boolean endContinuingTransactionAndRemoveCurrentThread(Throwable paramThrowable)
    {
        try
        {
            if (isSuppressed()) {
                return false;
            }
            TransactionContext4 localTransactionContext4 = TransactionMonitorAgentService.getTransactionMonitor().getCurrentContext();
            if (localTransactionContext4 == null)
            {
                if (log.isDebugEnabled()) {
                    log.debug(MESSAGES[4]);
                }
                return false;
            }
            TransactionInfo localTransactionInfo = localTransactionContext4.getTransactionInfo();
            if (localTransactionInfo == null)
            {
                if (log.isDebugEnabled()) {
                    log.debug(MESSAGES[5]);
                }
                return false;
            }
            if (null != paramThrowable)
            {
                // The error details are built from the throwable alone, with null as the second
                // argument.
                ErrorDetails localErrorDetails = ErrorFactory.create(paramThrowable, null);
                TransactionMonitorAgentService.getTransactionMonitor().getErrorReporter().reportError(localErrorDetails);
            }
            return this.transactionManager.endTransaction((SessionKey)localTransactionInfo, false);
        }
        catch (Throwable localThrowable1)
        {
            log.error(MESSAGES[6], localThrowable1);
        }
        return false;
    }

    /**
     * Reads the current transaction name from the demarcator context. It returns null when
     * suppressed or on any failure, and both endOriginatingTransactionAndRemoveCurrentThread
     * overloads rely on that null to stop early.
     */
    public String getUniqueIdentifierForTransaction()
    {
        try
        {
            if (isSuppressed()) {
                return null;
            }
            return TransactionMonitorAgentService.getDemarcatorContext().getTransactionName();
        }
        catch (Throwable localThrowable)
        {
            log.error(MESSAGES[31], localThrowable);
        }
        return null;
    }

    /**
     * A blank name throws before the suppression check, so callers get the exception even while
     * suppressed.
     */
    public boolean setUniqueIdentifierForTransaction(String paramString)
            throws IllegalArgumentException
    {
        if (StringUtils.isBlank(paramString)) {
            throw new IllegalArgumentException(MESSAGES[12] + paramString + MESSAGES[11]);
        }
        try
        {
            if (isSuppressed()) {
                return false;
            }
            return TransactionMonitorAgentService.getDemarcatorContext().setTransactionName(paramString);
        }
        catch (Throwable localThrowable)
        {
            log.error(MESSAGES[10], localThrowable);
        }
        return false;
    }

    /**
     * A blank key is logged at info level and rejected. Otherwise the manager resumes by key,
     * passing along the name and the map.
     */
    public boolean addCurrentThreadToTransaction(String paramString1, String paramString2, Map<String, String> paramMap)
    {
        if (StringUtils.isBlank(paramString1))
        {
            log.info(MESSAGES[30]);
            return false;
        }
        try
        {
            if (isSuppressed()) {
                return false;
            }
            return this.transactionManager.resumeTransactionByKey(paramString1, paramString2, paramMap);
        }
        catch (Throwable localThrowable)
        {
            log.error(MESSAGES[29] + paramString1 + "", localThrowable);
            return false;
        }
    }

    /**
     * Same as addCurrentThreadToTransaction but resumes from a TransactionInfo object, not a key
     * string.
     */
    public boolean resumeTransaction(TransactionInfo paramTransactionInfo, String paramString, Map<String, String> paramMap)
    {
        if (null == paramTransactionInfo)
        {
            log.info(MESSAGES[1]);
            return false;
        }
        try
        {
            if (isSuppressed()) {
                return false;
            }
            return this.transactionManager.resumeTransaction(paramTransactionInfo, paramString, paramMap);
        }
        catch (Throwable localThrowable) {
            log.error(MESSAGES[2] + paramString + MESSAGES[3] + paramTransactionInfo + "", localThrowable);
        }
        return false;
    }

    /**
     * Passes null as the name to the two-argument overload.
     */
    public boolean removeCurrentThreadFromTransaction(Throwable paramThrowable)
    {
        return removeCurrentThreadFromTransaction(null, paramThrowable);
    }

    /**
     * Neither argument is checked here; both go straight to endTransactionWithError.
     */
    public boolean removeCurrentThreadFromTransaction(String paramString, Throwable paramThrowable)
    {
        try
        {
            if (isSuppressed()) {
                return false;
            }
            return this.transactionManager.endTransactionWithError(paramString, paramThrowable);
        }
        catch (Throwable localThrowable)
        {
            log.error(MESSAGES[0], localThrowable);
        }
        return false;
    }

    /**
     * The activity name is stored by the manager as its detail string.
     */
    public boolean setActivityNameForCurrentThread(String paramString)
    {
        try
        {
            if (isSuppressed()) {
                return false;
            }
            return this.transactionManager.setDetailString(paramString);
        }
        catch (Throwable localThrowable) {
            log.error(MESSAGES[28] + paramString + "", localThrowable);
        }
        return false;
    }

    /**
     * Adds one name/value pair to the current snapshot; the map overload below adds many in one
     * call.
     */
    public boolean addPropertyForCurrentThread(String paramString1, String paramString2)
    {
        try
        {
            if (isSuppressed()) {
                return false;
            }
            return this.transactionManager.addSnapshotProperty(paramString1, paramString2);
        }
        catch (Throwable localThrowable) {
            log.error(MESSAGES[7], localThrowable);
        }
        return false;
    }

    public boolean addPropertiesForCurrentThread(Map<String, String> paramMap)
    {
        try
        {
            if (isSuppressed()) {
                return false;
            }
            return this.transactionManager.addSnapshotProperties(paramMap);
        }
        catch (Throwable localThrowable) {
            log.error(MESSAGES[27], localThrowable);
        }
        return false;
    }

    /**
     * Always returns null and never throws, whatever object is passed.
     */
    public String extractTransactionHeaderFromJMSMessage(Object paramObject)
            throws IllegalArgumentException
    {
        return null;
    }

    /**
     * The caller's second argument is discarded and replaced by the name StringUtils.extractName
     * derives from the key. If none can be derived, the method logs and returns null. Otherwise it
     * starts correlation with true, unlike the AndAddCurrentThread variant.
     */
    public String beginContinuingTransaction(String paramString1, String paramString2)
    {
        if (StringUtils.isBlank(paramString1))
        {
            log.info(MESSAGES[15]);
            return null;
        }
        try
        {
            if (isSuppressed()) {
                return null;
            }
            paramString2 = StringUtils.extractName(paramString1);
            if (paramString2 == null)
            {
                log.info(MESSAGES[19] + paramString1);
                return null;
            }
            return this.transactionManager.startTransactionForCorrelation(paramString1, paramString2, true);
        }
        catch (Throwable localThrowable)
        {
            // paramString2 here is the derived name, or null if extraction had not run yet.
            log.error(MESSAGES[17] + paramString1 + MESSAGES[16] + MESSAGES[18] + paramString2 + "", localThrowable);
        }
        return null;
    }

    /**
     * A blank key is rejected with an info log. Otherwise the manager ends the transaction by key
     * with true.
     */
    public boolean endContinuingTransaction(String paramString)
    {
        if (StringUtils.isBlank(paramString))
        {
            log.info(MESSAGES[8]);
            return false;
        }
        try
        {
            if (isSuppressed()) {
                return false;
            }
            return this.transactionManager.endTransactionByKey(paramString, true);
        }
        catch (Throwable localThrowable)
        {
            log.error(MESSAGES[9] + paramString + "", localThrowable);
        }
        return false;
    }

    /**
     * Only null is rejected, and it throws outside the try, so the exception reaches the caller. A
     * blank id is replaced by IdGenerator.generateId() before the manager starts the transaction
     * with true.
     */
    public String beginOriginatingTransaction(String paramString1, String paramString2)
            throws IllegalArgumentException
    {
        if (paramString1 == null) {
            throw new IllegalArgumentException(MESSAGES[21]);
        }
        try
        {
            if (isSuppressed()) {
                return null;
            }
            if (StringUtils.isBlank(paramString2)) {
                paramString2 = IdGenerator.generateId();
            }
            return this.transactionManager.startTransactionFromBackend(paramString1, paramString2, true);
        }
        catch (Throwable localThrowable)
        {
            log.error(MESSAGES[22] + paramString1 + MESSAGES[16] + MESSAGES[18] + paramString2 + "", localThrowable);
        }
        return null;
    }

    /**
     * Ends by key without an error and passes true; compare the current-thread variants below,
     * which pass false.
     */
    public boolean endOriginatingTransaction(String paramString)
    {
        if (StringUtils.isBlank(paramString))
        {
            log.info(MESSAGES[24]);
            return false;
        }
        try
        {
            if (isSuppressed()) {
                return false;
            }
            return this.transactionManager.endTransactionWithoutError(paramString, true);
        }
        catch (Throwable localThrowable)
        {
            log.error(MESSAGES[23] + paramString + "", localThrowable);
        }
        return false;
    }

    /**
     * Same as beginOriginatingTransaction but passes false, and it also throws
     * IllegalArgumentException on a null name even though it declares no throws clause.
     */
    public String beginOriginatingTransactionAndAddCurrentThread(String paramString1, String paramString2)
    {
        if (paramString1 == null) {
            throw new IllegalArgumentException(MESSAGES[21]);
        }
        try
        {
            if (isSuppressed()) {
                return null;
            }
            if (StringUtils.isBlank(paramString2)) {
                paramString2 = IdGenerator.generateId();
            }
            return this.transactionManager.startTransactionFromBackend(paramString1, paramString2, false);
        }
        catch (Throwable localThrowable)
        {
            log.error(MESSAGES[20] + paramString1 + MESSAGES[16] + MESSAGES[18] + paramString2 + "", localThrowable);
        }
        return null;
    }

    /**
     * The key is the current transaction name from getUniqueIdentifierForTransaction. A null
     * there, whether from suppression, failure or no name, logs and returns false before the
     * manager is called.
     */
    public boolean endOriginatingTransactionAndRemoveCurrentThread()
    {
        try
        {
            if (isSuppressed()) {
                return false;
            }
            String str = getUniqueIdentifierForTransaction();
            if (str == null)
            {
                log.info(MESSAGES[14]);
                return false;
            }
            return this.transactionManager.endTransactionWithoutError(str, false);
        }
        catch (Throwable localThrowable)
        {
            log.error(MESSAGES[13], localThrowable);
        }
        return false;
    }

    /**
     * Finds the transaction the same way as the no-argument overload, then hands the message and
     * throwable to endTransactionWithException with false.
     */
    public boolean endOriginatingTransactionAndRemoveCurrentThread(String paramString, Throwable paramThrowable)
    {
        try
        {
            if (isSuppressed()) {
                return false;
            }
            String str = getUniqueIdentifierForTransaction();
            if (str == null)
            {
                log.info(MESSAGES[14]);
                return false;
            }
            return this.transactionManager.endTransactionWithException(str, false, paramString, paramThrowable);
        }
        catch (Throwable localThrowable)
        {
            log.error(MESSAGES[13], localThrowable);
        }
        return false;
    }

    /**
     * Package-level access to the shared logger.
     */
    static Logger getLogger()
    {
        return log;
    }

    // Strings are stored masked with a repeating five-value XOR key.
    private static String decode(char[] paramArrayOfChar)
    {
        // Changes the caller's array in place. Each character is XORed with a key chosen by its
        // position, and applying the same pass twice gives back the input.
        for (int i = 0; i < paramArrayOfChar.length; i++)
        {
            int key;
            // The key depends only on i % 5. For example, i = 7 gives 2, so positions 2, 7 and 12
            // share the third case's key.
            switch (i % 5)
            {
                case 0:
                    key = 93;
                    break;
                case 1:
                    key = 17;
                    break;
                case 2:
                    key = 109;
                    break;
                case 3:
                    key = 69;
                    break;
                default:
                    key = 7;
                    break;
            }
            paramArrayOfChar[i] = (char)(paramArrayOfChar[i] ^ key);
        }
        // Interning means equal decoded texts share one String instance.
        String str = new String(paramArrayOfChar).intern();
        return str;
    }

    /**
     * Works on a fresh array from String.toCharArray, so decode's in-place changes never touch the
     * literal.
     */
    private static char[] toCharArray(String paramString)
    {
        char[] arrayOfChar = paramString.toCharArray();
        // Only a single-character input gets this extra XOR with 7; longer inputs are returned
        // unchanged.
        if (arrayOfChar.length == 1)
        {

            arrayOfChar[0] ^= 7;
        }
        return arrayOfChar;
    }
}
