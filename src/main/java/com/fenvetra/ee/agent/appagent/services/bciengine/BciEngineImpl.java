/*
 * Instruments classes as the JVM loads or retransforms them. transform skips the agent's own
 * packages and returns null while no binding and no call key is registered; instrument then reads
 * the class header without code, drops excluded classes, reports the class to call listeners, and
 * keeps the bindings whose rules select the class and then each method. For each selected method
 * the sorted interceptors are registered with the boot dispatcher under a site id, and a second
 * ASM pass wraps the method in DispatchAdapter, after any inline transformer. The retransform
 * methods collect loaded classes by name or by binding and hand them to the JVM, which runs them
 * back through transform.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.InterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.SafetyManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AnnotationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.DiscoveryNotifier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BindingRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallKey;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallSite;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationSite;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.Interceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SnapshotHook;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.commons.Method;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * The instrumentation engine. Its transformer rewrites each method that a binding in force
 * selects, so that the method calls the boot-side dispatcher at entry and at every exit; it
 * retransforms loaded classes when bindings change.
 */
public class BciEngineImpl implements BciEngineService, ClassFileTransformer {
    private static final Logger logger = Logger.getLogger(BciEngineImpl.class.getName());
    /**
     * The static dispatcher that the injected bytecode calls: onMethodBegin gets the site id, this
     * or null and the argument array, and the Object it returns is kept in a local and passed back
     * to onMethodEnd with the return value and the throwable.
     */
    private static final Type DISPATCHER = Type.getType(FastInterceptorClassRegistryBoot.class);
    private static final Method BEGIN = Method.getMethod("Object onMethodBegin(int, Object, Object[])");
    private static final Method END = Method.getMethod("void onMethodEnd(int, Object, Object, Object[], Object, Throwable)");
    private static final Type THROWABLE = Type.getType(Throwable.class);
    /**
     * Internal-name prefixes, with slashes, that transform and retransformMatching skip, so that
     * the dispatcher, this engine and ASM, which the injected calls and the rewriting run through,
     * are never rewritten themselves.
     */
    private static final String[] OWN_PACKAGES = {
            "com/fenvetra/ee/agent/appagent/entrypoint/", "com/fenvetra/ee/agent/appagent/kernel/bootimpl/",
            "com/fenvetra/ee/agent/appagent/boot/",
            "com/fenvetra/ee/agent/appagent/services/bciengine/", "org/objectweb/asm/"};

    private final BindingRegistry bindingRegistry = new BindingRegistry();
    private final ClassMatchRegistry classMatchRegistry = new ClassMatchRegistry();
    /**
     * The site registry shares both registries above, so bindings added through any getter below
     * are seen by it as well.
     */
    private final InstrumentationSite instrumentationSite = new InstrumentationSite(bindingRegistry, classMatchRegistry);
    /**
     * A copy-on-write list because callers may add exclusions through getExcludeMatches while
     * instrument iterates it on a class-loading thread; each iteration sees a snapshot.
     */
    private final List<CallSite> excludeMatches = new CopyOnWriteArrayList<CallSite>();
    private final DiscoveryNotifier discoveryNotifier = new DiscoveryNotifier();
    /**
     * Volatile because transform and the retransform methods run on threads other than the one
     * that installs it.
     */
    private volatile Instrumentation instrumentation;
    private volatile boolean asyncRetransformEnabled;

    public String getName() {
        return "BciEngineService";
    }

    /** Takes the JVM's instrumentation from the kernel when none was handed in before. */
    public void setServiceContext(com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext context) {
        // Only the first instrumentation is taken; calling setInstrumentation again would register
        // this transformer a second time.
        if (instrumentation == null && context.getInstrumentation() != null) {
            setInstrumentation(context.getInstrumentation());
        }
    }

    public void configure(AgentConfigData config) {
        // parseBoolean yields false for a missing key or any value other than "true" in any case,
        // so asynchronous retransformation is off unless asked for.
        asyncRetransformEnabled = Boolean.parseBoolean(config.getProperties().get("async-retransform"));
    }

    public void start() {
        SafetyManager.start();
    }

    public void allServicesStarted() {
    }

