/*
 * Decides which classes a set of interceptor bindings applies to, and holds those bindings.
 * Include, class, exclude and method pattern lists live in a ReflectiveInvoker held as definition.
 * Changing patterns swaps in a new ReflectiveInvoker rather than editing the old one, and
 * getEntries later clones any binding whose rule still points at an older definition. matches
 * tests a ClassEvent's class name against the current definition, with the inverted flag selecting
 * complement logic. equals and hashCode depend on the definition alone.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AbstractInstrumentationFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRule;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.collections.ObjectUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Instrumentation filter built from include and exclude class patterns, together with the
 * interceptor bindings attached to it.
 */
public class TransactionConfig extends AbstractInstrumentationFilter {

    /**
     * Assigned in the static block, which runs after cloneErrorFormat has been initialised in
     * textual order.
     */
    static final Logger logger;

    private static final String cloneErrorFormat = decode(prepare(""));

    static {
        logger = Logger.getLogger(decode(prepare("")));
    }

    /**
     * The current pattern set; rules are tied to it by identity, not by equality.
     */
    protected ReflectiveInvoker definition;

    /**
     * Stays null until the first addEntry call.
     */
    private List<InterceptorBinding> entries;
    /** Whether the patterns are applied as a complement. */
    private boolean inverted = false;
    private boolean active;

    public TransactionConfig(boolean isComplement, List<StringMatch> classIncludeStringMatches,
                             List<StringMatch> classExcludeStringMatches) {
        this.inverted = isComplement;
        // The include list fills the first slot and the exclude list the third; the class and
        // method pattern slots start as null.
        definition =
                new ReflectiveInvoker(this, normalizePatterns(classIncludeStringMatches), null, normalizePatterns(classExcludeStringMatches), null, this);
    }



    public List<InterceptorBinding> getEntries() {
        // Rebinding runs on every read, so callers always receive bindings whose rules refer to
        // the current definition.
        rebindEntries();
        return entries;
    }



    private void rebindEntries() {
        int flag = AgentFlags.loopFlag;
        if (entries == null) {
            return;
        }

        try {
            for (ListIterator it = entries.listIterator(); it.hasNext();) {
                InterceptorBinding nextEntry = (InterceptorBinding) it.next();
                InterceptorRule rule = nextEntry.getRule();
                if (rule != null) {
                    InterceptorRule irule = rule;
                    // Rules bound to an older definition are cloned against the current one
                    if (irule.getFilter() != definition) {
                        // Both the binding and the rule are cloned, so the original objects stay
                        // untouched, and it.set swaps the clone into the list without breaking the
                        // iteration.
                        InterceptorBinding nextClone = (InterceptorBinding) nextEntry.clone();
                        InterceptorRule irclone = (InterceptorRule) rule.clone();
                        irclone.setFilter(definition);
                        nextClone.setRule(irclone);
                        it.set(nextClone);
                    }
                }
                if (flag != 0) {
                    break;
                }
            }
        } catch (CloneNotSupportedException cne) {
            // A clone failure ends the pass: entries after the failing one keep their old rule
            // until the next getEntries call.
            logger.error(String.format(cloneErrorFormat, cne), cne);
        }
    }

    public boolean addClassPatterns(List<StringMatch> newClassPatterns) {
        // Normalising works in place, so the caller's StringMatch objects are altered as well.
        newClassPatterns = normalizePatterns(newClassPatterns);
        // When the lists are equal, no new definition is built and the method returns false, so
        // existing rules stay bound. Any difference creates a new definition and returns true.
        boolean patternsEqual = ObjectUtils.areEqual(definition.classPatterns, newClassPatterns);
        if (!patternsEqual) {
            // Copied into a new ArrayList, so later changes to the caller's list do not reach the
            // definition.
            replaceDefinition(null, new ArrayList<StringMatch>(newClassPatterns), null, null);
        }
        // Indicate that patterns have been changed
        return !patternsEqual;
    }

    public boolean addMethodPatterns(List<StringMatch> newMethodPatterns) {
        newMethodPatterns = normalizePatterns(newMethodPatterns);
        boolean patternsEqual = ObjectUtils.areEqual(definition.methodPatterns, newMethodPatterns);
        if (!patternsEqual) {
            replaceDefinition(null, null, null, new ArrayList<StringMatch>(newMethodPatterns));
        }
        // Indicate that patterns have been changed
        return !patternsEqual;
    }

    /**
     * Returns the same list instance it was given; null stays null.
     */
    private static List<StringMatch> normalizePatterns(List<StringMatch> patterns) {
        int flag = AgentFlags.loopFlag;
        if (patterns != null) {
            ListIterator<StringMatch> i = patterns.listIterator();
            while (i.hasNext()) {
                StringMatch p = i.next();
                normalizeMatch(p);
                if (flag != 0) {
                    break;
                }
            }
        }
        return patterns;
    }

    private void replaceDefinition(List<StringMatch> newIncludes, List<StringMatch> newClassPatterns,
                                   List<StringMatch> newExcludes, List<StringMatch> newMethodPatterns) {
        // A null argument keeps the current list for that slot. Rules already bound to the old
        // definition keep pointing at it until rebindEntries runs.
        definition = new ReflectiveInvoker(this, newIncludes != null ? newIncludes : definition.includes,
                                            newClassPatterns != null ? newClassPatterns : definition.classPatterns,
                                            newExcludes != null ? newExcludes : definition.excludes,
                                            newMethodPatterns != null ? newMethodPatterns : definition.methodPatterns,
                                            this);


    }

