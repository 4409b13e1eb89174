/*
 * Holds the host, port and keyspace of one Cassandra exit call made through a Thrift-style client,
 * all read from the client object by reflection when the call is constructed. The constructor sets
 * a default host and port, then readInfoFromClientObject walks the client's connection and
 * transport fields, unwrapping wrapper transports until a socket or HTTP transport gives host and
 * port. It then takes the keyspace that CassandraSetKeyspaceInterceptor stored in
 * ObjectNameRegistry for the same client. The getters return these values, rack, data center and
 * cluster name are always null, and the cache key joins host, port and keyspace.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql.ACassandraCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql.CqlCorrelationHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.HostResolver;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.InetAddress;
import java.net.URL;

public class CassandraCurrentExitCall extends ACassandraCurrentExitCall {
    /**
     * Holds whatever ObjectNameRegistry returns for the client, so it stays unset if no keyspace
     * was recorded for it.
     */
    private String keySpace = null;
    private static final Logger logger;
    public static final String CASSANDRA;
    /**
     * Set by readInfoFromClientObject, and also by the Thrift read whenever a non-null client is
     * walked without a ReflectionException.
     */
    private boolean initialized = false;
    private String host;
    private String port;
    /**
     * Filled once in the static block; the entries serve as reflective field names, default host
     * values and log message prefixes.
     */
    private static final String[] strings;

    /**
     * Defaults are assigned before the reflective read so that a read that fails partway still
     * leaves values in host and port.
     */
    public CassandraCurrentExitCall(ExitCallInterceptor interceptor, Object client) {
        super(interceptor);

        this.host = strings[3];
        this.port = CqlCorrelationHelper.DEFAULT_PORT;

        this.readInfoFromClientObject(client);
    }

    public void readInfoFromClientObject(Object client) {
        this.readInfoFromClientObjectThrift(client);

        this.keySpace = ObjectNameRegistry.getNameOf(client);

        if (logger.isDebugEnabled()) {
            logger.debug(strings[12] + this.keySpace);
        }

        // Set even when the Thrift read hit a ReflectionException, so isInitialized does not
        // report whether host and port were found.
        this.initialized = true;
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    public void readInfoFromClientObjectThrift(Object target) {
        // Read once per call. With 0, each unwrap restarts the loop on the inner transport. With
        // 1, the loop makes a single pass and tests every hash against the first class name.
        int flag = AgentFlags.controlFlag ? 1 : 0;
        // Replaces the host set by the constructor, so a client whose transport matches neither
        // the address nor the URL hash keeps this value.
        this.host = strings[7];
        if (target != null) {
            try {
                Object connection = ReflectionUtil.getFieldValue(target, strings[5]);
                if (connection != null) {
                    boolean done = false;
                    Object transport = ReflectionUtil.getFieldValue(connection, strings[9]);
                    transport.getClass().getSimpleName();

                    // Unwrap wrapping transports until a socket or HTTP transport is reached
                    while (!done) {
                        String className = transport.getClass().getName();
                        // Transport types are matched by String.hashCode of the full class name
                        // against HostResolver constants rather than by instanceof.
                        if (className.hashCode() == HostResolver.SOCKET_HASH) {
                            // A wrapping transport is replaced by its inner field, and with flag 0
                            // the loop runs again on the inner object's class.
                            transport = ReflectionUtil.getFieldValueAccessible(transport, strings[11], true);
                            if (flag == 0) {
                                continue;
                            }
                        }

                        if (className.hashCode() == HostResolver.FILTER_HASH) {
                            transport = ReflectionUtil.getFieldValueAccessible(transport, strings[10], true);
                            if (flag == 0) {
                                continue;
                            }
                        }

                        // The labelled block lets a matched transport skip the debug message when
                        // flag is 0.
                        readTransport:
                        {
                            if (className.hashCode() == HostResolver.ADDRESS_HASH) {
                                this.readHostAndPortFromTSocket(transport);
                                if (flag == 0) {
                                    break readTransport;
                                }
                            }

                            if (className.hashCode() == HostResolver.URL_HASH) {
                                this.readHostAndPortFromTHttp(transport);
                                if (flag == 0) {
                                    break readTransport;
                                }
                            }

                            // Logged when the class matched neither the address hash nor the URL
                            // hash, and also after a match when flag is nonzero.
                            if (logger.isDebugEnabled()) {
                                logger.debug(strings[8] + transport.getClass());
                            }
                        }

                        // Ends the loop after one transport has been read or logged; with a
                        // nonzero flag the break exits at once.
                        done = true;
                        if (flag != 0) {
                            break;
                        }
                    }
                }

                this.initialized = true;
            } catch (ReflectionException e) {
                if (!e.isSuppressed()) {
                    logger.error(strings[6], e);
                }
            }

        }
    }

    /**
     * URL.getPort returns -1 when the URL has no explicit port, so such a transport sets port to
     * "-1".
     */
    private void readHostAndPortFromTHttp(Object connection) throws ReflectionException {
        URL url = (URL) ReflectionUtil.getFieldValueAccessible(connection, strings[4], true);
        this.host = url.getHost();
        this.port = String.valueOf(url.getPort());
    }

    /**
     * If the address field is null, host keeps its earlier value. getHostName may perform a
     * reverse lookup.
     */
    private void readHostAndPortFromTSocket(Object connection) throws ReflectionException {
        Object socket = ReflectionUtil.getFieldValue(connection, strings[1]);
        InetAddress address = (InetAddress) ReflectionUtil.getFieldValue(socket, strings[0]);
        if (address != null) {
            this.host = address.getHostName();
        }

        this.port = ReflectionUtil.getFieldValue(socket, strings[2]).toString();
    }

    /**
     * Joins the parts with no separator, so host "db1", port "9160" and keyspace "ks" give
     * "db19160ks", and an unset keyspace appends "null".
     */
    @Override
    public String getOldFashionedCacheKey(Object target) {
        return this.host + this.port + this.keySpace;
    }

    @Override
    public String getRack() {
        return null;
    }

    @Override
    public String getDataCenter() {
        return null;
    }

    @Override
    public String getKeyspace() {
        return this.keySpace;
    }

    @Override
    public String getHost() {
        return this.host;
    }

    @Override
    public String getPort() {
        return this.port;
    }

    @Override
    public String getClusterName() {
        return null;
    }

    static {
        // Decodes all constants once at class load; the logger is created last, so nothing in this
        // block may log.
        String[] decoded = new String[13];
        CASSANDRA = decode(toChars(""));
        decoded[0] = decode(toChars(""));
        decoded[1] = decode(toChars(""));
        decoded[2] = decode(toChars(""));
        decoded[3] = decode(toChars(""));
        decoded[4] = decode(toChars(""));
        decoded[5] = decode(toChars(""));
        decoded[6] = decode(toChars(""));
        decoded[7] = decode(toChars(""));
        decoded[8] = decode(toChars(""));
        decoded[9] = decode(toChars(""));
        decoded[10] = decode(toChars(""));
        decoded[11] = decode(toChars(""));
        decoded[12] = decode(toChars(""));
        strings = decoded;
        logger = Logger.getLogger(decode(toChars("")));
    }

    /**
     * An input of exactly one character gets an extra XOR with 0x18 before decode applies its own
     * keys.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x18;
        }
        return chars;
    }

    // Decodes an obfuscated string constant
    private static String decode(char[] chars) {
        // XORs each character with one of five keys chosen by its position modulo 5. Interning
        // makes equal constants share one String instance.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 32;
                    break;
                case 1:
                    key = 45;
                    break;
                case 2:
                    key = 57;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 24;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