    /** Removes the transformer; classes already instrumented keep calling the dispatcher. */
    public void stop() {
        // stop may run before any instrumentation was set, so the removal is guarded.
        if (instrumentation != null) {
            instrumentation.removeTransformer(this);
        }
    }

    /** Instrumented code calls the interceptors again. */
    public void hotEnable() {
        // Only the flag changes; no class is retransformed, so the injected calls stay in place
        // and start reaching interceptors again.
        BaseMethodInterceptorDelegatorBoot.setAgentDisabled(false);
    }

    /** Instrumented code calls no interceptor until the engine is enabled again. */
    public void hotDisable() {
        // The bytecode stays as it is; only the flag the delegator holds stops the calls from
        // reaching interceptors.
        BaseMethodInterceptorDelegatorBoot.setAgentDisabled(true);
    }

    /** Installs the engine's transformer; from then on classes are instrumented as they load. */
    public void setInstrumentation(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
        // The second argument registers the transformer as retransform-capable only on a JVM that
        // supports it; elsewhere classes are instrumented only at load and the private retransform
        // returns without doing anything.
        instrumentation.addTransformer(this, instrumentation.isRetransformClassesSupported());
    }

    /**
     * The three registry getters return the same BindingRegistry object, as do the two class-match
     * getters below.
     */
    public BindingRegistry getBindingRegistry() {
        return bindingRegistry;
    }

    public BindingRegistry getInterceptorRegistry() {
        return bindingRegistry;
    }

    public BindingRegistry getInstrumentationRegistry() {
        return bindingRegistry;
    }

    public DiscoveryNotifier getDiscoveryNotifier() {
        return discoveryNotifier;
    }

    public ClassMatchRegistry getClassMatchRegistry() {
        return classMatchRegistry;
    }

    public ClassMatchRegistry getRuleRegistry() {
        return classMatchRegistry;
    }

    public List<InterceptorRule> getClassMatchers() {
        return classMatchRegistry.getRules();
    }

    public List<CallSite> getExcludeMatches() {
        return excludeMatches;
    }

    public InstrumentationSite getInstrumentationSite() {
        return instrumentationSite;
    }

    /**
     * The ProbeSet that instrument recorded under the site id the dispatcher assigned.
     */
    public ProbeSet getSite(int siteId) {
        return instrumentationSite.getProbeSet(siteId);
    }

    public boolean isInitialized() {
        return instrumentation != null;
    }

    public boolean isRetransformSupported() {
        return instrumentation != null && instrumentation.isRetransformClassesSupported();
    }

    public boolean isAsyncRetransformEnabled() {
        return asyncRetransformEnabled;
    }

    public void verifyConfiguration() {
        // Without instrumentation there are no loaded classes, so every binding is logged with a
        // count of zero.
        Class<?>[] loaded = instrumentation == null ? new Class<?>[0] : instrumentation.getAllLoadedClasses();
        for (InterceptorBinding binding : bindingRegistry.getAll()) {
            int count = 0;
            for (Class<?> type : loaded) {
                // Array classes are left out because they never pass through a class file
                // transformer; unlike retransformMatching, own and unmodifiable classes are
                // counted.
                if (!type.isArray() && matches(binding, describe(type))) {
                    count++;
                }
            }
            logger.info("Binding " + binding.getName() + " on " + binding.getRule().getClassName()
                    + ": " + count + " loaded classes");
        }
    }

    /** Whether the binding's rule selects the class; a rule that fails on a class does not select it. */
    private static boolean matches(InterceptorBinding binding, ClassEvent event) {
        // A RuntimeException from one rule only makes that binding skip the class; an Error
        // propagates, and during transform it is caught and logged there.
        try {
            return binding.getRule().matchesClass(event);
        } catch (RuntimeException e) {
            logger.debug("Rule of " + binding.getName() + " failed on " + event.getClassName(), e);
            return false;
        }
    }

