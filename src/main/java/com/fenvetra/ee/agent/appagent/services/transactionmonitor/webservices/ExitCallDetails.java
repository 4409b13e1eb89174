/*
 * Holds the names that describe one web-service exit call, read lazily from a ReflectiveNameSource
 * and cached per instance. A source is attached with setSource or the deprecated constructor, each
 * getter asks the source on first use, and reset clears the source and every cached value so the
 * object can be reused. Identifier, type, category and location are cached only once they are
 * non-null, so a null answer is asked for again on the next call; the path is looked up at most
 * once until reset.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractCallDetails;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ExitCallDetails extends AbstractCallDetails {
    private static final Logger logger;


    /**
     * Must be set before any getter runs; each getter dereferences it, so a null source raises
     * NullPointerException.
     */
    private ReflectiveNameSource dataSource;

    private String code;
    private String location;

    private String path;
    private boolean pathResolved;

    public ExitCallDetails() {
    }

    @Deprecated
    public ExitCallDetails(ReflectiveNameSource source) {
        this.dataSource = source;
        if (logger.isDebugEnabled() && (source != null)) {
            logger.debug(messages[4] + source.getClass().getName());
        }
    }

    /**
     * Returns this so the call can be chained after construction; the class name is logged only
     * when debug is on and the source is non-null.
     */
    public ExitCallDetails setSource(ReflectiveNameSource source) {
        this.dataSource = source;
        if (logger.isDebugEnabled() && (source != null)) {
            logger.debug(messages[4] + source.getClass().getName());
        }
        return this;
    }


    @Override
    public void reset() {
        dataSource = null;
        identifier = null;
        type = null;
        category = null;
        code = null;
        location = null;
        path = null;
        pathResolved = false;
    }


    private String identifier;

    public String getIdentifier() {
        if (identifier == null) {
            identifier = dataSource.getServiceName();
        }
        return identifier;
    }

    private String type;

    public String getType() {
        if (type == null) {
            type = dataSource.getOperationName();
        }
        return type;
    }

    private String category;

    public String getCategory() {
        if (category == null) {
            category = dataSource.getEndpointName();
        }
        return category;
    }

    /**
     * Unlike the other getters, this one swallows any exception from getNamespace and logs it at
     * debug, leaving code null so the next call tries again.
     */
    public String getCode() {
        if (code == null) {
            try {
                code = dataSource.getNamespace();
            } catch (Exception e) {
                if (logger.isDebugEnabled()) {
                    logger.debug(messages[5], e);
                }
            }
        }
        return code;
    }

    public String getLocation() {
        if (location == null) {
            location = dataSource.getPortName();
        }
        return location;
    }

    public String getPath() {
        // pathResolved is set before the lookup, so a null or failed path is remembered and not
        // looked up again until reset.
        if (pathResolved == false) {
            pathResolved = true; // lookup fails? - don't lookup again
            path = resolvePath(false);
        }
        return path;
    }

    /**
     * An UnsupportedOperationException from the source means there is no address and yields null;
     * other exceptions propagate. The log argument gates only the failure message, and both
     * callers here pass false.
     */
    private String resolvePath(boolean log) {
        String p;
        try {
            p = dataSource.getAddress();
        } catch (UnsupportedOperationException noPath) {
            if (logger.isDebugEnabled() && log) {
                logger.debug(messages[7] + dataSource.toString(), noPath);
            }
            p = null;
        }
        if (logger.isDebugEnabled()) {
            logger.debug(messages[6] + p);
        }
        return p;
    }

    /**
     * Uses resolvePath rather than getPath, so each call asks the source for the address again and
     * leaves the cached path alone. getIdentifier and getCategory may fill their caches as a side
     * effect.
     */
    @Override
    public String toString() {
        int counter = AgentFlags.counter;

        StringBuilder sb = new StringBuilder();

        sb.append(messages[1]);

        sb.append(messages[3]).append(getIdentifier()).append('\'');
        sb.append(messages[2]).append(getCategory()).append('\'');
        sb.append(messages[0]).append(resolvePath(false)).append('\'');

        sb.append(']');

        String res = sb.toString();
        if (AgentFlags.mode != 0) {
            counter++;
            AgentFlags.counter = counter;
        }
        return res;
    }


    private static final String[] messages = new String[]{
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask(""))};



    /**
     * A one-character input is XORed with 16; input of any other length is returned unchanged.
     */
    private static char[] unmask(String string) {
        char[] c;
        char[] arrc = c = string.toCharArray();
        if (arrc.length == 1) {
            int n = 0;
            arrc[n] = (char) (arrc[n] ^ 16);
        }
        return arrc;
    }

    // Reverses the XOR masking of an embedded string.
    private static String decode(char[] c) {
        int n = c.length;
        char[] c2 = c;
        for (int i = 0; n > i; ++i) {
            int n2 = i;
            char[] c3 = c2;
            int n3 = n2;
            char c4 = c3[n3];
            int key;
            // The key cycles every five characters: index 3 uses 118, and index 8 does too, since
            // 8 % 5 is 3.
            switch (i % 5) {
                case 0: {
                    key = 15;
                    break;
                }
                case 1: {
                    key = 74;
                    break;
                }
                case 2: {
                    key = 39;
                    break;
                }
                case 3: {
                    key = 118;
                    break;
                }
                default: {
                    key = 16;
                }
            }
            c3[n3] = (char) (c4 ^ key);
        }
        return new String(c2).intern();
    }

    static {
        logger = Logger.getLogger(ExitCallDetails.decode(ExitCallDetails.unmask("")));
    }

}
