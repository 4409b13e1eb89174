/*
 * Decides whether a class offered for instrumentation is accepted, by testing its internal class
 * name against a set of excluded name prefixes. matches takes the internal class name from the
 * ClassEvent and passes it to isIncluded, which rejects the class on the first prefix that
 * matches. The prefix set is filled once in the constructor with one decoded constant. equals and
 * hashCode depend only on the type, so any two instances are treated as equal.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AbstractInstrumentationFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassEvent;
import com.fenvetra.ee.agent.util.ControlFlowFlags;

import java.util.HashSet;
import java.util.Set;

class ExclusionFilter
extends AbstractInstrumentationFilter {
    /**
     * Prefixes tested with String.startsWith against internal class names; as a HashSet it stores
     * a duplicate prefix once and iterates in no fixed order.
     */
    private final Set<String> excludedPrefixes = new HashSet<String>();
    /**
     * Held for the owning service; no method of this class reads it.
     */
    final TransactionMonitorService4 context;
    /**
     * Decoded once at class load and added to excludedPrefixes by every constructor call.
     */
    private static final String EXCLUDED_PREFIX = decodeString("".toCharArray());

    ExclusionFilter(TransactionMonitorService4 context) {
        this.context = context;
        this.excludedPrefixes.add(EXCLUDED_PREFIX);
    }

    public boolean matches(ClassEvent candidate) {
        return this.isIncluded(candidate.getInternalClassName());
    }

    /**
     * Returns false on the first prefix the name starts with and true when none match, so an empty
     * prefix set would include every class; a null name throws NullPointerException from
     * startsWith once the loop runs.
     */
    public boolean isIncluded(String internalClassName) {
        int flag = ControlFlowFlags.scanExitFlag;
        for (String exclusion : this.excludedPrefixes) {
            if (internalClassName.startsWith(exclusion)) {
                return false;
            }
            if (flag != 0) break;
        }
        return true;
    }

    /**
     * Type-based hash paired with the type-based equals below, keeping the two consistent in
     * hash-based collections.
     */
    public int hashCode() {
        return ExclusionFilter.class.hashCode();
    }

    public boolean equals(Object other) {
        return other != null && other instanceof ExclusionFilter;
    }

    /**
     * Loads and initializes ClassEvent by name through Class.forName, so a missing class surfaces
     * here as ClassNotFoundException.
     */
    public void preloadClass() throws ClassNotFoundException {
        Class.forName(ClassEvent.class.getName());
    }

    /**
     * Applies a positional XOR in place: character i is XORed with one of five fixed keys chosen
     * by i % 5, then the text is interned. The argument array is overwritten, which is why each
     * caller passes a fresh toCharArray copy.
     */
    private static String decodeString(char[] cs) {
        char[] cArray = cs;
        int n = cs.length;
        int n2 = 0;
        while (n > n2) {
            char[] arrc;
            switch (n2 % 5) {
                case 0: {
                    arrc = cArray;
                    int n3 = n2;
                    arrc[n3] = (char)(arrc[n3] ^ 17);
                    break;
                }
                case 1: {
                    arrc = cArray;
                    int n4 = n2;
                    arrc[n4] = (char)(arrc[n4] ^ 15);
                    break;
                }
                case 2: {
                    arrc = cArray;
                    int n5 = n2;
                    arrc[n5] = (char)(arrc[n5] ^ 4);
                    break;
                }
                case 3: {
                    arrc = cArray;
                    int n6 = n2;
                    arrc[n6] = (char)(arrc[n6] ^ 92);
                    break;
                }
                default: {
                    arrc = cArray;
                    int n7 = n2;
                    arrc[n7] = (char)(arrc[n7] ^ 20);
                }
            }
            ++n2;
        }
        String string = new String(cArray);
        return string.intern();
    }
}
