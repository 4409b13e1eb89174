/*
 * Static facade through which instrumented JDBC code reports events. Nearly every call is
 * forwarded to a swappable InterceptorState held in a volatile field. It starts as a
 * DefaultInterceptorState and is replaced by reloadInterceptor, useBufferedMode, useDefaultMode or
 * setInstance. The class also keeps two caches keyed by Connection, one for names and one for
 * tags. resolveName first tries a reflective two-step lookup on the raw object and falls back to
 * the delegate only when that gives null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.CacheBuilder;
import com.fenvetra.ee.agent.util.ObjectPool;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.sql.Connection;
import java.util.Map;

public class JdbcInterceptors
{
    private static final String KEY_FIELD;
    private static final String KEY_METHOD;
    private static final String FIELD_NAME;
    private static final String METHOD_NAME;
    private static final String GETTER_NAME;
    private static final Logger LOG;
    private static final Map<Connection, String> connectionNames;
    private static final Map<Connection, String> connectionTags;
    private static final String NO_TAG;
    /**
     * Volatile, so threads that call the forwarding methods without locking see a swapped
     * delegate.
     */
    private static volatile InterceptorState delegate;
    /**
     * Set by dispatchName after any Throwable, which turns reflective name lookup off for good;
     * reset does not clear it.
     */
    private static volatile boolean failed;
    private static final String[] strings = new String[16];

    /**
     * Constants, LOG and both caches are set before the delegate, and the info message is logged
     * only after the delegate exists.
     */
    static
    {
        GETTER_NAME = decode(prepare(""));
        METHOD_NAME = decode(prepare(""));
        NO_TAG = decode(prepare(""));
        KEY_FIELD = decode(prepare(""));
        KEY_METHOD = decode(prepare(""));
        FIELD_NAME = decode(prepare(""));

        strings[0] = decode(prepare(""));
        strings[1] = decode(prepare(""));
        strings[2] = decode(prepare(""));
        strings[3] = decode(prepare(""));
        strings[4] = decode(prepare(""));
        strings[5] = decode(prepare(""));
        strings[6] = decode(prepare(""));
        strings[7] = decode(prepare(""));
        strings[8] = decode(prepare(""));
        strings[9] = decode(prepare(""));
        strings[10] = decode(prepare(""));
        strings[11] = decode(prepare(""));
        strings[12] = decode(prepare(""));
        strings[13] = decode(prepare(""));
        strings[14] = decode(prepare(""));
        strings[15] = decode(prepare(""));
        LOG = Logger.getLogger(decode(prepare("")));
        connectionNames = (new CacheBuilder()).withName(decode(prepare(""))).withDescription(decode(prepare(""))).build();
        connectionTags = (new CacheBuilder()).withName(decode(prepare(""))).withDescription(decode(prepare(""))).build();
        JdbcInterceptors.delegate = new DefaultInterceptorState();

        JdbcInterceptors.LOG.info(decode(prepare("")));
    }

    public static void recordEvent(Object context, String eventId, boolean timed)
    {
        delegate.recordEvent(context, eventId, timed);
    }

    public static void recordFlag(Object context, boolean flag)
    {
        delegate.recordFlag(context, flag);
    }

    public static void recordIndexed(Object context, Integer index, Object value)
    {
        delegate.recordIndexed(context, index, value);
    }

    public static void recordNamed(Object context, String eventId)
    {
        delegate.recordNamed(context, eventId);
    }

    public static void recordStart(Object context)
    {
        delegate.recordStart(context);
    }

    public static void recordEnd(Object context)
    {
        delegate.recordEnd(context);
    }

    public static void recordError(Object context)
    {
        delegate.recordError(context);
    }

    public static String resolveName(Object rawName, String eventId)
    {
        // A null result can mean an unknown event id, a lookup failure or a disabled path; in each
        // case the delegate resolves from rawName alone.
        String log = dispatchName(rawName, eventId);
        if(log == null)
        {
            log = delegate.resolveName(rawName);
        }

        return log;
    }

    public static Object[] getArgs(Object context)
    {
        return delegate.getArgs(context);
    }

    public static SqlStatementStats getContext(Object context)
    {
        return delegate.getContext(context);
    }

    public static String getConnectionName(Connection connection)
    {
        return connectionNames.get(connection);
    }

    public static void setConnectionName(Connection connection, String connectString)
    {
        connectionNames.put(connection, connectString);
    }

    public static void reset()
    {
        try
        {
            // Guarded separately so that a failure while clearing still lets the delegate reset;
            // connectionTags is not cleared here.
            connectionNames.clear();
        }
        catch(Exception e)
        {
            LOG.error(strings[11], e);
        }

        delegate.reset();
    }

    public static void attachThread(Thread thr)
    {
        delegate.attachThread(thr);
    }

    public static void flush()
    {
        delegate.flush();
    }

    public static void reloadInterceptor(String from)
    {
        // reload either returns the current delegate or a replacement. Only a different instance,
        // compared by identity, is installed and logged with the caller-supplied source.
        InterceptorState newMode = delegate.reload();
        if(newMode != delegate)
        {
            LOG.info(strings[13] + delegate + strings[12] + newMode + strings[14] + strings[15] + from + "");
            delegate = newMode;
        }
    }

    /**
     * Installs the state as given, with none of the type checks that the mode switches make.
     */
    static void setInstance(InterceptorState instance)
    {
        delegate = instance;
    }

    public static InterceptorState getInstance()
    {
        return delegate;
    }

    public static boolean isActive()
    {
        return delegate.isActive();
    }

    public static void shutdown()
    {
        delegate.shutdown();
    }

    /**
     * The event id picks the strategy. KEY_FIELD goes through a field and then a method,
     * KEY_METHOD reads the method directly, and anything else logs at debug and returns null.
     * Catching Throwable means any failure, including a null eventId, disables this path through
     * the failed flag.
     */
    private static String dispatchName(Object apkName, String eventId)
    {
        String log = null;
        if(!failed)
        {
            try
            {
                if(eventId.equals(KEY_FIELD))
                {
                    log = lookupNameByField(apkName);
                }
                else if(eventId.equals(KEY_METHOD))
                {
                    log = lookupNameByMethod(apkName);
                }
                else if(LOG.isDebugEnabled())
                {
                    LOG.debug(strings[3] + eventId + strings[1]);
                }
            }
            catch(Throwable t)
            {
                LOG.error(strings[2] + t.toString() + strings[0] + apkName.toString(), t);
                failed = true;
            }
        }

        return log;
    }

    /**
     * Reads the FIELD_NAME member and checks that its value is an instance of the class named by
     * KEY_METHOD, which is used here as a class name as well as an event id. Only then does it
     * hand off to lookupNameByMethod. A null member or a type mismatch is logged as a warning and
     * returns null.
     */
    private static String lookupNameByField(Object object)
            throws ReflectionException2
    {
        String methodName = null;

        Object whichMethodObj = ReflectionUtil.getMemberValue(object.getClass(), object, FIELD_NAME, true);
        if(whichMethodObj != null)
        {
            try
            {
                Class whichMethodClass = whichMethodObj.getClass();
                // The class is loaded through the member's own class loader and without
                // initialization, so it is found in the application's loader rather than this
                // class's loader.
                Class wantedClass = Class.forName(KEY_METHOD, false, whichMethodClass.getClassLoader());
                if(wantedClass.isAssignableFrom(whichMethodClass))
                    methodName = lookupNameByMethod(whichMethodObj);
                else
                {
                    LOG.warn(strings[6] + object.toString() + strings[5] + KEY_METHOD);
                }
            }
            catch(ClassNotFoundException e)
            {
                // A missing class is logged and gives null, while a ReflectionException2
                // propagates to dispatchName and sets failed there.
                LOG.error(strings[2] + e.toString() + strings[0] + object.toString(), e);
            }
        }
        else
        {
            LOG.warn(strings[6] + object.toString() + strings[4]);
        }

        if(methodName != null && LOG.isDebugEnabled())
            LOG.debug(strings[8] + methodName + strings[7]);

        return methodName;
    }


    /**
     * Two hops: read the METHOD_NAME member of the object, then read the GETTER_NAME member of
     * that result and cast it to String. A non-String value is caught as a ClassCastException and
     * gives null.
     */
    private static String lookupNameByMethod(Object executable)
            throws ReflectionException2
    {
        String methodName = null;

        Object name_o = ReflectionUtil.getMemberValue(executable.getClass(), executable, METHOD_NAME, true);
        if(name_o != null)
        {
            try
            {
                methodName = (String)ReflectionUtil.getMemberValue(name_o.getClass(), name_o, GETTER_NAME, true);
            }
            catch(ClassCastException e)
            {
                LOG.error(strings[2] + e.toString() + strings[0] + executable.toString(), e);
            }
        }
        else
        {
            LOG.warn(strings[6] + executable.toString() + strings[10]);
        }

        if(methodName != null && LOG.isDebugEnabled())
            LOG.debug(strings[8] + methodName + strings[9]);

        return methodName;
    }

    public static void useBufferedMode()
    {
        // Switches only when not already buffered, and reuses the current delegate's pool so
        // cached statements carry over.
        if(!(delegate instanceof JdbcCallTracker))
        {
            ObjectPool stringCache = createPool();
            delegate = new JdbcCallTracker(stringCache);
        }
    }

    public static void useDefaultMode()
    {
        // A JdbcObjectRegistry also counts as default mode and is left in place.
        if(!(delegate instanceof DefaultInterceptorState) && !(delegate instanceof JdbcObjectRegistry))
        {
            ObjectPool stringCache = createPool();
            delegate = new DefaultInterceptorState(stringCache);
        }
    }

    /**
     * Returns the current delegate's pool if it has one, otherwise a new empty pool.
     */
    private static ObjectPool<PreparedStatementCache> createPool()
    {
        ObjectPool stringCache = delegate.getPool();
        if(stringCache == null)
        {
            stringCache = new ObjectPool<PreparedStatementCache>();
        }

        return stringCache;
    }

    public static void setConnectionTag(Connection connection, String connectionTag)
    {
        // A null tag is stored as the NO_TAG sentinel so that "set to null" stays different from
        // "never set". For example, after setConnectionTag(c, null), hasConnectionTag(c) is true
        // and getConnectionTag(c) is null.
        connectionTags.put(connection, connectionTag == null ? NO_TAG : connectionTag);
    }

    public static String getConnectionTag(Connection connection)
    {
        String connectionTag = connectionTags.get(connection);
        return connectionTag == null || connectionTag.equals(NO_TAG) ? null : connectionTag;
    }

    public static boolean hasConnectionTag(Connection connection)
    {
        return connectionTags.containsKey(connection);
    }

    // first step of string decoding: single-character values get an extra XOR
    private static char[] prepare(String value)
    {
        char[] chars = value.toCharArray();
        if (chars.length != 1)
            return chars;
        else {
            chars[0] ^= 0x2a;
            return chars;
        }
    }

    // XOR-decodes an obfuscated string constant with a five-value key
    private static String decode(char[] chars)
    {
        int length = chars.length;
        for (int i = 0; length > i; ++i) {
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 118 : (i % 5 == 1 ? 108 : (i % 5 == 2 ? 26
                    : (i % 5 == 3 ? 65 : 42)))));
        }
        String res = new String(chars).intern();
        return res;
    }
}
