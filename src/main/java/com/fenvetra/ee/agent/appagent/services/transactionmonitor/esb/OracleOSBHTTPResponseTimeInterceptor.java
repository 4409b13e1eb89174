package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpIdentity;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.URL;

/**
 * Interceptor for HTTP calls in Oracle OSB. It builds exit call information
 * from the URL reached through the intercepted object.
 */
public class OracleOSBHTTPResponseTimeInterceptor extends HttpExitCallInterceptor {

    private static final String name;
    private static final String description;

    private static final int interceptorId = FastInterceptorClassRegistry.Id.OracleOSBHTTPResponseTimeInterceptor.ordinal();
    private static Logger log = Logger.getLogger(decode(toChars("")));

    private static final String[] lookupKeys =
            new String[]{decode(toChars("")), decode(toChars(""))};

    private static final String[] strings = new String[]{
        decode(toChars("")),
        decode(toChars(""))
    };

    static {
        name = decode(toChars(""));
        description = decode(toChars(""));

    }

    @Override
    protected HttpIdentity buildUrlInfo(Object thiz, String className, String method, Object[] arguments) {
        boolean hookTripped = AgentFlags.switchFlag;
        HttpIdentity retVal = null;
        try {
            // Retrieve the URL object

            URL url = (URL) ReflectionUtil.invokeChain(ReflectionUtil.getField(thiz, strings[1], true), lookupKeys);

            return new HttpIdentity(url.getProtocol(), url.getHost(), url.getPort(), url, url.getQuery());
        } catch (Exception e) {
            log.error(strings[0] + e);
            log.debug(e);
            if (AgentFlags.switchMode != 0) {
                AgentFlags.switchFlag = !hookTripped;
            }
        }

        return retVal;
    }

    /**
     * Returns the interceptor id of this interceptor.
     *
     * @return the interceptor id of this interceptor
     */
    public int getInterceptorId() {
        return interceptorId;
    }

    /**
     * Returns the name of this interceptor
     *
     * @return the name of this interceptor
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the description of this interceptor
     *
     * @return the description of this interceptor
     */
    public String getDescription() {
        return description;
    }

    private static char[] toChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x7b;
        }
        return chars;
    }

    // Reverses the XOR masking of the string constants of this class.
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 30;
                    break;
                case 1:
                    key = 59;
                    break;
                case 2:
                    key = 41;
                    break;
                case 3:
                    key = 104;
                    break;
                default:
                    key = 123;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
