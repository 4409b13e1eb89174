/*
 * Decides whether an intercepted method call on an EJB satisfies an EJBMatchRule. matches unwraps
 * the invocation context, matchInvocation picks the concrete class and method name, and matchClass
 * runs six checks in a fixed order: EJB type, EJB name, class name, business interface, superclass
 * and method name. Each check passes when its rule field is null, ends the whole match with false
 * on a mismatch, and sets a shared AtomicReference flag when a configured constraint is met. The
 * result is that flag, so a call matches only if no check failed and at least one configured
 * constraint was satisfied. Log text and the annotation and interface names come from a string
 * table built in the static initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.LazyClassInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodInvocationContext;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ejb.EJBMatchRule;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds no instance state; every method works only on its arguments and on the static string
 * table, logger and marker set.
 */
public class EjbTransactionMatcher
        implements MatchPointMatcher {
    /**
     * Lookup table filled in the static initializer and read by position. Entries 11, 12, 14 and
     * 15 are used as annotation names and also fill ejbMarkerNames, entries 26, 27 and 29 as
     * interface names, entry 37 as an annotation attribute name, and the rest as log text.
     */
    private static final String[] empty;

    private static final Logger logger;
    /**
     * The four annotation names that matchEjbName searches when it reads the bean name attribute
     * from the class.
     */
    public static final Set<String> ejbMarkerNames;

    public EjbTransactionMatcher() {
    }

    /**
     * Both casts throw ClassCastException when the context is not a MethodInvocationContext or the
     * rule is not an EJBMatchRule; no other context or rule type is accepted.
     */
    @Override
    public boolean matches(TransactionContext4 executionInfo, IMatchPointRule matchRule, String matchClassName, boolean doClassMatch)
    {
        MethodInvocationContext ctx = (MethodInvocationContext)executionInfo;
        // With no target object there is no runtime class to inspect, so the call is logged and
        // rejected.
        if (ctx.getInvocation().getInvokedObject() == null) {
            logger.debug(empty[1] + ctx.getInvocation().getMethodName() + empty[2] + ctx.getInvocation().getClassName() + "");

            return false;
        }
        EJBMatchRule rule = (EJBMatchRule)matchRule;
        return matchInvocation(rule, ctx, doClassMatch);
    }

    /**
     * Any exception while choosing the class or matching is logged at debug level and turned into
     * false, so a reflection failure never propagates to the caller.
     */
    private boolean matchInvocation(EJBMatchRule rule, MethodInvocationContext ctx, boolean doClassMatch)
    {
        try {
            Class concreteClass;
            String methodName;
            // A LazyClassInfo context is used only when it carries both a resolved class and a
            // non-empty resolved name; if either is absent, both values come from the live
            // invocation, so the class and name are never mixed from two sources.
            if ((ctx instanceof LazyClassInfo) && (((LazyClassInfo)ctx).getResolvedClass() != null)
                    && (!StringUtils.isEmpty(((LazyClassInfo)ctx).getResolvedName())))
            {
                concreteClass = ((LazyClassInfo)ctx).getResolvedClass();
                methodName = ((LazyClassInfo)ctx).getResolvedName();
            } else {
                concreteClass = ctx.getInvocation().getInvokedObject().getClass();
                methodName = ctx.getInvocation().getMethodName();
            }
            return matchClass(rule, concreteClass, methodName, doClassMatch);
        } catch (Exception ex) {
            if (logger.isDebugEnabled()) {
                logger.debug(empty[3], ex);
            }
        }
        return false;
    }

    /**
     * Public entry that also works without an invocation context. The checks run in order and the
     * first one returning false ends the match. Worked case: a rule whose EJB type and every other
     * field is null passes all six checks without setting the flag, so it returns false.
     */
    public boolean matchClass(EJBMatchRule rule, Class concreteClass, String methodName, boolean doClassMatch)
    {
        // Starts false and is only ever set to true by the checks, so it records whether any
        // configured constraint matched.
        AtomicReference matched = new AtomicReference(Boolean.valueOf(false));
        if (logger.isTraceEnabled()) {
            logger.trace(empty[32] + concreteClass);
        }
        try
        {
            if (!matchClassAndType(rule, concreteClass, methodName, matched)) {
                return false;
            }

            if (!matchEjbName(rule, concreteClass, methodName, matched)) {
                return false;
            }

            if (!matchClassName(rule, concreteClass, methodName, matched, doClassMatch)) {
                return false;
            }

            if (!matchBusinessInterface(rule, concreteClass, methodName, matched)) {
                return false;
            }

            if (!matchExtendsClass(rule, concreteClass, methodName, matched)) {
                return false;
            }

            if (!matchMethodName(rule, concreteClass, methodName, matched))
                return false;
        }
        catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug(empty[30] + concreteClass.getName());
            }
            return false;
        }
        if (logger.isDebugEnabled()) {
            logger.debug(empty[31] + concreteClass.getName());
        }
        // Reached only when every check passed; the answer now depends on whether any of them set
        // the flag.
        return ((Boolean)matched.get()).booleanValue();
    }

    /**
     * The annotation-based check is tried first; only when it rejects the class is the
     * interface-based check consulted. An exception in either is swallowed and rejects the class.
     */
    private boolean matchClassAndType(EJBMatchRule rule, Class concreteClass, String methodName, AtomicReference<Boolean> matched)
    {
        try
        {
            if (logger.isTraceEnabled()) {
                logger.trace(empty[0]);
            }

            if (matchEjbTypeMarkers(rule, concreteClass, methodName, matched)) {
                return true;
            }

            return matchEjbTypeFallback(rule, concreteClass, methodName, matched);
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Checks the rule's EJB type against type annotations on the class. Returns true with no
     * effect when no type is configured. SESSION accepts either of two annotations, ENTITY and
     * MESSAGE_DRIVEN one each.
     */
    private boolean matchEjbTypeMarkers(EJBMatchRule rule, Class concreteClass, String methodName, AtomicReference<Boolean> matched)
    {
        int flag = AgentFlags.controlFlag ? 1 : 0;
        if (rule.getEjbType() != null) {
            switch (rule.getEjbType()) {
                case SESSION:
                    // A found annotation sets the flag and breaks out to the final flag check;
                    // when it is not found, or AgentFlags.controlFlag is set, the case returns
                    // false.
                    if ((ReflectionUtil.hasAnnotation(concreteClass, empty[11])) || (ReflectionUtil.hasAnnotation(concreteClass, empty[12]))) {
                        if (logger.isDebugEnabled()) logger.debug(concreteClass.getName() + empty[17]);
                        matched.set(Boolean.valueOf(true));
                        if (flag == 0) {
                            break;
                        }
                    }
                    return false;
                case ENTITY:
                    if (ReflectionUtil.hasAnnotation(concreteClass, empty[14])) {
                        if (logger.isDebugEnabled()) logger.debug(concreteClass.getName() + empty[16]);
                        matched.set(Boolean.valueOf(true));
                        if (flag == 0) {
                            break;
                        }
                    }
                    return false;
                case MESSAGE_DRIVEN:
                    if (ReflectionUtil.hasAnnotation(concreteClass, empty[15])) {
                        if (logger.isDebugEnabled()) logger.debug(concreteClass.getName() + empty[18]);
                        matched.set(Boolean.valueOf(true));
                        if (flag == 0) {
                            break;
                        }
                    }
                    return false;
                // Any other type value leaves the flag as the caller passed it, so the check below
                // decides the result from what earlier checks recorded.
                default:
                    break;
            }

            // Guards the break paths: the type is accepted only if the flag is true at this point.
            if (!matched.get().booleanValue()) {
                if (logger.isDebugEnabled()) logger.debug(concreteClass.getName() + empty[13]);
                return false;
            }
        }

        return true;
    }

    /**
     * Interface-based version of the type check, used after the annotation check rejects the
     * class. SESSION, ENTITY and MESSAGE_DRIVEN each test one interface name from the table.
     */
    private boolean matchEjbTypeFallback(EJBMatchRule rule, Class concreteClass, String methodName, AtomicReference<Boolean> matched)
    {
        int flag = AgentFlags.controlFlag ? 1 : 0;
        if (logger.isDebugEnabled()) {
            logger.debug(concreteClass.getName() + empty[28]);
        }
        // Reached only when a type is configured, because a null type already passes in
        // matchEjbTypeMarkers.
        if (rule.getEjbType() != null) {
            switch (rule.getEjbType()) {
                case SESSION:
                    if (ReflectionUtil.implementsInterface(concreteClass, empty[29])) {
                        if (logger.isDebugEnabled()) logger.debug(concreteClass.getName() + empty[17]);
                        matched.set(Boolean.valueOf(true));
                        if (flag == 0) {
                            break;
                        }
                    }
                    return false;
                case ENTITY:
                    if (ReflectionUtil.implementsInterface(concreteClass, empty[27])) {
                        if (logger.isDebugEnabled()) logger.debug(concreteClass.getName() + empty[16]);
                        matched.set(Boolean.valueOf(true));
                        if (flag == 0) {
                            break;
                        }
                    }
                    return false;
                case MESSAGE_DRIVEN:
                    if (ReflectionUtil.implementsInterface(concreteClass, empty[26])) {
                        if (logger.isDebugEnabled()) logger.debug(concreteClass.getName() + empty[18]);
                        matched.set(Boolean.valueOf(true));
                        if (flag == 0) {
                            break;
                        }
                    }
                    return false;
                // An unlisted type value is accepted here, unlike in the annotation check, which
                // rejects it unless the flag is already set.
                default:
                    break;
            }
        }

        return true;
    }

    /**
     * Compares the bean name with the rule's name pattern. The name is read as an annotation
     * attribute from whichever marker annotation the class carries; failing to read it rejects the
     * class.
     */
    private boolean matchEjbName(EJBMatchRule rule, Class concreteClass, String methodName, AtomicReference<Boolean> matched)
    {
        if (rule.getEjbName() != null) {
            if (logger.isDebugEnabled()) {
                logger.debug(empty[35] + rule.getEjbName().getMatchPattern() + empty[36]);
            }

            String name = null;
            try {
                name = (String)ReflectionUtil.getAnnotationAttribute(concreteClass, ejbMarkerNames, empty[37]);
            }
            catch (ReflectionException2 ex) {
                if (logger.isDebugEnabled()) {
                    logger.debug(empty[38] + ex.getMessage(), ex);
                }

                return false;
            }
            // With no name from the annotation the simple class name is used instead; for example,
            // com.x.OrderBean is compared as OrderBean.
            if (StringUtils.isEmpty(name)) {
                name = concreteClass.getSimpleName();
            }
            if (!rule.getEjbName().matchString(name)) {
                if (logger.isDebugEnabled()) {
                    logger.debug(empty[34] + name);
                }
                return false;
            }

            matched.set(Boolean.valueOf(true));

            if (logger.isDebugEnabled()) {
                logger.debug(empty[33] + name);
            }
        }
        return true;
    }

    /**
     * Applies the rule's class name pattern. With doClassMatch the concrete class's full name must
     * match; without it the class or any of its superclasses may match.
     */
    private boolean matchClassName(EJBMatchRule rule, Class concreteClass, String methodName, AtomicReference<Boolean> matched, boolean doClassMatch)
    {
        if (rule.getClassName() != null) {
            if (logger.isDebugEnabled()) {
                logger.debug(empty[9] + rule.getClassName().getMatchPattern() + empty[10] + concreteClass.getName());
            }

            if (doClassMatch) {
                if (!rule.getClassName().matchString(concreteClass.getName())) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(empty[7] + rule.getClassName().getMatchPattern() + empty[10] + concreteClass.getName());
                    }

                    return false;
                }
                matched.set(Boolean.valueOf(true));
                // When debug logging is off, a direct name match returns at once; otherwise it is
                // logged first and returns unless AgentFlags.controlFlag is set, in which case the
                // hierarchy test below runs too.
                if (!logger.isDebugEnabled()) {
                    return true;
                }
                logger.debug(empty[8] + concreteClass.getName());

                if (!AgentFlags.controlFlag) return true;
            }

            if (!matchClassHierarchy(rule, concreteClass)) {
                if (logger.isDebugEnabled()) {
                    logger.debug(empty[7] + rule.getClassName().getMatchPattern() + empty[10] + concreteClass.getName());
                }

                return false;
            }
            matched.set(Boolean.valueOf(true));
            if (logger.isDebugEnabled()) {
                logger.debug(empty[8] + concreteClass.getName());
            }
        }

        return true;
    }

    /**
     * Walks from klass up the superclass chain and returns true at the first name the pattern
     * accepts. Example: Impl extends Base with a pattern for Base fails on Impl, then matches on
     * Base. The walk ends when getSuperclass returns null, and after the first class when
     * AgentFlags.controlFlag is set.
     */
    private boolean matchClassHierarchy(EJBMatchRule rule, Class klass)
    {
        int flag = AgentFlags.controlFlag ? 1 : 0;
        Class cur = klass;
        while (cur != null) {
            if (rule.getClassName().matchString(cur.getName()))
                return true;
            cur = cur.getSuperclass();
            if (flag != 0) {
                break;
            }
        }

        return false;
    }

    /**
     * Passes when either of the two ReflectionUtil interface checks accepts the rule's business
     * interface pattern; it fails only when both reject it.
     */
    private boolean matchBusinessInterface(EJBMatchRule rule, Class concreteClass, String methodName, AtomicReference<Boolean> matched)
    {
        if (rule.getBusinessIntf() != null) {
            if (logger.isDebugEnabled()) {
                logger.debug(empty[20] + rule.getBusinessIntf());
            }
            if ((!ReflectionUtil.implementsMatchingInterface(concreteClass, rule.getBusinessIntf())) && (!ReflectionUtil.exposesMatchingInterface(concreteClass, rule.getBusinessIntf())))
            {
                if (logger.isDebugEnabled()) {
                    logger.debug(empty[19] + rule.getBusinessIntf() + "" + concreteClass.getName());
                }

                return false;
            }
            matched.set(Boolean.valueOf(true));
            if (logger.isDebugEnabled()) {
                logger.debug(empty[21] + rule.getBusinessIntf().getMatchPattern() + "" + concreteClass.getName());
            }

        }

        return true;
    }

    /**
     * Requires ReflectionUtil.extendsMatchingClass to accept the class for the rule's superclass
     * pattern; this is separate from the hierarchy walk in matchClassHierarchy.
     */
    private boolean matchExtendsClass(EJBMatchRule rule, Class concreteClass, String methodName, AtomicReference<Boolean> matched)
    {
        if (rule.getExtendsFromClass() != null) {
            if (logger.isDebugEnabled()) {
                logger.debug(empty[22] + rule.getExtendsFromClass());
            }

            if (!ReflectionUtil.extendsMatchingClass(concreteClass, rule.getExtendsFromClass())) {
                if (logger.isDebugEnabled()) {
                    logger.debug(empty[23] + rule.getExtendsFromClass() + empty[25] + concreteClass.getName());
                }

                return false;
            }
            matched.set(Boolean.valueOf(true));
            if (logger.isDebugEnabled()) {
                logger.debug(empty[24] + rule.getExtendsFromClass().getMatchPattern());
            }

        }

        return true;
    }

    /**
     * The method name passes if any pattern in the rule's list matches it; the first hit sets the
     * flag and stops the loop. A null list passes, while an empty list or one with no match
     * rejects the call.
     */
    private boolean matchMethodName(EJBMatchRule rule, Class concreteClass, String methodName, AtomicReference<Boolean> matched)
    {
        int flag = AgentFlags.controlFlag ? 1 : 0;
        if (rule.getMethodMatchData() != null) {
            for (StringMatch match : rule.getMethodMatchData())
            {

                if (logger.isDebugEnabled()) {
                    logger.debug(empty[6] + concreteClass.getName() + empty[4] + methodName);
                }
                if (match.matchString(methodName)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(empty[5] + concreteClass.getName() + empty[4] + methodName);
                    }

                    matched.set(Boolean.valueOf(true));
                    return true;
                }
                // When AgentFlags.controlFlag is set, only the first pattern is tried before
                // rejecting.
                if (flag != 0) {
                    return false;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Returns a new array from toCharArray, which decodeChars then changes in place; a
     * one-character string also has its character XORed with 105 here before decodeChars applies
     * its own mask.
     */
    private static char[] stringToChars(String s) {
        char[] result = s.toCharArray();
        if (result.length == 1) {
            result[0] ^= 105;
        }
        return result;
    }

    /**
     * XORs each character with a mask chosen by its position modulo 5, writing into the given
     * array. For example, position 7 gives 7 % 5 = 2 and so mask 112. The result is interned, so
     * equal entries share one String instance.
     */
    private static String decodeChars(char[] chars) {
        char[] result = chars;
        int len = result.length;
        for (int i = 0; i < len; i++) {
            char c = result[i];
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 85;
                    break;
                case 1:
                    mask = 6;
                    break;
                case 2:
                    mask = 112;
                    break;
                case 3:
                    mask = 117;
                    break;
                default:
                    mask = 105;
            }
            result[i] = (char)(c ^ mask);
        }
        return new String(result).intern();
    }

    /**
     * Assignment order matters: the table must be built before ejbMarkerNames is filled from it,
     * and both fields are final, so each is assigned exactly once here.
     */
    static
    {
        empty = new String[] { decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")) };

        logger = Logger.getLogger(decodeChars(stringToChars("")));

        // Uses four fixed entries from the table; the set holds four names unless two of those
        // entries are equal, since a HashSet keeps duplicates once.
        ejbMarkerNames = new HashSet(4);

        ejbMarkerNames.add(empty[11]);
        ejbMarkerNames.add(empty[12]);
        ejbMarkerNames.add(empty[14]);
        ejbMarkerNames.add(empty[15]);
    }
}
