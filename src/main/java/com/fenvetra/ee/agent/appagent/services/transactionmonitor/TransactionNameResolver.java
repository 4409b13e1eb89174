/*
 * Works out a business transaction name, a resolved application name and split parameters for an
 * instrumented class. resolveWithContext loads a helper class through the target's class loader,
 * calls its static no-arg factory, and then calls two methods on the instance to get the name and
 * the split map; afterwards it reads name fields from the target or the context object.
 * resolveFromObject and the three-argument constructor instead call a no-arg name method on the
 * target. Each path caches reflected Methods per class and, after its first failure, sets its own
 * static flag so that all later calls skip reflection and fall back to the class's simple name.
 * reset clears instance state so that the same object can be reused.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.collections.ReferenceCache;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class is used to resolve transaction name from a instrumented class. It
 * uses class (and object) introspection to extract the data.
 *
 */
public class TransactionNameResolver extends AbstractTransactionData implements TransactionContext4 {

    private static final Logger logger = Logger.getLogger(charsToString(stringToChars("")));
    /**
     * Keyed by the target object's runtime class; resolveFromObject is the only reader.
     */
    private static ReferenceCache<Class, Method> objectNameMethods = new ReferenceCache<Class, Method>(4);
    // used by the three-argument constructor (see below)
    private static ReferenceCache<Class, Method> constructorNameMethods = new ReferenceCache<Class, Method>(4);

    /**
     * Empties all five method caches but leaves the three static failure flags as they are, so a
     * path that has been disabled stays disabled.
     */
    public static void clearCaches() {
        constructorNameMethods.clear();
        objectNameMethods.clear();
        helperFactoryMethods.clear();
        helperNameMethods.clear();
        helperSplitMethods.clear();
    }
	
	private Class targetClass;
    private String resolvedName;
    private String transactionName; // the 'business transaction name'
    /**
     * Replaced wholesale by whatever the helper's split method returns.
     */
    private Map<String, String[]> splitParams = CollectionUtil.createMap();

    private Object contextObject;

    @Override
    public void reset() {
        this.targetClass = null;
        this.resolvedName = null;
        this.transactionName = null;
        // A new map is assigned rather than the old one cleared, so a map handed out earlier by
        // getSplitParams keeps its contents.
        this.splitParams = CollectionUtil.createMap();
        this.contextObject = null;
    }

    /**
     * Default constructor
     */
    public TransactionNameResolver() {
    }

    /**
     * Loaded by this name through each target's class loader in resolveWithContext.
     */
    public static final String helperClassName = charsToString(stringToChars(""));

    public static final String appNameKey = charsToString(stringToChars(""));
    public static final String contextFieldName = charsToString(stringToChars(""));
    public static final String nameFieldName = charsToString(stringToChars(""));

    public static final String nameMethodName = charsToString(stringToChars(""));

    public static final String secondaryName = charsToString(stringToChars(""));

    private static ReferenceCache<Class, Method> helperFactoryMethods = new ReferenceCache<Class, Method>(4);
    private static ReferenceCache<Class, Method> helperNameMethods = new ReferenceCache<Class, Method>(4);
    private static ReferenceCache<Class, Method> helperSplitMethods = new ReferenceCache<Class, Method>(4);

    public static final String unresolvedName = charsToString(stringToChars(""));
    private static final String[] strings = {
        charsToString(stringToChars("")), // 0
        charsToString(stringToChars("")), // 1
        charsToString(stringToChars("")), // 2
        charsToString(stringToChars("")), // 3
        charsToString(stringToChars("")), // 4
        charsToString(stringToChars("")), // 5
        charsToString(stringToChars("")), // 6
        charsToString(stringToChars("")), // 7
        charsToString(stringToChars("")), // 8
        charsToString(stringToChars("")), // 9
        charsToString(stringToChars("")), // 10
        charsToString(stringToChars("")), // 11
        charsToString(stringToChars("")), // 12
        charsToString(stringToChars("")), // 13
        charsToString(stringToChars("")), // 14
        charsToString(stringToChars("")), // 15
        charsToString(stringToChars("")), // 16
        charsToString(stringToChars("")), // 17
        charsToString(stringToChars("")), // 18
        charsToString(stringToChars("")), // 19
        charsToString(stringToChars("")), // 20
        charsToString(stringToChars("")), // 21
        charsToString(stringToChars(""))  // 22
    };

