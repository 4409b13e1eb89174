package com.appdynamics.ee.agent.proxy;

import java.util.Comparator;

/**
 * Orders the backend rules of one exit point type as a language agent applies them: the highest
 * priority first, then by the id of their discovery config, so that no two rules are equal.
 */
final class BackendRuleComparator implements Comparator<BackendRuleHolder>
{
    private static final BackendRuleComparator INSTANCE = new BackendRuleComparator();

    static Comparator<BackendRuleHolder> forSorting()
    {
        return INSTANCE;
    }

    @Override
    public int compare(BackendRuleHolder a, BackendRuleHolder b)
    {
        int byPriority = Integer.compare(b.getRule().getPriority(), a.getRule().getPriority());
        return byPriority != 0 ? byPriority : Long.compare(a.id, b.id);
    }
}