    public Set<Class<?>> getMatchingClasses(String className) {
        // A LinkedHashSet keeps the order of getAllLoadedClasses and holds each class once even
        // when both the name and a supertype match.
        Set<Class<?>> result = new LinkedHashSet<Class<?>>();
        if (instrumentation == null) {
            return result;
        }
        for (Class<?> loaded : instrumentation.getAllLoadedClasses()) {
            if (className.equals(loaded.getName()) || describe(loaded).getSupertypes().contains(className)) {
                result.add(loaded);
            }
        }
        return result;
    }

    public void retransform(String[] classNames) {
        if (instrumentation == null) {
            return;
        }
        // A set gives one lookup per loaded class; duplicate names collapse, and names of classes
        // not loaded are skipped without notice.
        Set<String> names = new HashSet<String>(Arrays.asList(classNames));
        List<Class<?>> classes = new ArrayList<Class<?>>();
        for (Class<?> loaded : instrumentation.getAllLoadedClasses()) {
            // Unmodifiable classes are filtered out because retransformClasses rejects the whole
            // array when any one of them cannot be modified.
            if (names.contains(loaded.getName()) && instrumentation.isModifiableClass(loaded)) {
                classes.add(loaded);
            }
        }
        retransform(classes);
    }

    public void retransformClasses(String[] classNames) {
        retransform(classNames);
    }

    public void reinstrument(String[] classNames) {
        retransform(classNames);
    }

    public void instrumentClasses(String[] classNames) {
        retransform(classNames);
    }

    public void retransformMatching(Collection<InterceptorBinding> bindings) {
        if (instrumentation == null) {
            return;
        }
        List<Class<?>> classes = new ArrayList<Class<?>>();
        for (Class<?> loaded : instrumentation.getAllLoadedClasses()) {
            // The cheap checks run first, before describe reflects on the class; isOwn expects
            // slashes, so the dotted name is converted, e.g. java.lang.String becomes
            // java/lang/String.
            if (!instrumentation.isModifiableClass(loaded) || loaded.isArray() || isOwn(loaded.getName().replace('.', '/'))) {
                continue;
            }
            ClassEvent event = describe(loaded);
            for (InterceptorBinding binding : bindings) {
                if (matches(binding, event)) {
                    classes.add(loaded);
                    // One matching binding is enough; breaking here adds each class at most once.
                    break;
                }
            }
        }
        retransform(classes);
    }

    private void retransform(List<Class<?>> classes) {
        // Empty input or a JVM without retransformation is a quiet no-op rather than an error.
        if (classes.isEmpty() || !isRetransformSupported()) {
            return;
        }
        try {
            // The JVM runs each class through the retransform-capable transformers again, starting
            // from the bytes it was defined with, so instrument applies the bindings in force now
            // and a removed binding leaves no dispatch calls behind.
            instrumentation.retransformClasses(classes.toArray(new Class[classes.size()]));
        } catch (Throwable t) {
            // Any failure, checked or not, is wrapped and thrown for the whole batch, since the
            // JVM applies the array as one operation.
            throw new InstrumentationException("Retransformation of " + classes + " failed", t);
        }
    }

    /**
     * Builds from a loaded class the same kind of ClassEvent that instrument builds from a class
     * file: internal names, only the directly declared interfaces, and access flags reduced to
     * ACC_INTERFACE or zero.
     */
    private static ClassEvent describe(Class<?> type) {
        Class<?>[] direct = type.getInterfaces();
        String[] interfaces = new String[direct.length];
        for (int i = 0; i < direct.length; i++) {
            interfaces[i] = Type.getInternalName(direct[i]);
        }
        List<AnnotationInfo> annotations = new ArrayList<AnnotationInfo>();
        try {
            // getDeclaredAnnotations fails when an annotation type cannot be resolved; the catch
            // then keeps whatever was gathered, so the class is still matched by name and
            // supertypes.
            for (Annotation annotation : type.getDeclaredAnnotations()) {
                annotations.add(new AnnotationInfo(annotation.annotationType().getName()));
            }
        } catch (Throwable t) {
            // annotations that cannot be resolved match no rule
        }
        // getSuperclass is null for java.lang.Object and for interfaces, so the event then carries
        // no superclass.
        Class<?> superclass = type.getSuperclass();
        return new ClassEvent(type.getClassLoader(), Type.getInternalName(type),
                superclass == null ? null : Type.getInternalName(superclass), interfaces,
                type.isInterface() ? Opcodes.ACC_INTERFACE : 0, annotations);
    }

