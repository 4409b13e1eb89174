/*
 * Gathers the methods and classes that hotspot configuration asks to instrument and applies them
 * in batches. New methods go into one of two HotspotMethodCache instances, generic and
 * non-generic, and increase methodCount. flushAll instruments both caches in one
 * InstrumentationSession, records definitions through DefinitionRecorder and hands the accumulated
 * ids to a delayed HotspotRefreshTask. It is reached from the fixed-rate schedule through run,
 * from setChanged, or from addClassMethod when shouldFlush holds. Classes queued in pendingClasses
 * are retransformed separately by flushPendingClasses. A method listed in classMethodSets counts
 * as registered and is skipped by both register paths.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import com.fenvetra.ee.agent.appagent.boot.hotspot.HotspotDirectory;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.snapshot.LeafSamplingInterceptor;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.ee.util.javaspecific.CleanupHook;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HotspotMethodRegistry implements CleanupHook {
    private static final Logger logger;
    private final AgentContext agentConfig;
    private final InstrumentationSession classTransformer;
    private final DefinitionRecorder definitionRecorder;
    private final HotspotManager cache;
    /**
     * Ids from addPendingId. defineAll hands them to the recorder, then flushAll copies and clears
     * them, so each id reaches at most one HotspotRefreshTask unless it is added again.
     */
    private final Set<Long> pendingIds = CollectionUtil.newConcurrentSet(new Long[0]);
    private final HotspotMethodCache nonGenericCache;
    private final HotspotMethodCache genericCache;
    /**
     * Per-class method names from addClassMethod; isRegistered reads it, and both register paths
     * skip any name found here.
     */
    private final BoundedMap<String, Set<String>> classMethodSets = new BoundedMap();
    private ScheduledTask scheduledTask = null;
    private final Object lock = new Object();
    /**
     * Start of the current batch window; shouldFlush compares it with
     * HotspotSettings.flushIntervalMs, and flushAll and startScheduling reset it.
     */
    private long lastResetTime = Clock.currentTimeMillis();
    /**
     * Methods added or removed since the last flush, raised by both register paths and by
     * addClassMethod, and reset to zero by flushAll.
     */
    private int methodCount = 0;
    private boolean active = false;
    private volatile boolean running = false;
    /**
     * Set by registerClass and read by the five-argument registerMethod, so methods are attributed
     * to the most recently registered class.
     */
    private String samplePointClass;
    private final Scheduler scheduler;
    /**
     * Every access is synchronized on the set itself, since classes are queued and drained from
     * different call paths.
     */
    private final Set<String> pendingClasses = new HashSet();
    /**
     * Bindings already handed to the interceptor registry; HashSet equality on InterceptorBinding
     * decides what counts as a repeat.
     */
    private final Set<InterceptorBinding> registeredInterceptors = new HashSet();
    private static final String[] messages;

    public HotspotMethodRegistry(AgentContext agentConfig, HotspotManager cache, Scheduler scheduler) {
        int lc = AgentFlags.loopGuard;
        this.agentConfig = agentConfig;
        this.classTransformer = new InstrumentationSession(logger, agentConfig, false);
        this.definitionRecorder = new DefinitionRecorder(cache);
        this.cache = cache;
        this.scheduler = scheduler;
        this.genericCache = new HotspotMethodCache(true, cache, null);
        this.nonGenericCache = new HotspotMethodCache(false, cache, null);
        // One HotspotInterceptor and one LeafSamplingInterceptor instance are bound for each
        // registry constructed.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new HotspotInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new LeafSamplingInterceptor());
        if (lc != 0) {
            ++AgentFlags.guardCount;
        }
    }

    /**
     * Returns true only when the method is not in classMethodSets and is newly added to the
     * non-generic cache. HotspotDirectory is told about the method even when the cache already
     * holds it, but only a new cache entry is logged and counted.
     */
    public boolean registerMethod(String className, String methodName, boolean nonStatic, String staticId) {
        if (!this.isRegistered(className, methodName)) {
            HotspotDirectory.registerHotspotMethod(className, methodName, nonStatic, staticId);
            if (!this.nonGenericCache.contains(className, methodName) && this.nonGenericCache.add(className, methodName)) {
                logger.info(messages[12] + className + messages[11] + methodName + messages[10] + (nonStatic ? messages[9] : messages[7]) + messages[13]);
                ++this.methodCount;
                return true;
            }
        }
        return false;
    }

    /**
     * The annotation and signature lists are used only when their sizes equal that of methodNames;
     * otherwise each list is ignored entirely rather than paired in part. Example: three names
     * with two annotation strings registers all three with a null staticId.
     */
    public void registerMethods(String className, List<String> methodNames, boolean nonStatic, List<String> annotationSets, List<String> signatures) {
        int lc = AgentFlags.loopGuard;
        Iterator annotationsIterator = annotationSets == null || annotationSets.size() != methodNames.size() ? null : annotationSets.iterator();
        Iterator signaturesIterator = signatures == null || signatures.size() != methodNames.size() ? null : signatures.iterator();
        for (String methodName : methodNames) {
            String annotations = annotationsIterator != null ? (String)annotationsIterator.next() : null;
            String sigs = signaturesIterator != null ? (String)signaturesIterator.next() : null;
            boolean registered = this.registerMethod(className, methodName, nonStatic, annotations);
            // Signatures are defined even when registerMethod returned false, so methods that were
            // already registered still get their signature pairs.
            if (sigs != null) {
                this.defineSignatures(className, methodName, sigs);
            }
            if (registered && logger.isDebugEnabled()) {
                logger.debug(messages[22] + className + "" + methodName + (nonStatic ? messages[21] : messages[23]));
            }
            if (lc != 0) break;
        }
    }

    /**
     * Trims the first and last character when the string has the enclosing delimiters, then splits
     * it into entries and each entry into parts. Each entry with exactly two parts is passed to
     * HotspotDirectory as two longs, and other entries are skipped. A non-numeric part throws
     * NumberFormatException, which the catch logs, and the remaining entries are not processed.
     */
    private void defineSignatures(String className, String methodName, String signatures) {
        int lc = AgentFlags.loopGuard;
        try {
            if (signatures.startsWith("") && signatures.endsWith("")) {
                signatures = signatures.substring(1, signatures.length() - 1);
            }
            String[] entries = signatures.split("");
            for (int i = 0; i < entries.length; ++i) {
                String[] parts = entries[i].split("");
                if (parts.length == 2) {
                    HotspotDirectory.defineMethodSignature(className, methodName, Long.parseLong(parts[0]), Long.parseLong(parts[1]));
                }
                if (lc != 0) break;
            }
        }
        catch (Throwable e) {
            logger.error(messages[6], e);
        }
    }

    /**
     * Unlike registerMethod, it checks the generic cache before calling HotspotDirectory, so a
     * method already in that cache is not registered again; it counts each newly added method and
     * returns nothing.
     */
    public void registerGenericMethods(String className, List<String> methodNames, boolean nonStatic, List<String> annotationSets) {
        int lc = AgentFlags.loopGuard;
        for (String methodName : methodNames) {
            if (!this.isRegistered(className, methodName) && !this.genericCache.contains(className, methodName)) {
                HotspotDirectory.registerGenericClassHotspotMethod(className, methodName, nonStatic);
                if (!this.genericCache.contains(className, methodName) && this.genericCache.add(className, methodName)) {
                    logger.info(messages[12] + className + messages[11] + methodName + messages[10] + (nonStatic ? messages[9] : messages[7]) + messages[8]);
                    ++this.methodCount;
                }
            }
            if (lc != 0) break;
        }
    }

    /**
     * Adds each name from StringUtils.splitList to the class's set. A name that was waiting in the
     * non-generic cache is removed from it and counted as a change, and it may trigger an
     * immediate asynchronous flush when shouldFlush holds.
     */
    public void addClassMethod(String className, String methodLabels) {
        int lc = AgentFlags.loopGuard;
        Set<String> methodNames = this.classMethodSets.get(className);
        if (methodNames == null) {
            Set<String> existing;
            methodNames = CollectionUtil.newConcurrentSet(new String[0]);
            // putIfAbsent keeps the set that another thread inserted first; adding to the local
            // set instead would lose names that the first set holds.
            existing = this.classMethodSets.putIfAbsent(className, methodNames);
            if (existing != null) {
                methodNames = existing;
            }
        }
        for (String methodName : StringUtils.splitList(methodLabels)) {
            methodNames.add(methodName);
            if (this.nonGenericCache.remove(className, methodName)) {
                logger.warn(messages[5] + className + "" + methodName);
                ++this.methodCount;
                if (this.shouldFlush()) {
                    this.flushPending(true);
                }
            }
            if (lc != 0) break;
        }
    }

    /**
     * A class of the execution sample points of the hotspot configuration: when enabled, it is
     * retransformed with the next flush; the methods registered after it are its methods.
     */
    public void registerClass(String className, int id, boolean enabled, Integer totalSamplePoints) {
        this.samplePointClass = className;
        if (enabled) {
            // addPendingClass drops the class when retransformation is unsupported.
            this.addPendingClass(className);
        }
    }

    /** A method of the last registered class: when enabled, it is instrumented under the sample point's id. */
    public void registerMethod(String methodName, int id, boolean enabled, Integer totalSamplePoints, String timeThreshold) {
        // A method that arrives before any registerClass call is ignored. The id becomes the
        // staticId string, so id 7 registers with staticId "7".
        if (enabled && this.samplePointClass != null) {
            this.registerMethod(this.samplePointClass, methodName, true, String.valueOf(id));
        }
    }

    /** Applies the registered sample points at once, when they changed. */
    public void setChanged(boolean changed) {
        if (changed) {
            // The forced flush ignores methodCount and the interval, and pending classes are
            // retransformed only after method instrumentation has committed.
            this.flushAll(true, true);
            this.flushPendingClasses();
        }
    }

    public void clearMethods() {
        // Only classMethodSets is cleared; the caches, pending ids and pending classes keep their
        // contents, and names removed here stop blocking the register paths.
        this.classMethodSets.clear();
    }

    public boolean isAvailable() {
        return this.agentConfig.isRetransformSupported();
    }

    /**
     * Body of the scheduled task: methods are flushed only when shouldFlush holds, but pending
     * classes are retransformed on every tick.
     */
    public void run() {
        this.flushPending(true);
        this.flushPendingClasses();
    }

    public void startScheduling() {
        Object monitor = this.lock;
        synchronized (monitor) {
            // A second call while a task exists does nothing. Resetting lastResetTime starts the
            // batch window at scheduling time.
            if (this.scheduledTask == null) {
                this.lastResetTime = Clock.currentTimeMillis();
                this.scheduledTask = this.scheduler.scheduleAtFixedRate(this, HotspotSettings.flushIntervalMs, HotspotSettings.flushIntervalMs, AgentTimeUnit.MILLISECONDS);
                if (logger.isDebugEnabled()) {
                    logger.debug(messages[18]);
                }
            }
        }
    }

    public void stopScheduling() {
        Object monitor = this.lock;
        synchronized (monitor) {
            if (this.scheduledTask != null) {
                // cancel(false) lets a running flush finish; clearing the field lets
                // startScheduling schedule again.
                this.scheduledTask.cancel(false);
                this.scheduledTask = null;
                if (logger.isDebugEnabled()) {
                    logger.debug(messages[3]);
                }
            }
        }
    }

    /**
     * Both flush entry points synchronize on this instance, a different monitor from lock, so two
     * flushes never run at once.
     */
    synchronized void flushPending(boolean async) {
        this.flushAll(async, false);
    }

    synchronized void flushAll(boolean async, boolean force) {
        // With force false this is a no-op unless shouldFlush holds. The counter and window are
        // reset first, so methods registered during the flush count toward the next batch.
        if (force || this.shouldFlush()) {
            this.methodCount = 0;
            this.lastResetTime = Clock.currentTimeMillis();
            if (logger.isDebugEnabled()) {
                logger.info(messages[17] + this.methodCount + "");
                this.nonGenericCache.dump(messages[16]);
                this.genericCache.dump(messages[15]);
            }
            try {
                // Instrumentation runs when the kernel has instrumentation enabled or
                // retransformation is supported; otherwise only definitions are recorded.
                if (AgentKernel.getInstance().isInstrumentationEnabled() || this.isAvailable()) {
                    this.classTransformer.begin();
                    this.nonGenericCache.instrument(this.classTransformer);
                    this.genericCache.instrument(this.classTransformer);
                    this.classTransformer.commit();
                }
                // defineAll runs before pendingIds is cleared, so the recorder receives the same
                // ids that the refresh task gets.
                this.defineAll(async);
                if (this.pendingIds.size() > 0 && this.isAvailable()) {
                    HashSet pending = new HashSet(this.pendingIds);
                    this.pendingIds.clear();
                    // The copy goes to HotspotRefreshTask, which runs after 120 seconds and sets
                    // these ids as excluded in the HotspotManager.
                    AgentConfiguration.getTaskScheduler().schedule(new HotspotRefreshTask(this, pending), 120L, AgentTimeUnit.SECONDS);
                }
            }
            catch (InstrumentationException e) {
                e.log(logger, this.getClass().getSimpleName() + messages[14]);
            }
        }
    }

    /**
     * Only the async path records anything. If the recorder's begin returns true, both caches,
     * each non-empty class method set and the pending ids are added to it; if begin returns false,
     * an error is logged.
     */
    void defineAll(boolean async) {
        int lc = AgentFlags.loopGuard;
        if (async) {
            if (this.definitionRecorder.begin()) {
                this.nonGenericCache.record(this.definitionRecorder);
                this.genericCache.record(this.definitionRecorder);
                for (String key : this.classMethodSets.keySet()) {
                    Set<String> methodNames = this.classMethodSets.get(key);
                    if (methodNames.size() > 0) {
                        this.definitionRecorder.addMethods(key, methodNames.toArray(new String[methodNames.size()]));
                    }
                    if (lc != 0) break;
                }
                this.definitionRecorder.addIds(this.pendingIds);
                if (lc == 0) {
                    return;
                }
            }
            logger.error(messages[2]);
        }
    }

    private boolean isRegistered(String className, String methodName) {
        return containsEntry(this.classMethodSets, className, methodName);
    }

    private boolean containsEntry(Map<String, Set<String>> map, String className, String methodName) {
        Set<String> methods = map.get(className);
        // A class with no set, or a set without the name, gives false.
        return methods != null && methods.contains(methodName);
    }

    /**
     * Example: with a 60000 ms interval, 15000 ms since the last reset, 3 methods counted and a
     * limit of 50, it reports 45 seconds and 47 remaining. Either number goes negative once the
     * window has passed or the count exceeds the limit.
     */
    String describeStatus() {
        return (this.lastResetTime + HotspotSettings.flushIntervalMs - Clock.currentTimeMillis()) / 1000L + messages[1] + (HotspotSettings.maxMethodsPerFlush - this.methodCount) + messages[0];
    }

    /**
     * Gives false while nothing is counted, however long the window has run; otherwise true once
     * the window has elapsed or the count reaches the limit. Example: 0 methods after two
     * intervals gives false, and 1 method a millisecond past the window gives true.
     */
    boolean shouldFlush() {
        if (this.methodCount > 0) {
            return Clock.currentTimeMillis() > this.lastResetTime + HotspotSettings.flushIntervalMs || this.methodCount >= HotspotSettings.maxMethodsPerFlush;
        }
        return false;
    }

    public void addPendingId(Long id) {
        this.pendingIds.add(id);
    }

    public void setEnabled(boolean enabled) {
        this.active = enabled;
    }

    public boolean isRunning() {
        return this.running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isEnabled() {
        return this.active;
    }

    public void registerInterceptor(String classDescriptor, String signature) {
        ClassMatchRule classMatchRule = new ClassMatchRule(classDescriptor, new String[]{signature});
        InterceptorBinding binding = new InterceptorBinding(classMatchRule, LeafSamplingInterceptor.class);
        // Repeated calls with the same descriptor and signature register the binding with the
        // interceptor registry only once.
        if (!this.registeredInterceptors.contains(binding)) {
            this.registeredInterceptors.add(binding);
            this.agentConfig.getInterceptorRegistry().register(binding);
            if (logger.isDebugEnabled()) {
                logger.debug(messages[20] + classDescriptor + messages[19] + signature + "");
            }
        }
    }

    public void addPendingClass(String className) {
        if (this.isAvailable()) {
            Set<String> set = this.pendingClasses;
            synchronized (set) {
                this.pendingClasses.add(className);
            }
        }
    }

    public void addPendingClasses(Collection<String> classes) {
        if (this.isAvailable()) {
            Set<String> set = this.pendingClasses;
            synchronized (set) {
                this.pendingClasses.addAll(classes);
            }
        }
    }

    /**
     * Copies and clears the set under its monitor, then retransforms outside it, so threads that
     * queue classes are not held while retransform runs. On failure the drained classes are
     * logged, not queued again.
     */
    private void flushPendingClasses() {
        List<String> list;
        Set<String> set = this.pendingClasses;
        synchronized (set) {
            list = new ArrayList(this.pendingClasses.size());
            list.addAll(this.pendingClasses);
            this.pendingClasses.clear();
        }
        if (list.size() > 0) {
            String[] classNames = list.toArray(new String[list.size()]);
            try {
                this.agentConfig.retransform(classNames);
            }
            catch (InstrumentationException e) {
                e.log(logger, this.getClass().getSimpleName() + messages[4]);
            }
        }
    }

    static Logger getLogger() {
        return logger;
    }

    /**
     * Static accessor through which HotspotRefreshTask reaches the registry's HotspotManager.
     */
    static HotspotManager getCache(HotspotMethodRegistry registry) {
        return registry.cache;
    }

    /**
     * Only a one-character input is changed, by XOR with 'y'; longer input is returned unchanged
     * for decodeString to process.
     */
    private static char[] xorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            char[] buffer = chars;
            buffer[0] = (char)(buffer[0] ^ 'y');
        }
        return chars;
    }

    // Decodes an obfuscated string constant with a five-byte XOR key.
    private static String decodeString(char[] chars) {
        char[] array = chars;
        int length = array.length;
        int index = 0;
        while (length > index) {
            int key;
            char[] target = chars;
            int pos = index;
            target[pos] = (char)(target[pos] ^ ((key = index % 5) < 3 ? (key == 0 ? 27 : (key == 1 ? 110 : 113)) : (key == 3 ? 35 : 121)));
            ++index;
        }
        return new String(chars).intern();
    }

    static {
        // Fills the message table that the rest of the class reads by index, then creates the
        // class logger; indexes used elsewhere must stay within these 24 entries.
        String[] strings = new String[24];
        strings[0] = HotspotMethodRegistry.decodeString(HotspotMethodRegistry.xorChars(""));
        strings[1] = HotspotMethodRegistry.decodeString(HotspotMethodRegistry.xorChars(""));
        strings[2] = HotspotMethodRegistry.decodeString(HotspotMethodRegistry.xorChars(""));
        strings[3] = HotspotMethodRegistry.decodeString(HotspotMethodRegistry.xorChars(""));
        strings[4] = HotspotMethodRegistry.decodeString(HotspotMethodRegistry.xorChars(""));
        strings[5] = HotspotMethodRegistry.decodeString(HotspotMethodRegistry.xorChars(""));
        strings[6] = HotspotMethodRegistry.decodeString(HotspotMethodRegistry.xorChars(""));
        strings[7] = HotspotMethodRegistry.decodeString(HotspotMethodRegistry.xorChars(""));
        strings[8] = HotspotMethodRegistry.decodeString(HotspotMethodRegistry.xorChars(""));
        strings[9] = HotspotMethodRegistry.decodeString(HotspotMethodRegistry.xorChars(""));
        strings[10] = HotspotMethodRegistry.decodeString(HotspotMethodRegistry.xorChars(""));
        strings[11] = HotspotMethodRegistry.decodeString(HotspotMethodRegistry.xorChars(""));
        strings[12] = HotspotMethodRegistry.decodeString(HotspotMethodRegistry.xorChars(""));
        strings[13] = HotspotMethodRegistry.decodeString(HotspotMethodRegistry.xorChars(""));
        strings[14] = HotspotMethodRegistry.decodeString(HotspotMethodRegistry.xorChars(""));
        strings[15] = HotspotMethodRegistry.decodeString(HotspotMethodRegistry.xorChars(""));
        strings[16] = HotspotMethodRegistry.decodeString(HotspotMethodRegistry.xorChars(""));
        strings[17] = HotspotMethodRegistry.decodeString(HotspotMethodRegistry.xorChars(""));
        strings[18] = HotspotMethodRegistry.decodeString(HotspotMethodRegistry.xorChars(""));
        strings[19] = HotspotMethodRegistry.decodeString(HotspotMethodRegistry.xorChars(""));
        strings[20] = HotspotMethodRegistry.decodeString(HotspotMethodRegistry.xorChars(""));
        strings[21] = HotspotMethodRegistry.decodeString(HotspotMethodRegistry.xorChars(""));
        strings[22] = HotspotMethodRegistry.decodeString(HotspotMethodRegistry.xorChars(""));
        strings[23] = HotspotMethodRegistry.decodeString(HotspotMethodRegistry.xorChars(""));
        messages = strings;
        logger = Logger.getLogger(HotspotMethodRegistry.decodeString(HotspotMethodRegistry.xorChars("")));
    }
}
