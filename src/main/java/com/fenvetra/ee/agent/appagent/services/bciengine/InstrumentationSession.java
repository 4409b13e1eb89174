package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A batch of binding changes: bindings are added or removed between begin and commit, and
 * commit puts them in force and retransforms the loaded classes that they select. The other
 * method names are the names under which callers open, add to and close a session.
 */
public class InstrumentationSession {
    private final Logger logger;
    private final AgentContext context;
    private final boolean retransformOnCommit;
    private final Set<InterceptorBinding> committed = new LinkedHashSet<InterceptorBinding>();
    private final List<InterceptorBinding> added = new ArrayList<InterceptorBinding>();
    private final List<InterceptorBinding> removed = new ArrayList<InterceptorBinding>();

    public InstrumentationSession(Logger logger, AgentContext context) {
        this(logger, context, true);
    }

    /** @param retransformOnCommit false when the caller retransforms the classes itself */
    public InstrumentationSession(Logger logger, AgentContext context, boolean retransformOnCommit) {
        this.logger = logger;
        this.context = context;
        this.retransformOnCommit = retransformOnCommit;
    }

    /** Starts a new batch; changes not yet committed are dropped. */
    public synchronized void begin() {
        added.clear();
        removed.clear();
    }

    public synchronized void add(InterceptorBinding binding) {
        added.add(binding);
        removed.remove(binding);
    }

    /** Registers a class-loader hook with the engine at once: it acts as its classes load. */
    public void add(com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassLoaderHook hook) {
        context.getClassMatchRegistry().register(hook);
    }

    public synchronized void removeBinding(InterceptorBinding binding) {
        removed.add(binding);
        added.remove(binding);
    }

    /** Removes every binding this session has put in force, at the next commit. */
    public synchronized void clear() {
        added.clear();
        removed.clear();
        removed.addAll(committed);
    }

    /** Puts the batch in force and retransforms the loaded classes that its bindings select. */
    public synchronized void commit() throws InstrumentationException {
        List<InterceptorBinding> changed = new ArrayList<InterceptorBinding>(added);
        changed.addAll(removed);
        for (InterceptorBinding binding : removed) {
            context.getBindingRegistry().unregister(binding);
            committed.remove(binding);
        }
        for (InterceptorBinding binding : added) {
            if (binding.isEnabled()) {
                context.getBindingRegistry().register(binding);
                committed.add(binding);
            }
        }
        added.clear();
        removed.clear();
        if (retransformOnCommit && !changed.isEmpty()) {
            if (logger != null && logger.isDebugEnabled()) {
                logger.debug("Applying " + changed.size() + " binding changes");
            }
            context.retransformMatching(changed);
        }
    }

    /** The bindings this session has put in force. */
    public synchronized Set<InterceptorBinding> getBindings() {
        return new LinkedHashSet<InterceptorBinding>(committed);
    }

    public Set<InterceptorBinding> getInterceptorBindings() {
        return getBindings();
    }

    public void open() {
        begin();
    }

    public void start() {
        begin();
    }

    public void init() {
        begin();
    }

    public void initialize() {
        begin();
    }

    public void prepare() {
        begin();
    }

    public void reset() {
        begin();
    }

    public void reopen() {
        begin();
    }

    public void resume() {
        begin();
    }

    public void beginUpdate() {
        begin();
    }

    public void beginRemoval() {
        begin();
    }

    public void beginRegistration() {
        begin();
    }

    public void startBatch() {
        begin();
    }

    public void beginBatch() {
        begin();
    }

    public void addBinding(InterceptorBinding binding) {
        add(binding);
    }

    public void addInterceptor(InterceptorBinding binding) {
        add(binding);
    }

    public void addInterceptorBinding(InterceptorBinding binding) {
        add(binding);
    }

    public void addRule(InterceptorBinding binding) {
        add(binding);
    }

    public void register(InterceptorBinding binding) {
        add(binding);
    }

    public void registerBinding(InterceptorBinding binding) {
        add(binding);
    }

    public void bind(InterceptorBinding binding) {
        add(binding);
    }

    public void instrument(InterceptorBinding binding) {
        add(binding);
    }

    /** The binding for an instrumentation request (an {@link ExitInstrumentation} is one), which the caller then adds. */
    public InterceptorBinding createBinding(InterceptorBinding instrumentation) {
        return instrumentation;
    }

    public void addInstrumentation(InterceptorBinding instrumentation) {
        add(instrumentation);
    }

    public void addExitInstrumentation(InterceptorBinding instrumentation) {
        add(instrumentation);
    }

    public void removeInterceptor(InterceptorBinding binding) {
        removeBinding(binding);
    }

    public void unhook() {
        clear();
    }

    public void apply() throws InstrumentationException {
        commit();
    }

    public void applyBindings() throws InstrumentationException {
        commit();
    }

    public void finish() throws InstrumentationException {
        commit();
    }

    public void end() throws InstrumentationException {
        commit();
    }

    public void commitBatch() throws InstrumentationException {
        commit();
    }

    /** Commits, and tells whether the changes were applied; a failure is logged. */
    public boolean applyBatch() {
        try {
            commit();
            return true;
        } catch (InstrumentationException e) {
            e.log(logger, getClass().getSimpleName());
            return false;
        }
    }
}
