package com.fenvetra.ee.agent.util.reflect;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Matches a class by its type hierarchy or its bean name against a rule's class name match.
 */
public final class AgentReflectionUtil {

    private AgentReflectionUtil() {
    }

    /** @return whether the class or one of its superclasses has a matching name */
    public static boolean matchesInstanceOf(Class<?> type, StringMatch match) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            if (match.matchString(c.getName())) {
                return true;
            }
        }
        return false;
    }

    /** @return whether the class, its superclasses or their interfaces implement an interface of a matching name */
    public static boolean matchesImplements(Class<?> type, StringMatch match) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                if (match.matchString(i.getName()) || matchesImplements(i, match)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** @return whether the class's default bean name (its simple name, first letter in lower case) matches */
    public static boolean matchesBeanName(Class<?> type, StringMatch match) {
        String simpleName = type.getSimpleName();
        return !simpleName.isEmpty() && match.matchString(Character.toLowerCase(simpleName.charAt(0)) + simpleName.substring(1));
    }
}
