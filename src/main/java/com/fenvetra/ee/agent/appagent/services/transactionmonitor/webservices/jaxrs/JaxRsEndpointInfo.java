/*
 * Describes one intercepted JAX-RS call, built from the target object and the intercepted
 * arguments, for transaction monitoring. setup stores the target and arguments. Each getter then
 * computes its value on first use by reflection and caches it in a field; arguments[0] is the
 * resource instance and arguments[1] supplies host, port, path and context. A reflection failure
 * is logged at debug and the field stays null, so the next call retries. reset clears every cached
 * field so the object can be reused for another call. toString calls the getters and so forces
 * their resolution.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractCallDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;
import java.net.URI;

public class JaxRsEndpointInfo extends AbstractCallDetails {
    protected static final Logger logger;
    /**
     * Zero-length array passed as both the parameter types and the argument values of a
     * no-argument reflective call.
     */
    private static final Class[] EMPTY_CLASSES;
    /**
     * Lazily computed values; null means not yet resolved, or that resolution failed and will be
     * retried.
     */
    protected String host;
    protected String port;
    protected String context;
    protected String path;
    protected String className;
    protected String methodDescriptor;
    protected String transactionName;
    protected String methodName;
    /**
     * Set by setup; every getter relies on them, so setup must run before any getter.
     */
    protected Object target;
    protected Object[] arguments;
    protected Object[] extraArgs;
    /**
     * Lookup table read by index in the getters and log calls. Its textual position means it is
     * initialized before the static block that creates the logger.
     */
    private static final String[] strings = { decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")) };

    @Override
    public void reset() {
        // flowState is read before the fields are cleared; the incremented value is written back
        // only when flowCounter is non-zero.
        int state = AgentFlags.flowState;
        this.host = null;
        this.port = null;
        this.context = null;
        this.path = null;
        this.className = null;
        this.methodDescriptor = null;
        this.transactionName = null;
        this.methodName = null;
        this.target = null;
        this.arguments = null;
        this.extraArgs = null;
        if (AgentFlags.flowCounter != 0) {
            state++;
            AgentFlags.flowState = state;
        }
    }

    /**
     * Keeps only the target and the argument array, and returns this object as the call details.
     */
    public TransactionContext4 setup(final TransactionContext2 context,
                                     final Object target, final String className, final String methodDescriptor, final Object[] arguments) {
        this.arguments = arguments;
        this.target = target;
        return this;
    }

    /**
     * Host and port are both filled by a single parseUri call; if no URI is found both stay null
     * and each later call parses again.
     */
    public String getHost() {
        if (this.host == null) {
            this.parseUri();
        }
        return this.host;
    }

    public String getPort() {
        if (this.port == null) {
            this.parseUri();
        }
        return this.port;
    }

    /**
     * Reads a property of arguments[1] and caches its toString(); a null value leaves context
     * unset.
     */
    public String getContext() {
        if (this.context == null) {
            Object obj = null;
            try {
                obj = ReflectionUtil.readProperty(this.arguments[1], strings[4]);
            } catch (ReflectionException2 re) {
                if (JaxRsEndpointInfo.logger.isDebugEnabled()) {
                    JaxRsEndpointInfo.logger.debug(strings[5], (Throwable) re);
                }
            }
            if (obj != null) {
                this.context = obj.toString();
            }
        }
        return this.context;
    }

    /**
     * Only an Object[] result is cached; null or any other type leaves extraArgs null, so the next
     * call invokes again.
     */
    public Object[] getExtraArgs() {
        if (this.extraArgs == null) {
            try {
                final Object args = this.invokeSuperclassMethod();
                if (args instanceof Object[]) {
                    this.extraArgs = (Object[])args;
                }
            } catch (ReflectionException2 re) {
                if (JaxRsEndpointInfo.logger.isDebugEnabled()) {
                    JaxRsEndpointInfo.logger.debug(strings[6], (Throwable) re);
                }
            }
        }
        return this.extraArgs;
    }

    /**
     * Calls a no-argument method declared on the target's superclass. The empty Class[] also
     * serves as the empty argument array, since a Class[] is an Object[].
     */
    protected Object invokeSuperclassMethod() throws ReflectionException2 {
        if (this.target != null) {
            return ReflectionUtil.invokeMethod(this.target.getClass().getSuperclass(), this.target, strings[14], JaxRsEndpointInfo.EMPTY_CLASSES, JaxRsEndpointInfo.EMPTY_CLASSES);
        }
        return null;
    }

    /**
     * Normalizes the field value to begin with '/': "users" becomes "/users". While flowState is
     * 0, the labeled break keeps "/users" unchanged.
     */
    public String getPath() {
        pathResolved: {
            if (this.path == null) {
                try {
                    final String val = (String) ReflectionUtil.getFieldValue(this.arguments[1], strings[8]);
                    if (val.charAt(0) == '/') {
                        this.path = val;
                        if (AgentFlags.flowState == 0) {
                            break pathResolved;
                        }
                    }
                    this.path = '/' + val;
                } catch (ReflectionException2 re) {
                    if (JaxRsEndpointInfo.logger.isDebugEnabled()) {
                        JaxRsEndpointInfo.logger.debug(strings[7] + this.arguments[1]);
                    }
                }
            }
        }
        return this.path;
    }

    /**
     * Uses the runtime class of arguments[0], the resource instance, not the target.
     */
    public String getClassName() {
        if (this.className == null) {
            this.className = this.getInstance().getClass().getName();
        }
        return this.className;
    }

    /**
     * The descriptor is the string form of a call on the resolved method object, followed by a
     * fixed suffix; a null method leaves it unresolved.
     */
    public String getMethodDescriptor() {
        if (this.methodDescriptor == null) {
            try {
                final Object method = this.resolveMethod();
                if (method != null) {
                    this.methodDescriptor = ReflectionUtil.callMethod(method, strings[13]).toString() + strings[12];
                }
            } catch (ReflectionException2 re) {
                JaxRsEndpointInfo.logger.debug(strings[11]);
            }
        }
        return this.methodDescriptor;
    }

    /**
     * The cast requires resolveMethod to return a java.lang.reflect.Method; the name is an
     * attribute read from it with the same two keys that getTransactionName uses.
     */
    public String getMethodName() {
        if (this.methodName == null) {
            try {
                final Object method = this.resolveMethod();
                if (method != null) {
                    this.methodName = (String)ReflectionUtil.readMethodAttribute((Method) method, strings[1], strings[0]);
                }
            } catch (ReflectionException2 re) {
                if (JaxRsEndpointInfo.logger.isDebugEnabled()) {
                    JaxRsEndpointInfo.logger.debug(strings[2] + this.getClassName(), (Throwable) re);
                }
            }
        }
        return this.methodName;
    }

    /**
     * Reads the same attribute as getMethodName, but from the resource instance rather than from
     * its method.
     */
    public String getTransactionName() {
        if (this.transactionName == null) {
            try {
                this.transactionName = (String)ReflectionUtil.readAttribute(this.getInstance(), strings[1], strings[0]);
            } catch (ReflectionException2 re) {
                if (JaxRsEndpointInfo.logger.isDebugEnabled()) {
                    JaxRsEndpointInfo.logger.debug(strings[3] + this.getClassName(), (Throwable) re);
                }
            }
        }
        return this.transactionName;
    }

    /**
     * Overridable hook for finding the invoked method; returns null on failure so callers skip it.
     */
    protected Object resolveMethod() {
        try {
            return ReflectionUtil.getFieldValue(this.target, strings[10]);
        } catch (ReflectionException2 re) {
            if (JaxRsEndpointInfo.logger.isDebugEnabled()) {
                JaxRsEndpointInfo.logger.debug(strings[9], (Throwable) re);
            }
            return null;
        }
    }

    protected Object getInstance() {
        return this.arguments[0];
    }

    /**
     * The property must be a java.net.URI. A URI with no explicit port gives -1, so port becomes
     * "-1". A URI without a host leaves host null, which makes getHost parse again.
     */
    protected void parseUri() {
        try {
            final Object val = ReflectionUtil.readProperty(this.arguments[1], strings[15]);
            if (val != null && val instanceof URI) {
                final URI uri = (URI)val;
                this.host = uri.getHost();
                this.port = Integer.toString(uri.getPort());
            }
        } catch (ReflectionException2 re) {
            if (JaxRsEndpointInfo.logger.isDebugEnabled()) {
                JaxRsEndpointInfo.logger.debug(strings[16], (Throwable) re);
            }
        }
    }

    @Override
    public String toString() {
        // Calls every getter, so printing resolves all lazy fields. With host "h" and port 8080
        // the location reads "h:8080". The transaction and method names are added only when
        // non-empty.
        final int state = AgentFlags.flowState;
        final StringBuilder builder = new StringBuilder();
        builder.append(JaxRsEndpointInfo.strings[17]);
        builder.append(JaxRsEndpointInfo.strings[23]).append(this.getHost()).append(':').append(this.getPort()).append('\'');
        builder.append(JaxRsEndpointInfo.strings[18]).append(this.getPath()).append('\'');
        builder.append(JaxRsEndpointInfo.strings[19]).append(this.getContext()).append('\'');
        builder.append(JaxRsEndpointInfo.strings[20]).append(this.getClassName()).append('.').append(this.getMethodDescriptor()).append('\'');
        if (!StringUtils.isEmpty(this.getTransactionName())) {
            builder.append(JaxRsEndpointInfo.strings[22]).append(this.getTransactionName()).append('\'');
        }
        if (!StringUtils.isEmpty(this.getMethodName())) {
            builder.append(JaxRsEndpointInfo.strings[21]).append(this.getMethodName()).append('\'');
        }
        builder.append(']');
        final String result = builder.toString();
        if (state != 0) {
            int counter = AgentFlags.flowCounter;
            counter++;
            AgentFlags.flowCounter = counter;
        }
        return result;
    }

    /**
     * Changes only a one-char input, XORing that char with 'n'; longer inputs come back unchanged.
     * It edits the fresh array returned by toCharArray.
     */
    private static char[] decodeChars(final String sequence) {
        final char[] charArray = sequence.toCharArray();
        if (charArray.length == 1) {
            final char[] array = charArray;
            final int n = 0;
            array[n] ^= 'n';
        }
        return charArray;
    }

    /**
     * XORs each char in place with one of five fixed chars chosen by index mod 5; the loop bound
     * is re-read from the same array, so it does not change.
     */
    private static String decodeString(final char[] charArray) {
        int length = charArray.length;
        char[] charArray2 = charArray;
        int i = 0;
        while (length > i) {
            final char[] array = charArray2;
            final int n = i;
            final char c = array[n];
            char c2 = '\0';
            switch (i % 5) {
                case 0: {
                    c2 = '0';
                    break;
                }
                case 1: {
                    c2 = 'r';
                    break;
                }
                case 2: {
                    c2 = '^';
                    break;
                }
                case 3: {
                    c2 = '\u0010';
                    break;
                }
                default: {
                    c2 = 'n';
                    break;
                }
            }
            array[n] = (char) (c ^ c2);
            length = (charArray2.length);
            ++i;
        }
        return new String(charArray2).intern();
    }

    static {
        logger = Logger.getLogger(decodeString(decodeChars("")));
        EMPTY_CLASSES = new Class[0];
    }
}