    public TransactionNameResolver resolveWithContext(Class targetClass, Object target, Object context)
    {

        // Here the flag read is alternateFlow, not the log level; it decides whether the early
        // returns below are taken.
        final boolean isDebug = AgentFlags.alternateFlow;
        this.targetClass = targetClass;

        contextObject = context;

        // Once any failure in this method sets the flag, every later call on any instance skips
        // both the helper and the field reads.
        if (helperUnavailable.get()) {
            this.resolvedName = unresolvedName;
            this.transactionName = targetClass.getSimpleName();
            return this;
        }

        try {

            // Resolving through the target's loader means each loader can give a distinct helper
            // Class, with its own cache entries.
            Class hClass = targetClass.getClassLoader().loadClass(helperClassName);
            Method factoryMethod = helperFactoryMethods.get(hClass);
            // Check-then-put: concurrent first calls may each look up the method and store it, and
            // each stores the same Method.
            if (factoryMethod == null) {
                factoryMethod = hClass.getMethod(strings[2]);
                helperFactoryMethods.put(hClass, factoryMethod);
            }
            Method nameMethod = helperNameMethods.get(hClass);
            if (nameMethod == null) {
                nameMethod = hClass.getMethod(strings[7]);
                helperNameMethods.put(hClass, nameMethod);
            }
            Method splitMethod = helperSplitMethods.get(hClass);
            if (splitMethod == null) {
                splitMethod = hClass.getMethod(strings[3]);
                helperSplitMethods.put(hClass, splitMethod);
            }

            // call it
            Object helperInstance = factoryMethod.invoke(null);
            // The factory must be static, since it is invoked with a null receiver; the name and
            // split methods run on the instance it returns.
            String bizTxName = (String) nameMethod.invoke(helperInstance, ReflectionFlags.EMPTY_ARGS);
            // The helper's result is stored as returned, with no check on its content, so it can
            // replace the default map with null.
            splitParams = (Map<String, String[]>) splitMethod.invoke(helperInstance, ReflectionFlags.EMPTY_ARGS);

            this.transactionName = bizTxName;

        } catch (NoSuchMethodException e) {
            // Every failure here falls back to the simple class name and disables the helper for
            // all later calls, but execution still continues to the field reads below.
            logger.warn(strings[6] + e);
            this.transactionName = targetClass.getSimpleName();
            helperUnavailable.set(true);
        } catch (ClassNotFoundException e) {
            logger.warn(strings[4] + e);
            this.transactionName = targetClass.getSimpleName();
            helperUnavailable.set(true);
        } catch (Exception e) {
            logger.warn(strings[1], e);
            this.transactionName = targetClass.getSimpleName();
            helperUnavailable.set(true);
        }

        // Sanity check
        if (target == null) {
            // Without alternateFlow, a null target ends resolution here with the unresolved name.
            this.resolvedName = unresolvedName;
            if (!isDebug) {
                return this;
            }
        }

        try {
            // Tries the target's own field first. If that field holds null, it reads an object
            // from the context's field and takes its name field; for example, a name field holding
            // "orders" gives resolvedName "orders".
            this.resolvedName = (String) ReflectionUtil.getFieldValue(target, appNameKey);
            if (this.resolvedName == null) {
                Object txObj = ReflectionUtil.getFieldValue(context, contextFieldName);
                if (txObj != null) {
                    // If this name field is null, resolvedName stays null, and getResolvedName
                    // then reports the unresolved name.
                    this.resolvedName = (String) ReflectionUtil.getFieldValue(txObj, nameFieldName);
                    if (!isDebug) {
                        return this;
                    }
                } else {
                    // No object in the context field means no name can be found.
                    this.resolvedName = unresolvedName;
                }
            }
        } catch (ReflectionException2 re) {
            if (!re.isSuppressed()) {
                logger.warn(strings[5] + re);
            }
            this.resolvedName = unresolvedName;
            // A field-read failure also disables the helper lookup, so later calls skip both
            // steps.
            helperUnavailable.set(true);
        } catch (Exception e) {
            logger.warn(strings[0], e);
            this.resolvedName = unresolvedName;
            helperUnavailable.set(true);
        }

        return this;
    }

    private static AtomicBoolean helperUnavailable = new AtomicBoolean(false);

    private static AtomicBoolean objectUnavailable = new AtomicBoolean(false);

