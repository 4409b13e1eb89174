/*
 * Drives the bytecode engine end to end. Bindings are committed through an InstrumentationSession,
 * class bytes are transformed, and the result is defined in a throwaway loader so that calls made
 * on it reach the test interceptors. Those interceptors append to the static events list, which
 * each test compares against the expected order. Other tests check class rules on hand-built
 * ClassEvents, watch which loaded classes a commit retransforms through a proxy Instrumentation,
 * and run the inline hotspot path against per-thread boot data.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenvetra.ee.agent.appagent.boot.hotspot.BootHotspotData;
import com.fenvetra.ee.agent.appagent.boot.hotspot.INonBootHotspotData;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.HotspotInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AllInstancesSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallKey;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule4;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameHook;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.DiscoveryNotifier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.Interceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodNamesFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SnapshotHook;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.StringMatchCondition;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.BoundHotspotInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.hamcrest.BaseMatcher;
import org.hamcrest.Matcher;
import org.hamcrest.core.IsEqual;
import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class BciEngineImplTest {
    /**
     * These are static because the engine creates the interceptor instances from their classes, so
     * the test never holds them; enableAgent clears the list after each test.
     */
    static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Holds the site id that the most recent begin call received, so a test can look that site up
     * in the engine.
     */
    static volatile int lastSite = -1;

    /**
     * Service, Base and Target are never instrumented; they only supply names, a superclass and an
     * interface for the class-rule checks.
     */
    public interface Service {
        int add(int a, int b);
    }

    public static class Base {
        public String name(String prefix) {
            return prefix + "base";
        }
    }

    public static class Target extends Base implements Service {
        public int add(int a, int b) {
            return a + b;
        }
    }

    /**
     * Whatever begin returns comes back to end as its state, so the expected event "end matches
     * true null state-matches" proves the state made that round trip.
     */
    public static class Recorder extends AbstractInterceptor {
        public String getName() {
            return "recorder";
        }

        public String getDescription() {
            return "records calls";
        }

        public Object onMethodBeginTracked(Object invoked, String className, String methodName, Object[] params, int id) {
            events.add("begin " + methodName + Arrays.toString(params));
            lastSite = id;
            return "state-" + methodName;
        }

        public void onMethodEndTracked(Object invoked, Object returnValue, String className, String methodName,
                                       Object[] params, Throwable thrown, Object state, int id) {
            events.add("end " + methodName + " " + returnValue + " " + (thrown == null ? null : thrown.getMessage()) + " " + state);
        }
    }

    /** Of the interceptors at one site, this one comes first: its priority is lower. */
    public static class Outer extends Recorder {
        public int getPriority() {
            return -1;
        }

        /**
         * This returns its own state so the test can show that each interceptor gets back only
         * what it returned, and never the inner interceptor's state.
         */
        public Object onMethodBeginTracked(Object invoked, String className, String methodName, Object[] params, int id) {
            events.add("outer begin");
            return "outer-state";
        }

        public void onMethodEndTracked(Object invoked, Object returnValue, String className, String methodName,
                                       Object[] params, Throwable thrown, Object state, int id) {
            events.add("outer end " + state);
        }
    }

    /**
     * JUnit makes a new test instance for each test, so each test starts with its own engine.
     * Bindings added by repeated instrumented calls within one test pile up on that engine.
     */
    private final BciEngineImpl engine = new BciEngineImpl();

    @After
    public void enableAgent() {
        // The disabled flag lives in the static boot delegator and outlives the test instance, so
        // it is reset here so that the next test is not left with a disabled agent.
        BaseMethodInterceptorDelegatorBoot.setAgentDisabled(false);
        events.clear();
    }

    /** Loads the class anew, instrumented under the rule; the engine leaves its own package alone, so the targets come from hamcrest and junit. */
    private Class<?> instrumented(InterceptorRule rule, Class<?> type) throws Exception {
        // This wraps the rule in a binding with Recorder as its interceptor class.
        return instrumented(new InterceptorBinding(rule, Recorder.class), type);
    }

    private Class<?> instrumented(InterceptorBinding binding, Class<?> type) throws Exception {
        // The binding is added inside a begin and commit pair before transform runs, so the engine
        // already holds it when it rewrites the bytes.
        InstrumentationSession session = new InstrumentationSession(Logger.getLogger("test"), engine);
        session.begin();
        session.add(binding);
        session.commit();
        final String name = type.getName();
        // Transform takes the internal name with slashes, and is given no class being redefined
        // and no protection domain. It returns null when it leaves the class unchanged, as the
        // tests with no selecting binding assert.
        final byte[] bytes = engine.transform(getClass().getClassLoader(), name.replace('.', '/'), null, null, classBytes(type));
        // The loader is child-first for the one target name only, so the transformed bytes define
        // a class separate from the copy the parent has already loaded. findLoadedClass stops a
        // second definition, which would fail. When transform returned null, every name goes to
        // the parent and the original class comes back.
        ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
            protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                if (!className.equals(name) || bytes == null) {
                    return super.loadClass(className, resolve);
                }
                Class<?> loaded = findLoadedClass(className);
                return loaded != null ? loaded : defineClass(className, bytes, 0, bytes.length);
            }
        };
        return loader.loadClass(name);
    }

    /**
     * The class must come from a loader that serves its .class file as a resource; a class with no
     * loader would fail here.
     */
    private static byte[] classBytes(Class<?> type) throws Exception {
        InputStream in = type.getClassLoader().getResourceAsStream(type.getName().replace('.', '/') + ".class");
        return in.readAllBytes();
    }

    /**
     * This builds the ClassEvent the engine would see for a loaded class: internal names, a null
     * superclass for interfaces and Object, and the access flag 0x0200 that marks an interface.
     */
    private static ClassEvent event(Class<?> type) throws Exception {
        String[] interfaces = new String[type.getInterfaces().length];
        for (int i = 0; i < interfaces.length; i++) {
            interfaces[i] = type.getInterfaces()[i].getName().replace('.', '/');
        }
        return new ClassEvent(type.getClassLoader(), type.getName().replace('.', '/'),
                type.getSuperclass() == null ? null : type.getSuperclass().getName().replace('.', '/'), interfaces,
                type.isInterface() ? 0x0200 : 0, Collections.emptyList());
    }

    @Test
    public void boundInterceptorWrapsMethodWithArgumentsReturnValueAndState() throws Exception {
        Class<?> type = instrumented(new ClassMatchRule(IsEqual.class.getName(), new MethodSignature("matches", new String[] {"java.lang.Object"})), IsEqual.class);
        Matcher<?> matcher = (Matcher<?>) type.getConstructor(Object.class).newInstance("a");
        // The "call" marker is added before the call, so its place first in the list shows that
        // begin and end both run inside matches.
        events.add("call");
        assertTrue(matcher.matches("a"));
        assertEquals(Arrays.asList("call", "begin matches[a]", "end matches true null state-matches"), events);
        assertEquals("matches", engine.getSite(lastSite).getMethodName());
        assertEquals(Recorder.class, engine.getSite(lastSite).getBindings()[0].getInterceptorClass());
    }

    @Test
    public void interceptorsOfOneMethodBeginByPriorityAndEndInReverseEachWithItsOwnState() throws Exception {
        // The first call registers a Recorder binding. The second adds Outer on the same engine,
        // so the class it loads carries both: Outer begins first and ends last, and each end
        // receives its own state.
        instrumented(new ClassMatchRule(IsEqual.class.getName(), new String[] {"matches"}), IsEqual.class);
        Class<?> type = instrumented(new InterceptorBinding(new ClassMatchRule(IsEqual.class.getName(), new String[] {"matches"}), Outer.class), IsEqual.class);
        assertTrue(((Matcher<?>) type.getConstructor(Object.class).newInstance("a")).matches("a"));
        assertEquals(Arrays.asList("outer begin", "begin matches[a]", "end matches true null state-matches", "outer end outer-state"), events);
    }

    @Test
    public void bindingUnderDiscoveryKeyTellsTheKeysListenersOfItsClassOnce() throws Exception {
        final List<String> discovered = new ArrayList<String>();
        engine.getDiscoveryNotifier().addListener("servlets", new DiscoveryNotifier.Listener() {
            public void onEndpointsChanged(String key, Set<String> classNames) {
                discovered.add(key + " " + classNames);
            }
        });
        InterceptorBinding binding = new InterceptorBinding(new ClassMatchRule(IsEqual.class.getName(), new String[] {"matches"}), Recorder.class);
        binding.setDiscoveryKey("servlets");
        instrumented(binding, IsEqual.class);
        instrumented(binding, IsEqual.class);
        instrumented(new ClassMatchRule(Assert.class.getName(), new String[] {"fail"}), Assert.class);
        assertEquals(Collections.singletonList("servlets [" + IsEqual.class.getName() + "]"), discovered);
    }

    @Test
    public void throwableReachesEndAndIsRethrown() throws Exception {
        Class<?> type = instrumented(new ClassMatchRule(Assert.class.getName(), new String[] {"fail"}), Assert.class);
        try {
            // Reflection wraps the AssertionError from the instrumented fail in an
            // InvocationTargetException. The end event then shows a null return value, the message
            // "boom" and the state from begin.
            type.getMethod("fail", String.class).invoke(null, "boom");
            // This fail is the statically imported, uninstrumented Assert, so its AssertionError
            // is not caught below, and it adds no event.
            fail();
        } catch (InvocationTargetException e) {
            assertEquals("boom", e.getCause().getMessage());
        }
        assertEquals(Arrays.asList("begin fail[boom]", "end fail null boom state-fail"), events);
    }

    @Test
    public void disabledAgentCallsNoInterceptor() throws Exception {
        Class<?> type = instrumented(new ClassMatchRule(IsEqual.class.getName(), new String[] {"matches"}), IsEqual.class);
        // The class was already instrumented, so its code still reaches the delegator; with the
        // agent disabled, no begin or end is recorded.
        engine.hotDisable();
        assertTrue(((Matcher<?>) type.getConstructor(Object.class).newInstance("a")).matches("a"));
        assertEquals(Collections.emptyList(), events);
    }

    @Test
    public void methodSignatureSelectsByParameterAndReturnTypes() throws Exception {
        byte[] bytes = classBytes(IsEqual.class);
        String name = IsEqual.class.getName().replace('.', '/');
        // With no bindings yet, transform leaves the bytes alone.
        assertNull(engine.transform(getClass().getClassLoader(), name, null, null, bytes));
        instrumented(new ClassMatchRule(IsEqual.class.getName(), new MethodSignature("matches", "int", new String[] {"java.lang.Object"})), IsEqual.class);
        instrumented(new ClassMatchRule(IsEqual.class.getName(), new MethodSignature("matches", new String[] {"java.lang.String"})), IsEqual.class);
        assertNull(engine.transform(getClass().getClassLoader(), name, null, null, bytes));
        // A prefix match on "match" selects matches whatever its signature is, so transform now
        // returns new bytes.
        instrumented(new ClassMatchRule(IsEqual.class.getName(), new StringMatch(StringMatchType.STARTSWITH, "match")), IsEqual.class);
        assertTrue(engine.transform(getClass().getClassLoader(), name, null, null, bytes) != null);
    }

    @Test
    public void classRulesMatchByNameSuperclassAndInterface() throws Exception {
        ClassEvent target = event(Target.class);
        // The plain ClassMatchRule matches only the class's own name; ClassMatchRule3 also matches
        // through the superclass, and ClassMatchRule4 through interfaces.
        assertTrue(new ClassMatchRule(Target.class.getName(), new String[0]).matchesClass(target));
        assertFalse(new ClassMatchRule(Base.class.getName(), new String[0]).matchesClass(target));
        assertTrue(new ClassMatchRule3(Base.class.getName(), new String[0]).matchesClass(target));
        // x/Impl lists Target as one of its interfaces, and Target implements Service, so the
        // interface rule follows the listed type up to Service.
        assertTrue(new ClassMatchRule4(Service.class.getName(), new String[0]).matchesClass(
                new ClassEvent(getClass().getClassLoader(), "x/Impl", "java/lang/Object",
                        new String[] {Target.class.getName().replace('.', '/')}, 0, Collections.emptyList())));
        // An interface does not match an interface rule that names the interface itself.
        assertFalse(new ClassMatchRule4(Service.class.getName(), new String[0]).matchesClass(event(Service.class)));
        assertFalse(new ClassMatchRule3(Service.class.getName(), new String[0]).matchesClass(event(Base.class)));
        // StringMatch names are dotted binary names, so a nested class ends in "$Target" and not
        // ".Target".
        assertTrue(new ClassMatchRule2(new StringMatch(StringMatchType.ENDSWITH, "$Target")).matchesClass(target));
        assertFalse(new ClassMatchRule2(new StringMatch(StringMatchType.ENDSWITH, "$Base")).matchesClass(target));
        assertTrue(new ClassMatchRule3(new StringMatch(StringMatchType.ENDSWITH, "$Base")).matchesClass(target));
        assertTrue(new ClassMatchRule4(new StringMatch(StringMatchType.ENDSWITH, "$Service")).matchesClass(target));
        assertFalse(new ClassMatchRule4(new StringMatch(StringMatchType.ENDSWITH, "$Base")).matchesClass(target));
        // The factory turns each POJO match type into the class rule kind shown above:
        // inherits-from by superclass, matches-class by exact name, implements-interface by
        // interface.
        assertTrue(MethodMatcherFactory.createMatcher(POJOMatchType.INHERITS_FROM_CLASS, Base.class.getName(), "name", null).matchesClass(target));
        assertFalse(MethodMatcherFactory.createMatcher(POJOMatchType.MATCHES_CLASS, Base.class.getName(), "name", null).matchesClass(target));
        assertTrue(MethodMatcherFactory.createMatcher(POJOMatchType.IMPLEMENTS_INTERFACE, Service.class.getName(), "add", null).matchesClass(target));
    }

    @Test
    public void commitRetransformsTheLoadedClassesThatChangedBindingsSelect() throws Exception {
        final List<Object> retransformed = new ArrayList<Object>();
        // The proxy reports four loaded classes and records what is passed to retransformClasses.
        // It answers true to any boolean query, so the engine's capability checks pass, and
        // returns null for every other call.
        Instrumentation instrumentation = (Instrumentation) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Instrumentation.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("getAllLoadedClasses")) {
                            return new Class<?>[] {IsEqual.class, BaseMatcher.class, Matcher.class, String.class};
                        }
                        if (method.getName().equals("retransformClasses")) {
                            retransformed.addAll(Arrays.asList((Object[]) args[0]));
                        }
                        return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                    }
                });
        engine.setInstrumentation(instrumentation);
        InstrumentationSession session = new InstrumentationSession(Logger.getLogger("test"), engine);
        InterceptorBinding binding = new InterceptorBinding(new ClassMatchRule3(BaseMatcher.class.getName(), new String[] {"matches"}), Recorder.class);
        session.begin();
        session.add(binding);
        session.commit();
        // Of the four loaded classes, only IsEqual and BaseMatcher are retransformed; the Matcher
        // interface and String are not.
        assertEquals(Arrays.<Object>asList(IsEqual.class, BaseMatcher.class), retransformed);
        assertEquals(Collections.singleton(binding), session.getBindings());
        retransformed.clear();
        session.begin();
        // Removing the binding and committing again retransforms the same two classes, so they
        // lose the calls, and leaves the engine's registry empty.
        session.removeBinding(binding);
        session.commit();
        assertEquals(Arrays.<Object>asList(IsEqual.class, BaseMatcher.class), retransformed);
        assertTrue(engine.getBindingRegistry().getAll().isEmpty());
    }

    /** A rule that reads the class loader fails on the JDK's own classes (no loader): it selects none of them, and the others still retransform. */
    @Test
    public void ruleThatFailsOnAClassSelectsNotThatClass() throws Exception {
        final List<Object> retransformed = new ArrayList<Object>();
        engine.setInstrumentation((Instrumentation) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Instrumentation.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("getAllLoadedClasses")) {
                            return new Class<?>[] {String.class, IsEqual.class};
                        }
                        if (method.getName().equals("retransformClasses")) {
                            retransformed.addAll(Arrays.asList((Object[]) args[0]));
                        }
                        return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                    }
                }));
        InterceptorRule rule = new ClassMatchRule3(BaseMatcher.class.getName(), new String[] {"matches"}) {
            public boolean matchesClass(ClassEvent event) {
                // String has a null loader, so getClass() here throws for it. The commit must
                // still retransform IsEqual.
                return event.getLoader().getClass() != null && super.matchesClass(event);
            }
        };
        InstrumentationSession session = new InstrumentationSession(Logger.getLogger("test"), engine);
        session.begin();
        session.add(new InterceptorBinding(rule, Recorder.class));
        session.commit();
        engine.verifyConfiguration();
        assertEquals(Arrays.<Object>asList(IsEqual.class), retransformed);
    }

    /** The rule of selectors as the kernel's registrar builds it for the shutdown interceptor. */
    @Test
    public void selectorRuleInstrumentsTheNamedMethodsOfTheHookedClass() throws Exception {
        String targetClassName = IsEqual.class.getName().replace('.', '/');
        // The hook takes the internal name, while the selector matches the dotted name. The filter
        // then narrows the class's methods to matches alone.
        InterceptorRule rule = new InterceptorRule(new ClassNameHook(targetClassName),
                new MethodMatchSelector(new StringMatch(StringMatchType.EQUALS, targetClassName.replace('/', '.'))),
                new AllInstancesSelector(), new MethodNamesFilter(Collections.singleton("matches")));
        assertFalse(rule.matchesClass(event(BaseMatcher.class)));
        Class<?> type = instrumented(rule, IsEqual.class);
        // "b" does not equal "a", so the end event carries false as the return value.
        assertFalse(((Matcher<?>) type.getConstructor(Object.class).newInstance("a")).matches("b"));
        assertEquals(Arrays.asList("begin matches[b]", "end matches false null state-matches"), events);
    }

    @Test
    public void callListenersHearOfSelectedClassesAndExcludedClassesStayUntouched() throws Exception {
        final List<String> heard = new ArrayList<String>();
        CallListener listener = new CallListener() {
            public void reportEvent(ClassEvent event, CallKey key) {
                heard.add(event.getClassName());
            }

            public void handleEvent(ClassEvent event, CallInfo callInfo, MethodDescriptor method, CallKey key) {
                if (method.getMethodName().equals("matches")) {
                    heard.add(callInfo.getMethod().getMethodName());
                }
            }
        };
        // The key's condition uses the dotted class name. Its listener gets one reportEvent for
        // the class and one handleEvent for each method, and this test keeps only the matches
        // call.
        engine.getInstrumentationSite().addKey(new CallKey(new StringMatchCondition(IsEqual.class.getName()), listener));
        String name = IsEqual.class.getName().replace('.', '/');
        assertNull(engine.transform(getClass().getClassLoader(), name, null, null, classBytes(IsEqual.class)));
        assertNull(engine.transform(getClass().getClassLoader(), "org/junit/Assert", null, null, classBytes(Assert.class)));
        assertEquals(Arrays.asList(IsEqual.class.getName(), "matches"), heard);
        engine.getInstrumentationSite().removeKey(new CallKey(new StringMatchCondition(name), listener));
        // After removeKey, another transform adds nothing, so the count stays at 2.
        assertNull(engine.transform(getClass().getClassLoader(), name, null, null, classBytes(IsEqual.class)));
        assertEquals(2, heard.size());
        // Once the class is excluded, even a binding that selects matches leaves it untouched. The
        // instrumented call then just loads the original class through the parent.
        engine.getExcludeMatches().add(new StringMatchCondition(IsEqual.class.getName()));
        instrumented(new ClassMatchRule(IsEqual.class.getName(), new String[] {"matches"}), IsEqual.class);
        assertNull(engine.transform(getClass().getClassLoader(), name, null, null, classBytes(IsEqual.class)));
    }

    @Test
    public void hooksCarriedByABindingHearOfEachInstrumentedMethodWithItsSiteId() throws Exception {
        final List<String> recorded = new ArrayList<String>();
        // A data gatherer added to a binding must implement both interfaces. Its recordEvent gets
        // the same site id that the instrumented call later passes to begin.
        class Hook implements SnapshotHook, Interceptor {
            public void recordEvent(InterceptorBinding binding, String className, MethodDescriptor method, int siteId) {
                recorded.add(method.getMethodName() + "@" + siteId);
            }
        }
        InterceptorBinding binding = new InterceptorBinding(new ClassMatchRule(IsEqual.class.getName(), new String[] {"matches"}), Recorder.class);
        binding.addDataGatherer(new Hook());
        Class<?> type = instrumented(binding, IsEqual.class);
        ((Matcher<?>) type.getConstructor(Object.class).newInstance("a")).matches("a");
        assertEquals(Collections.singletonList("matches@" + lastSite), recorded);
    }

    /** An interceptor of the hotspot kind: its methods are instrumented inline, for the bound hotspot interceptor. */
    public static class Hotspots extends AbstractInterceptor {
        /**
         * This records each op code the engine offers for inline transformation. It is static and
         * never cleared, so only the single test that uses Hotspots reads it.
         */
        static final List<Integer> asked = new ArrayList<Integer>();

        public String getName() {
            return "hotspots";
        }

        public String getDescription() {
            return "inline hotspots";
        }

        public Object onMethodBeginTracked(Object invoked, String className, String methodName, Object[] params, int id) {
            events.add("begin " + methodName);
            return null;
        }

        public void onMethodEndTracked(Object invoked, Object returnValue, String className, String methodName,
                                       Object[] params, Throwable thrown, Object state, int id) {
        }

        public InlineTransformer getInlineTransformer() {
            return InlineTransformerFactory.create(this);
        }

        public boolean shouldTransformationOccur(int opCode, int lineNumber, long hash1, long hash2,
                                                 String className, String methodName, String descriptor) {
            asked.add(opCode);
            // Returning true accepts every point the engine offers.
            return true;
        }
    }

    @Test
    public void inlineHotspotsRecordEachCallOfATrackedThreadInItsBootData() throws Exception {
        // The tracker proxy answers -1 to any method returning int and null to everything else.
        INonBootHotspotData tracker = (INonBootHotspotData) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {INonBootHotspotData.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getReturnType() == int.class ? Integer.valueOf(-1) : null;
                    }
                });
        BootHotspotData data = new BootHotspotData(tracker, 16);
        // The array is indexed by thread id, so it is sized to hold the current thread's slot.
        BootHotspotData[] threads = new BootHotspotData[(int) Thread.currentThread().getId() + 1];
        BootHotspotData.setHotspotArray(threads);
        HotspotInterceptorDelegatorBoot.bindInterceptor(new BoundHotspotInterceptor());
        Class<?> type = instrumented(new InterceptorBinding(new ClassMatchRule(IsEqual.class.getName(), new String[] {"matches"}),
                Hotspots.class), IsEqual.class);
        Matcher<?> matcher = (Matcher<?>) type.getConstructor(Object.class).newInstance("a");
        // The slot for this thread is still empty, so the call records nothing and dataPtr stays
        // at 0.
        matcher.matches("a");
        assertEquals(0, data.getDataPtr());
        threads[(int) Thread.currentThread().getId()] = data;
        data.resetData();
        data.txnStartTime = System.currentTimeMillis();
        data.setBTid(7);
        // With the data in its slot, reset, and given a start time and a BTid, each call of this
        // thread is recorded.
        matcher.matches("a");
        matcher.matches("b");
        // The hotspot array is static, so it is cleared to leave no tracked thread behind for
        // later tests.
        BootHotspotData.setHotspotArray(null);
        // The engine asked about one op code while instrumenting, and not once for each of the
        // three calls.
        assertEquals(1, Hotspots.asked.size());
        // The two calls give a call count of 2 and leave dataPtr at 6, three slots of run data per
        // call. stackPtr is back at 0, and the first slot holds the op code the interceptor
        // accepted.
        assertEquals(Arrays.asList(6, 0, 2), Arrays.asList(data.getDataPtr(), data.getStackPtr(), data.getCallCount()));
        assertEquals(Hotspots.asked.get(0).intValue(), data.getRunData()[0]);
        assertTrue(data.getRunData()[2] >= data.getRunData()[1]);
        // The inline path never calls onMethodBeginTracked, so no events appear.
        assertEquals(Collections.emptyList(), events);
    }
}