    private static boolean isOwn(String internalName) {
        for (String prefix : OWN_PACKAGES) {
            if (internalName.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        // The JVM may pass a null name, and returning null tells it to keep the bytes unchanged.
        if (className == null || isOwn(className)) {
            return null;
        }
        Collection<InterceptorBinding> bindings = bindingRegistry.getAll();
        // Fast path: with nothing to apply and no listener to report to, the class file is not
        // even parsed.
        if (bindings.isEmpty() && bindingRegistry.getCallKeys().isEmpty()) {
            return null;
        }
        try {
            return instrument(loader, classfileBuffer, bindings);
        } catch (Throwable t) {
            logger.warn("Could not instrument " + className, t);
            return null;
        }
    }

    /** The instrumented class, or null when no binding selects any of its methods. */
    byte[] instrument(ClassLoader loader, byte[] classfile, Collection<InterceptorBinding> bindings) {
        ClassReader reader = new ClassReader(classfile);
        ClassNode node = new ClassNode();
        // SKIP_CODE is enough here: matching needs only names, flags, annotations and the method
        // list; the bodies are read in the second pass below.
        reader.accept(node, ClassReader.SKIP_CODE);
        ClassEvent event = new ClassEvent(loader, node.name, node.superName,
                node.interfaces.toArray(new String[0]), node.access, annotations(node.visibleAnnotations));
        // An excluded class gets neither listener reports nor instrumentation.
        for (CallSite excluded : excludeMatches) {
            if (excluded.matches(event)) {
                return null;
            }
        }
        // Listeners hear of the class before any binding is matched, so they are told even when no
        // binding selects it.
        notifyListeners(event, node);
        List<InterceptorBinding> matching = new ArrayList<InterceptorBinding>();
        for (InterceptorBinding binding : bindings) {
            if (matches(binding, event)) {
                matching.add(binding);
                // Discovery is reported per binding at class level, even if none of the class's
                // methods ends up instrumented.
                discoveryNotifier.classDiscovered(binding.getBindingKey(), event.getClassName());
            }
        }
        if (matching.isEmpty()) {
            return null;
        }
        final Map<String, Integer> sites = new HashMap<String, Integer>();
        final Map<String, Object[]> inlined = new HashMap<String, Object[]>();
        for (MethodNode method : node.methods) {
            // Abstract and native methods have no code to wrap and the static initializer is left
            // alone; constructors are kept, and AdviceAdapter places their entry call after the
            // super or this call.
            if ((method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0 || "<clinit>".equals(method.name)) {
                continue;
            }
            MethodDescriptor descriptor = new MethodDescriptor(event.getClassName(), method.name, method.desc,
                    method.access, annotations(method.visibleAnnotations));
            List<AMethodInterceptor> interceptors = new ArrayList<AMethodInterceptor>();
            List<InterceptorBinding> applied = new ArrayList<InterceptorBinding>();
            List<InterceptorBinding> inlineApplied = new ArrayList<InterceptorBinding>();
            InlineTransformer inline = null;
            for (InterceptorBinding binding : matching) {
                if (binding.getRule().matchesMethod(event, descriptor)
                        && !binding.getHandler().matches(event.getClassName(), event.getClassName(), method.name)) {
                    AMethodInterceptor interceptor = interceptorOf(binding);
                    InlineTransformer transformer = interceptor instanceof AbstractInterceptor
                            ? ((AbstractInterceptor) interceptor).getInlineTransformer() : null;
                    if (transformer != null) {
                        inlineApplied.add(binding);
                        // Only the first inline transformer found is used for the method; bindings
                        // with later ones are still notified, with the first one's id.
                        inline = inline == null ? transformer : inline;
                    } else if (interceptor != null) {
                        applied.add(binding);
                        // An interceptor shared by two bindings is registered once, though both
                        // bindings go into the site's ProbeSet.
                        if (!interceptors.contains(interceptor)) {
                            interceptors.add(interceptor);
                        }
                    }
                }
            }
            int transformationId = inline == null ? 0
                    : inline.getTransformationId(event.getClassName(), method.name, method.desc, event.getSupertypes());
            // A transformation id of zero means the inline transformer declines the method, so
            // nothing is recorded for inlining.
            if (transformationId != 0) {
                inlined.put(method.name + method.desc, new Object[] {inline, transformationId});
                notifyHooks(inlineApplied, event, descriptor, transformationId);
            }
            if (interceptors.isEmpty()) {
                continue;
            }
            // Ascending priority: interceptors with priorities 5, 1 and 3 take slots in the order
            // 1, 3, 5; the sort is stable, so equal priorities keep binding order.
            Collections.sort(interceptors, new Comparator<AMethodInterceptor>() {
                public int compare(AMethodInterceptor a, AMethodInterceptor b) {
                    return Integer.compare(a.getPriority(), b.getPriority());
                }
            });
            int[] slots = new int[interceptors.size()];
            for (int i = 0; i < slots.length; i++) {
                // Each interceptor is bound into the boot registry, and its slot goes into the
                // array in sorted order.
                slots[i] = FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(interceptors.get(i));
            }
            // The returned site id is the constant the injected code pushes, through which the
            // dispatcher finds these slots.
            int siteId = FastInterceptorClassRegistryBoot.registerSite(event.getClassName(), method.name, slots);
            instrumentationSite.record(siteId, new ProbeSet(event.getClassName(), method.name,
                    applied.toArray(new InterceptorBinding[applied.size()])));
            notifyHooks(applied, event, descriptor, siteId);
            // Name plus descriptor tells overloads apart, e.g. run()V and run(I)V get separate
            // entries.
            sites.put(method.name + method.desc, siteId);
        }
        // Returning null when no method changed lets the JVM keep the original bytes and spares
        // the second pass.
        if (sites.isEmpty() && inlined.isEmpty()) {
            return null;
        }
        // The writer is built from the reader, so the constant pool is copied and methods passed
        // straight through are carried over from the original bytes.
        ClassWriter writer = new LoaderClassWriter(reader, loader);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                MethodVisitor visitor = super.visitMethod(access, name, desc, signature, exceptions);
                Object[] inline = inlined.get(name + desc);
                if (inline != null) {
                    // The inline transformer wraps the writer's visitor and DispatchAdapter wraps
                    // that, so dispatch calls are injected first and the inline transformer sees
                    // them on the way to the writer.
                    visitor = ((InlineTransformer) inline[0]).transform(visitor, access, name, desc, (Integer) inline[1]);
                }
                Integer site = sites.get(name + desc);
                return site == null ? visitor : new DispatchAdapter(visitor, access, name, desc, site);
            }
        }, ClassReader.EXPAND_FRAMES);
        return writer.toByteArray();
    }

