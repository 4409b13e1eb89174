/*
 * Identifies an exit call by a lowercased name plus detail, or by an alias, a tag or an attached
 * ExitCallInfo, for use as a hash key. toString prefers the alias, then the tag, then the name
 * with the detail. The resolved flag is carried along but takes no part in equality or hashing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import java.util.Objects;

public class ExitCallKey
{
    private String name;
    private String detail;

    private boolean resolved;

    private String alias;
    private String tag;
    private ExitCallInfo exitCallInfo;

    public ExitCallKey()
    {
    }

    public ExitCallKey(String name, String detail)
    {
        // The name is lowercased here and in setName, so keys whose names differ only in case are
        // equal. A null name throws NullPointerException.
        this.name = name.toLowerCase();
        this.detail = detail;
    }

    public ExitCallKey(String alias)
    {
        this.alias = alias;
    }

    public ExitCallKey(ExitCallInfo exitCallInfo)
    {
        this.exitCallInfo = exitCallInfo;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name.toLowerCase();
    }

    public String getDetail()
    {
        return detail;
    }

    public void setDetail(String detail)
    {
        this.detail = detail;
    }

    public String getAlias()
    {
        return alias;
    }

    public void setAlias(String alias)
    {
        this.alias = alias;
    }

    public ExitCallInfo getExitCallInfo()
    {
        return exitCallInfo;
    }

    public String getTag()
    {
        return tag;
    }

    public void setTag(String tag)
    {
        this.tag = tag;
    }

    public boolean isResolved()
    {
        return resolved;
    }

    public void setResolved(boolean resolved)
    {
        this.resolved = resolved;
    }

    @Override
    public String toString() {
        if (alias == null) {
            if (tag == null) {
                return "" + name + "" + detail + "";
            } else {
                return "" + tag + "";
            }
        }
        return "" + alias + "";
    }

    /**
     * Mixes each non-null field in with multiplier 37 from seed 17. For example, a key with only
     * name set hashes to 37*17 + name.hashCode(). exitCallInfo is left out, so equal keys still
     * hash equally, but keys differing only in it share a hash.
     */
    @Override
    public int hashCode()
    {
        int hash = 17;
        if (name != null)
        {
            hash = 37*hash + name.hashCode();
        }
        if (detail != null)
        {
            hash = 37*hash + detail.hashCode();
        }
        if (alias != null)
        {
            hash = 37*hash + alias.hashCode();
        }
        if (tag != null)
        {
            hash = 37*hash + tag.hashCode();
        }
        return hash;
    }

    /**
     * Name, detail, alias, tag and exitCallInfo must all match, with null matching null and
     * exitCallInfo compared by its own equals. Because the check uses instanceof, subclasses of
     * ExitCallKey also qualify.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o instanceof ExitCallKey)
        {
            ExitCallKey key = (ExitCallKey)o;
            return Objects.equals(name, key.name) && Objects.equals(detail, key.detail)
                    && Objects.equals(alias, key.alias) && Objects.equals(tag, key.tag)
                    && Objects.equals(exitCallInfo, key.exitCallInfo);
        }
        return false;
    }

    public void setExitCallInfo(ExitCallInfo exitCallInfo)
    {
        this.exitCallInfo = exitCallInfo;
    }


}
