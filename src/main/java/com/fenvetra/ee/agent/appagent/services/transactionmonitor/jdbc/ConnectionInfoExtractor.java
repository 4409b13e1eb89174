/*
 * Reads connection details off a JDBC Connection by asking ReflectionUtil.getMemberValue for a
 * named member of the connection's runtime class. getConnectionUrl returns that value's string
 * form, and getConnectionParts splits a second member's value into exactly two pieces. Any
 * ReflectionException2 is logged at debug level and turned into null, so callers must expect null
 * rather than an exception. Member names and log prefixes are XOR-decoded once at class load, and
 * one shared instance is handed out by getInstance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.sql.Connection;

public class ConnectionInfoExtractor implements ConnectionInfoSource
{
    /**
     * Index 2 is the member read for the URL, index 1 is the URL debug prefix, and index 0
     * prefixes an unsplittable value.
     */
    private static final String[] strings = {decode(prepare("")), decode(prepare("")), decode(prepare(""))};
    private static final Logger LOG = Logger.getLogger(decode(prepare("")));
    private static final ConnectionInfoExtractor INSTANCE = new ConnectionInfoExtractor();

    public String getConnectionUrl(Connection connection)
    {
        try
        {
            Object e = ReflectionUtil.getMemberValue(connection.getClass(), connection, strings[2], true);
            if(LOG.isDebugEnabled())
            {
                LOG.debug(strings[1]+ e);
            }

            // A missing member value stays null instead of becoming the text "null".
            return e == null ? null : e.toString();
        }
        catch(ReflectionException2 e)
        {
            if(LOG.isDebugEnabled())
            {
                LOG.debug(e.getMessage(), e);
            }

            return null;
        }
    }

    public String[] getConnectionParts(Connection connection)
    {
        try
        {
            Object e = ReflectionUtil.getMemberValue(connection.getClass(), connection, "", true);
            if(e == null)
            {
                return null;
            }
            else
            {
                String repr = e.toString();
                // The limit of 2 caps the result at two elements, so the check below rejects only
                // a value that yields a single part.
                String[] parts = repr.split("", 2);
                if(parts.length != 2)
                {
                    if(LOG.isDebugEnabled())
                    {
                        LOG.debug(strings[0]+ repr);
                    }
                    return null;
                }
                else
                {
                    return parts;
                }
            }
        }
        catch(ReflectionException2 e)
        {
            // Unlike getConnectionUrl, exceptions flagged as silent are not logged.
            if(!e.isSilent() && LOG.isDebugEnabled())
            {
                LOG.debug(e.getMessage(), e);
            }

            return null;
        }
    }

    public static ConnectionInfoExtractor getInstance()
    {
        return INSTANCE;
    }

    // first step of string decoding: single-character values get an extra XOR
    private static char[] prepare(String value) {
        char[] ch = value.toCharArray();
        if (ch.length == 1) {
            ch[0] ^= 76;
        }
        return ch;
    }

    // XOR-decodes an obfuscated string constant with a five-value key
    private static String decode(char[] s) {
        char[] chars = s;
        int n = chars.length;
        for (int i = 0; n > i; ++i) {
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? '\24'
                    : (i % 5 == 1 ? 30 : (i % 5 == 2 ? 'f'
                            : (i % 5 == 3 ? 'B' : 'L')))));
        }
        return new String(chars).intern();
    }
}