    /**
     * Tells the hooks that the bindings carry, as interceptor object or data gatherer, of the method
     * instrumented for them and of the id that its code passes.
     */
    private static void notifyHooks(List<InterceptorBinding> bindings, ClassEvent event, MethodDescriptor method, int id) {
        for (InterceptorBinding binding : bindings) {
            // The gatherers are copied so that adding the interceptor does not change the list the
            // binding returned; the id is the site id for dispatched methods and the
            // transformation id for inlined ones.
            List<Interceptor> carried = new ArrayList<Interceptor>(binding.getDataGatherers());
            carried.add(binding.getInterceptor());
            for (Interceptor hook : carried) {
                if (hook instanceof SnapshotHook) {
                    ((SnapshotHook) hook).recordEvent(binding, event.getClassName(), method, id);
                }
            }
        }
    }

    /** Tells each listener whose site selects the class of the class, then of each of its methods. */
    private void notifyListeners(ClassEvent event, ClassNode node) {
        for (CallKey key : bindingRegistry.getCallKeys()) {
            try {
                if (!key.getSite().matches(event)) {
                    continue;
                }
                key.getListener().reportEvent(event, key);
                // Every method is reported, including abstract, native and static-initializer
                // methods that instrumentation skips.
                for (MethodNode method : node.methods) {
                    MethodDescriptor descriptor = new MethodDescriptor(event.getClassName(), method.name, method.desc,
                            method.access, annotations(method.visibleAnnotations));
                    key.getListener().handleEvent(event, new CallInfo(descriptor), descriptor, key);
                }
            } catch (Throwable t) {
                logger.warn("Call listener " + key.getListener() + " failed on " + event.getClassName(), t);
            }
        }
    }

