/*
 * Holds the backend details of one CQL call: host, port and cluster name, plus the statement and
 * host object that later lookups read. The constructor may read the cluster name from the
 * endpoint, and readSocketAddress later replaces the starting host and port. Rack and data center
 * are read by reflection from the object given to setHostObject, and keyspace from the statement.
 * Every reflective read turns a failure into null and logs a warning only when the failure is not
 * suppressed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class CQLRemotingCurrentExitCall extends ACassandraCurrentExitCall {

    private static final String[] STRINGS = new String[]{
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare(""))
    };

    /**
     * Host and port start with fixed values, and getHost and getPort return them until
     * readSocketAddress replaces them.
     */
    private String host = STRINGS[6];
    private String port = CqlCorrelationHelper.DEFAULT_PORT;
    /**
     * Stays null when the endpoint is null or the interceptor's class is exactly
     * CQLRemotingResponseInterceptor.
     */
    private String clusterName = null;
    private Object statement;
    private Object hostObject;

    private static final Logger logger = Logger.getLogger(decode(prepare("")));

//
// Constructors
//

    public CQLRemotingCurrentExitCall(ExitCallInterceptor interceptor, Object endpoint, Object statement) {
         super(interceptor);
          // The construction counter is copied here and written back, incremented, only when
          // AgentFlags.counter is non-zero.
          int constructionCounter = AgentFlags.constructionCounter;
          // The class comparison uses equals, so a subclass of CQLRemotingResponseInterceptor
          // still triggers the name read.
          if (endpoint != null && !interceptor.getClass().equals(CQLRemotingResponseInterceptor.class)) {
              clusterName = CqlCorrelationHelper.readName(endpoint, logger);
          }
        this.statement = statement;
        if (AgentFlags.counter != 0) {
            constructionCounter++;
            AgentFlags.constructionCounter = constructionCounter;
        }
    }

    public CQLRemotingCurrentExitCall(ExitCallInterceptor interceptor, Object endpoint) {
        // Leaves statement null, so getKeyspace returns null for exit calls built this way.
        this(interceptor, endpoint, null);
    }

    /**
     * Until this is called with a non-null object, getRack and getDataCenter return null.
     */
    public void setHostObject(Object hostObject) {
        this.hostObject = hostObject;
    }

    public void readSocketAddress(Object socketAddress, boolean b) {
        // The checks are separate ifs rather than else-ifs, so a later match overwrites host; a
        // null address changes nothing.
        if (socketAddress != null) {
            if (socketAddress.getClass().getName().equals(STRINGS[3])) {
                host = STRINGS[4];
            }
            if (socketAddress.getClass().getName().equals(STRINGS[2])) {
                host = STRINGS[5];
            }
            // Requires exactly InetSocketAddress, not a subclass; port changes only when b is
            // true, so with b false the host updates while the previous port stays.
            if (socketAddress.getClass().equals(InetSocketAddress.class)) {
                InetSocketAddress inetSocketAddress = (InetSocketAddress) socketAddress;
                // InetSocketAddress.getHostName and InetAddress.getHostName may do a reverse name
                // lookup.
                host = inetSocketAddress.getHostName();
                if (b) {
                    port = Integer.toString(inetSocketAddress.getPort());
                }
            }
            if (socketAddress instanceof InetAddress) {
                host = ((InetAddress) socketAddress).getHostName();
            }
        }
    }

    public Object getStatement() {
        return statement;
    }


    @Override
    public String toString() {
        return String.format(STRINGS[9], host, port, clusterName);
    }


    @Override
    public String getRack() {
        try {
            if(hostObject == null){
                return null;
            }
            // String.valueOf turns a null field value into the text "null", unlike getKeyspace,
            // which returns null for a null value.
            Object val = ReflectionUtil.getValue(hostObject, STRINGS[1]);
            return String.valueOf(val);
        } catch (ReflectionException2 re) {
            if (!re.isSuppressed()) {
                logger.warn(STRINGS[0], re);
            }
        }
        return null;
    }

    @Override
    public String getDataCenter() {
              try {
                  if(hostObject == null){
                      return null;
                  }
                  // Same reflective pattern as getRack, with its own field name and warning text.
                  Object val = ReflectionUtil.getValue(hostObject, STRINGS[10]);
                  return String.valueOf(val);
              } catch (ReflectionException2 re) {
                  if (!re.isSuppressed()) {
                      logger.warn(STRINGS[11], re);
                  }
              }
           return null;
       }

    @Override
    public String getKeyspace() {
        try {
            if(statement == null){
                return null;
            }
            Object val = ReflectionUtil.getValue(statement, STRINGS[7]);
            if(val == null){
              return null;
            }
            return String.valueOf(val);
        } catch (ReflectionException2 re) {
            if (!re.isSuppressed()) {
                logger.warn(STRINGS[8], re);
            }
        }
        return null;
     }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public String getPort() {
        return port;
    }

    @Override
    public String getClusterName() {
        return clusterName;
    }

    @Override
    public String getOldFashionedCacheKey(Object target) {
        // A null cluster name is concatenated as "null"; for example, host "db1" gives the key
        // "db1null".
        return host + clusterName;
    }

    // First step of restoring an encoded string constant
    private static char[] prepare(String s) {
        // Only a one-character input gets this extra XOR with 0x4d before decode.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x4d;
        }
        return chars;
    }

    // Second step: XORs each character with a repeating five-value key
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 65;
                    break;
                case 2:
                    key = 109;
                    break;
                case 3:
                    key = 125;
                    break;
                default:
                    key = 77;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
