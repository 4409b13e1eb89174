/*
 * Instrumentation filter that selects classes by include and exclude patterns applied to internal,
 * slash-separated class names. The add methods rewrite each pattern from dotted to slash form,
 * changing the passed StringMatch itself, and build their lists on first use. matches answers true
 * as soon as an include pattern matches. The filter counts as having rules only when it has at
 * least one pattern and at least one interceptor binding in hooks. Equality and hashing cover the
 * pattern lists but not hooks.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AbstractInstrumentationFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.ArrayList;
import java.util.List;

public class StringMatchRuleSet extends AbstractInstrumentationFilter
{
    private List<StringMatch> includes = null;
    private List<StringMatch> excludes = null;

    /**
     * Interceptor bindings filled in directly by callers. hasRules reports false while this list
     * is empty, whatever patterns exist.
     */
    public List<InterceptorBinding> hooks = new ArrayList<InterceptorBinding>(3);

    public void addInclude (StringMatch include)
    {
        if (includes == null)
        { includes = new ArrayList<StringMatch>(1); }
        // Example: the pattern com.foo.Bar becomes com/foo/Bar, so it can match the internal name
        // that ClassEvent.getInternalClassName supplies. String.replace treats the dot literally,
        // not as a regex.
        include.setMatchPattern(include.getMatchPattern().replace(".", "/"));
        includes.add(include);
    }

    public void addExclude (StringMatch exclude)
    {
        if (excludes == null)
        { excludes = new ArrayList<StringMatch>(1); }
        exclude.setMatchPattern(exclude.getMatchPattern().replace(".", "/"));
        excludes.add(exclude);
    }

    /**
     * Drops the whole list. The next addExclude starts a new one, and until then equals and
     * hashCode treat the excludes as absent.
     */
    public void clearExcludes ()
    {
        excludes = null;
    }

    public boolean matches(ClassEvent classEvent)
    {
        int guard = AgentFlags.iterationGuard;

        // With no pattern lists at all, no class is selected.
        if (includes == null && excludes == null)
        { return false; }

        if (includes != null)
        {
            for (StringMatch includeItem : includes)
                {
                    if (includeItem.matchString(classEvent.getInternalClassName()))
                        { return true; }
                    if (guard != 0)
                        { break; }
                }
        }

        // An exclude match also gives false, the same as the result when no pattern matches, so
        // only an include match can select a class.
        if (excludes != null)
        {
            for (StringMatch excludeItem : excludes)
                {
                    if (excludeItem.matchString(classEvent.getInternalClassName()))
                        { return false; }
                    if (guard != 0)
                        { break; }
                }
        }

        return false;
    }

    public boolean hasRules ()
    {
        // Example: one include pattern with an empty hooks list gives false. Adding one binding
        // makes it true.
        return ((includes != null && includes.size() > 0) ||
            (excludes != null && excludes.size() > 0)) && hooks.size() > 0;
    }

    public void loadRuleClasses ()
            throws ClassNotFoundException
    {
        // Class.forName loads and initializes ClassEvent and StringMatch through this class's
        // loader, and throws ClassNotFoundException if either cannot be found.
        Class.forName(ClassEvent.class.getName());
        Class.forName(StringMatch.class.getName());
    }


    /**
     * equals
     */
    @Override
    public boolean equals (Object o)
    {
        if (this == o)
        { return true; }
        if (o == null || getClass() != o.getClass())
        { return false; }

        StringMatchRuleSet other = (StringMatchRuleSet)o;


        // Lists are compared with List.equals, so the order of patterns matters, and a null list
        // equals only another null list.
        if (excludes != null ? !excludes.equals(other.excludes) : other.excludes != null)
        { return false; }
        if (includes != null ? !includes.equals(other.includes) : other.includes != null)
        { return false; }

        return true;
    }

    /**
     * hashCode
     */
    @Override
    public int hashCode ()
    {
        int result;

        result = (includes != null ? includes.hashCode() : 0);
        result = 31 * result + (excludes != null ? excludes.hashCode() : 0);

        return result;
    }
}