    /**
     * The binding's interceptor instance: the one bound for its class, else the one registered
     * under its class name, else a new one.
     */
    private static AMethodInterceptor interceptorOf(InterceptorBinding binding) {
        // The instance is resolved once and cached on the binding; after a failed creation it
        // stays null and is tried again for the next class.
        if (binding.getInstance() == null) {
            int slot = FastInterceptorClassRegistryBoot.findSlot(binding.getInterceptorClass());
            Object registered = InterceptorClassRegistry.lookup(binding.getName());
            try {
                // A slot of zero or more means the class is already bound in the boot registry;
                // otherwise newInstance needs an accessible no-argument constructor.
                binding.setInstance(slot >= 0 ? FastInterceptorClassRegistryBoot.getInterceptor(slot)
                        : registered instanceof AMethodInterceptor ? (AMethodInterceptor) registered
                        : (AMethodInterceptor) binding.getInterceptorClass().newInstance());
            } catch (Throwable t) {
                // Optional bindings fail without a warning.
                if (!binding.isOptional()) {
                    logger.warn("Could not create interceptor " + binding.getName(), t);
                }
            }
        }
        return binding.getInstance();
    }

    private static List<AnnotationInfo> annotations(List<AnnotationNode> nodes) {
        List<AnnotationInfo> result = new ArrayList<AnnotationInfo>();
        if (nodes != null) {
            for (AnnotationNode annotation : nodes) {
                // A descriptor such as Ljava/lang/Deprecated; becomes java.lang.Deprecated, the
                // same dotted form that describe takes from annotationType().getName(); a null
                // list yields an empty one.
                result.add(new AnnotationInfo(Type.getType(annotation.desc).getClassName()));
            }
        }
        return result;
    }

    /** Calls the dispatcher at entry, at each return and when a throwable leaves the method. */
    private static class DispatchAdapter extends AdviceAdapter {
        private final int siteId;
        private final boolean isStatic;
        /**
         * Marks the point just after the begin call; the catch-all added in visitMaxs covers from
         * here to the end of the method.
         */
        private final Label tryStart = new Label();
        private int argsLocal;
        private int stateLocal;

        DispatchAdapter(MethodVisitor visitor, int access, String name, String desc, int siteId) {
            super(Opcodes.ASM9, visitor, access, name, desc);
            this.siteId = siteId;
            this.isStatic = (access & Opcodes.ACC_STATIC) != 0;
        }

        /**
         * For a constructor AdviceAdapter calls this after the super or this call, so loading this
         * below is legal.
         */
        protected void onMethodEnter() {
            loadArgArray();
            argsLocal = newLocal(Type.getType(Object[].class));
            // The arguments are boxed once and stored, so the begin call and every end call get
            // the same array.
            storeLocal(argsLocal);
            push(siteId);
            loadThisOrNull();
            loadLocal(argsLocal);
            invokeStatic(DISPATCHER, BEGIN);
            stateLocal = newLocal(Type.getType(Object.class));
            storeLocal(stateLocal);
            // The label comes after the begin call, so a throwable from onMethodBegin itself is
            // not routed to onMethodEnd.
            visitLabel(tryStart);
        }

        protected void onMethodExit(int opcode) {
            // A thrown exception, explicit or not, reaches the catch-all in visitMaxs, which
            // reports it; returning here keeps it from being reported twice.
            if (opcode == ATHROW) {
                return;
            }
            if (opcode == RETURN) {
                // A void method has no value on the stack, so null is passed as its return value.
                visitInsn(ACONST_NULL);
            } else if (opcode == LRETURN || opcode == DRETURN) {
                // Long and double take two stack slots and need dup2; the copy is boxed, e.g. an
                // int 7 becomes Integer 7, and the original stays below for the return
                // instruction.
                dup2();
                box(Type.getReturnType(methodDesc));
            } else {
                dup();
                box(Type.getReturnType(methodDesc));
            }
            // Each return point gets a local of its own to carry the boxed value into the end
            // call.
            int returnLocal = newLocal(Type.getType(Object.class));
            storeLocal(returnLocal);
            callEnd(returnLocal, -1);
        }