    /**
     * Resolves the transaction name from an object.
     * target: the object from which we will extract the name
     */
    public TransactionNameResolver resolveFromObject(Class targetClass, Object target) {

        // Unlike resolveWithContext, isDebug here reflects the logger's debug level.
        boolean isDebug = logger.isDebugEnabled();

        this.targetClass = targetClass;

        if (objectUnavailable.get()) {
            this.resolvedName = unresolvedName;
            this.transactionName = targetClass.getSimpleName();
            return this;
        }

        try {
            if (isDebug) {
                logger.debug(strings[11] + targetClass);
                logger.debug(strings[9] + target);
            }

            // cache is keyed by target class
            Method nameMethod = objectNameMethods.get(target.getClass());
            if (nameMethod == null) {
                nameMethod = target.getClass().getMethod(nameMethodName, ReflectionFlags.EMPTY_TYPES);
                // getMethod finds only public methods; setAccessible lets one declared in a
                // non-public class still be invoked.
                nameMethod.setAccessible(true);
                objectNameMethods.put(target.getClass(), nameMethod);
            }

            String bizTxName = (String) nameMethod.invoke(target, ReflectionFlags.EMPTY_ARGS);

            if (isDebug) {
                logger.debug(strings[10] + bizTxName);
                logger.debug(strings[13] + targetClass.getSimpleName());
            }

            // A leading slash is stripped, so "/orders" becomes "orders". A null or empty name
            // throws and disables this path.
            if (bizTxName.charAt(0) == '/') {
                this.transactionName = bizTxName.substring(1);
                if (isDebug) {
                    logger.debug(strings[14] + this.transactionName);
                    // The slash is kept only when debug logging and alternateFlow are both on.
                    if (AgentFlags.alternateFlow) {
                        this.transactionName = bizTxName;
                    }
                }
            } else {
                this.transactionName = bizTxName;
            }

        } catch (NoSuchMethodException e) {
            logger.warn(strings[8] + e);
            this.transactionName = targetClass.getSimpleName();
            if (logger.isDebugEnabled()) {
                logger.debug(strings[15] + this.transactionName);
            }
            objectUnavailable.set(true);
        } catch (Exception e) {
            logger.warn(strings[12], e);
            this.transactionName = targetClass.getSimpleName();
            if (logger.isDebugEnabled()) {
                logger.debug(strings[15] + this.transactionName);
            }
            objectUnavailable.set(true);
        }

        // On this path resolvedName is always the unresolved marker, whether or not a name was
        // found.
        this.resolvedName = unresolvedName;
        return this;
    }

    /**
     * Same lookup as resolveFromObject, but with its own cache and its own failure flag; the third
     * argument is not read.
     */
    public TransactionNameResolver(Class targetClass, Object target, final boolean isApmConstructor) {

        this.targetClass = targetClass;

        if (constructorUnavailable.get()) {
            this.resolvedName = unresolvedName;
            this.transactionName = targetClass.getSimpleName();
            return;
        }

        try {
            Method nameMethod = constructorNameMethods.get(target.getClass());
            if (nameMethod == null) {
                nameMethod = target.getClass().getMethod(nameMethodName, ReflectionFlags.EMPTY_TYPES);
                nameMethod.setAccessible(true);
                constructorNameMethods.put(target.getClass(), nameMethod);
            }
            String bizTxName = (String) nameMethod.invoke(target, ReflectionFlags.EMPTY_ARGS);

            if (logger.isDebugEnabled()) {
                logger.debug(strings[21] + bizTxName);
            }

            if (bizTxName.charAt(0) == '/') {
                this.transactionName = bizTxName.substring(1);
                // Here alternateFlow alone keeps the leading slash, whatever the log level.
                if (AgentFlags.alternateFlow) {
                    this.transactionName = bizTxName;
                }
            } else {
                this.transactionName = bizTxName;
            }
        } catch (NoSuchMethodException e) {
            // don't try again
            constructorUnavailable.set(true);
            logger.warn(strings[22] + e);
            this.transactionName = targetClass.getSimpleName();
        } catch (Exception e) {
            // don't try again
            constructorUnavailable.set(true);
            logger.warn(strings[20], e);
            this.transactionName = targetClass.getSimpleName();
        }

        this.resolvedName = unresolvedName;
    }

    private static AtomicBoolean constructorUnavailable = new AtomicBoolean(false);

    /** The resolver is the thread's own, reset for its next request: it is not handed on. */
    public boolean isReleasable() {
        return false;
    }

    public String getTargetClassName() {
        // targetClass is null after reset until the next resolve call, so this needs one to have
        // run first.
        return targetClass.getName();
    }
    
    public String getTargetSimpleName() {
        return targetClass.getSimpleName();
    }

    public String getResolvedName() {
        // A null name, left by reset or by a null context name field, is reported as the
        // unresolved marker.
        if (resolvedName == null) {
            return unresolvedName;
        }
        return resolvedName;
    }

    public String getTransactionName() {
        return transactionName;
    }

    /** The transaction info of the transaction that this thread runs; null when none runs. */
    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionInfo getTransactionInfo() {
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4 transaction =
                TransactionMonitorAgentService.getTransactionMonitor().getActiveTransaction();
        return transaction == null ? null : transaction.getTransactionInfo();
    }

    public Map<String, String[]> getSplitParams() {
        return splitParams;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(strings[19]);
        buf.append(strings[17]).append(getTargetSimpleName());
        buf.append(strings[16]).append(getResolvedName()).append('\'');
        buf.append(strings[18]).append(getTransactionName()).append('\'');
        buf.append(']');
        return buf.toString();
    }

    private static char[] stringToChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1) {
            // A one-char input is pre-XORed with 0x6c before the five-key pass.
            chars[0] ^= 0x6c;
        }
        return chars;
    }

    private static String charsToString(char[] chars) {
        int[] keys = {16, 68, 72, 124, 108};
        char[] decoded = chars;
        for (int i = 0, length = decoded.length; i < length; i++) {
            // XORs the passed array in place, cycling the five keys by index modulo five, and
            // interns the resulting string.
            decoded[i] ^= keys[i % 5];
        }
        return new String(decoded).intern();
    }
}