    public void addEntry(InterceptorBinding entry) {
        if (null == entries) {
            // Created lazily with a small initial capacity of 2.
            entries = new ArrayList<InterceptorBinding>(2);
        }

        entries.add(entry);
    }

    public AbstractInstrumentationFilter getDefinition() {
        return definition;
    }

    public boolean matches(ClassEvent event) {

        return matchesDefinition(event, definition);
    }

    public boolean matchesDefinition(ClassEvent event, ReflectiveInvoker targetDefinition) {
        // Example: with excludes [A] and no method patterns, class B matches neither and yields
        // true. Class A then yields true only if an include or class pattern also matches A.
        if (inverted) {
            // Complement: applies when no exclusion matches, or when an inclusion matches as well
            if (null == targetDefinition.excludes && null == targetDefinition.methodPatterns) {
                return false;
            }
            if (!matchesAny(targetDefinition.excludes, event) && !matchesAny(targetDefinition.methodPatterns, event)) {
                return true;
            }
            return matchesAny(targetDefinition.includes, event) || matchesAny(targetDefinition.classPatterns, event);
        }
        // Applies when an inclusion matches and no exclusion does
        if (!matchesAny(targetDefinition.includes, event) && !matchesAny(targetDefinition.classPatterns, event)) {
            return false;
        }
        if (!matchesAny(targetDefinition.excludes, event) && !matchesAny(targetDefinition.methodPatterns, event)) {
            return true;
        }

        return false;
    }

    /**
     * Whether any of the given patterns matches the class name of the given event.
     */
    protected boolean matchesAny(List<StringMatch> patterns, ClassEvent event) {
        int flag = AgentFlags.loopFlag;
        if (null != patterns) {
            // Stops at the first pattern that matches; a null list never matches.
            for (int i = 0; i < patterns.size(); i++) {
                StringMatch pattern = patterns.get(i);
                if (pattern.matchString(event.getClassName())) {
                    return true;
                }
                if (flag != 0) {
                    break;
                }
            }
        }

        return false;
    }

    /**
     * @return whether any include, class or exclude patterns are defined, or method patterns together with entries
     */
    public boolean hasPatterns() {
        // && binds tighter than ||, so the entries condition applies only to the method-pattern
        // term. For example, a non-empty include list returns true even while entries is null.
        return (definition.includes != null && definition.includes.size() > 0)
                || (definition.classPatterns != null && definition.classPatterns.size() > 0)
                || (definition.excludes != null && definition.excludes.size() > 0)
                || (definition.methodPatterns != null && definition.methodPatterns.size() > 0) && entries != null
                && entries.size() > 0;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Rewrites the pattern text with String.replace and stores it back into the same object. A
     * null pattern string throws NullPointerException.
     */
    static StringMatch normalizeMatch(StringMatch m) {
        String str = m.getMatchPattern();
        String r = str.replace("", "");
        m.setMatchPattern(r);
        return m;
    }

    public void preloadClasses() throws ClassNotFoundException {
        // Loads these classes by name ahead of time, so later matching does not trigger their
        // loading; a missing class surfaces here as ClassNotFoundException.
        Class.forName(ReflectionUtil.getClassName(ClassEvent.class));
        Class.forName(ReflectionUtil.getClassName(StringMatch.class));
        Class.forName(ReflectionUtil.getClassName(InterceptorBinding.class));
        Class.forName(ReflectionUtil.getClassName(ObjectUtils.class));
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals, which also looks only at the definition; inverted, active
        // and entries play no part.
        return definition.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals = (this == obj);
        if (!equals && obj instanceof TransactionConfig) {
            TransactionConfig other = (TransactionConfig) obj;

            // A null definition makes this object unequal to every instance other than itself.
            if (definition != null) {
                equals = definition.equals(other.definition);
            }
        }
        return equals;
    }

    @Override
    public String toString() {
        return definition.toString();
    }

    /**
     * Only a one-character input is altered, by XOR with 0x21; any other length passes through
     * unchanged.
     */
    private static char[] prepare(final String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0]^0x21);
        }
        return chars;
    }

    /**
     * XORs each character in place with keyFor of its index and interns the result. For example,
     * index 3 is XORed with 0x0B.
     */
    private static String decode(final char[] c) {
        char[] chars = c;
        final int charsLength = chars.length;

        for (int i = 0; i < charsLength; i++) {
            char[] cArr = chars;
            int j = i;
            cArr[j] = (char) (cArr[j]^keyFor(i));
        }

        return new String(chars).intern();
    }

    /**
     * The key repeats every five positions, chosen by the index modulo 5.
     */
    private static int keyFor(int i) {
        int k = 0;
        switch (i%5) {
            case 0:
                k = 0x2D;
                break;
            case 1:
                k = 0x10;
                break;
            case 2:
                k = 0x4C;
                break;
            case 3:
                k = 0x0B;
                break;
            default:
                k = 0x21;
                break;
        }
        return k;
    }
}