        public void visitMaxs(int maxStack, int maxLocals) {
            Label handler = new Label();
            // Registered after the body, so it covers everything from tryStart to here, for any
            // Throwable.
            visitTryCatchBlock(tryStart, handler, handler, THROWABLE.getInternalName());
            visitLabel(handler);
            int thrownLocal = newLocal(THROWABLE);
            storeLocal(thrownLocal);
            callEnd(-1, thrownLocal);
            loadLocal(thrownLocal);
            // The same throwable is thrown again after the report, so callers see the original
            // exception.
            throwException();
            super.visitMaxs(maxStack, maxLocals);
        }

        private void callEnd(int returnLocal, int thrownLocal) {
            // The push order matches END: site id, begin's state, this or null, arguments, return
            // value, throwable; a negative index stands for null.
            push(siteId);
            loadLocal(stateLocal);
            loadThisOrNull();
            loadLocal(argsLocal);
            if (returnLocal < 0) {
                visitInsn(ACONST_NULL);
            } else {
                loadLocal(returnLocal);
            }
            if (thrownLocal < 0) {
                visitInsn(ACONST_NULL);
            } else {
                loadLocal(thrownLocal);
            }
            invokeStatic(DISPATCHER, END);
        }

        private void loadThisOrNull() {
            // A static method has no this, so null takes its place.
            if (isStatic) {
                visitInsn(ACONST_NULL);
            } else {
                loadThis();
            }
        }
    }

    /**
     * Computes frames from the class files that the loader of the instrumented class serves, so
     * that no class is loaded while one is being defined.
     */
    private static class LoaderClassWriter extends ClassWriter {
        private final ClassLoader loader;
        private final String className;
        /**
         * The class being written is not defined yet, so its superclass is taken from the reader
         * rather than looked up.
         */
        private final String superName;

        LoaderClassWriter(ClassReader reader, ClassLoader loader) {
            super(reader, ClassWriter.COMPUTE_FRAMES);
            this.loader = loader;
            this.className = reader.getClassName();
            this.superName = reader.getSuperName();
        }

        /**
         * Walks the second type's chain upward and returns the first entry also in the first's:
         * for A extends B and C extends B it finds B; interfaces and unreadable types fall back to
         * java.lang.Object.
         */
        protected String getCommonSuperClass(String type1, String type2) {
            List<String> first = superclasses(type1);
            List<String> second = superclasses(type2);
            if (first != null && second != null) {
                for (String type : second) {
                    if (first.contains(type)) {
                        return type;
                    }
                }
            }
            return "java/lang/Object";
        }

        /** The type and its superclasses, or null for an interface or a type whose class file is not found. */
        private List<String> superclasses(String type) {
            List<String> chain = new ArrayList<String>();
            for (String current = type; current != null; ) {
                chain.add(current);
                if (current.equals(className)) {
                    current = superName;
                    continue;
                }
                // Class files are read as resources instead of loading classes; a null loader
                // stands for the bootstrap loader, for which the system resources are searched.
                InputStream in = loader != null ? loader.getResourceAsStream(current + ".class")
                        : ClassLoader.getSystemResourceAsStream(current + ".class");
                if (in == null) {
                    return null;
                }
                try {
                    ClassReader reader = new ClassReader(in);
                    if ((reader.getAccess() & Opcodes.ACC_INTERFACE) != 0) {
                        return null;
                    }
                    // java.lang.Object has no superclass name, which ends the loop.
                    current = reader.getSuperName();
                } catch (IOException e) {
                    return null;
                } finally {
                    try {
                        // A failure to close is ignored because the class file was already read.
                        in.close();
                    } catch (IOException e) {
                        // the class file was read
                    }
                }
            }
            return chain;
        }
    }
}
