package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.HostUtils;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class HttpIdentity 
{
    public static final String unknownHost = decodeString(decodeChars(""));
    public static final String defaultPrefix = decodeString(decodeChars(""));
    public static final String schemeHttps = decodeString(decodeChars(""));
    public static final String schemeHttp = decodeString(decodeChars(""));
    
    private static Logger logger = Logger.getLogger(decodeString(decodeChars("")));
  
    /**
     * The HTTP request target
     */
    private Object target;
    
    /**
     * The query string which, when added to target, comprises the entire URL
     */
    private String query;
    
    /**
     *  The hostname (name or IP address) of the callee
     */
    private String host;
    
    /**
     *  The port of the callee
     */
    private String port;
    
    /**
     * A String which is unique to an Identity and is cached to avoid the overhead of building it more than once.
     * Consists of the scheme, a separator, the host, ':' and the port.
     */
    private String baseKey;
    
    
    
    /**
     * The unique identity of this IOHTTP call. 
     */
    private String identity;

    public HttpIdentity(String scheme, String host, int port, Object target, String query)
    {
        initialize(scheme, host, port, target, query);
    }
    
    /**
     * Initializes the identity.
     * @param host Hostname of the target
     * @param port Port of the target
     * @param target The HTTP request target
     */
    private void initialize(String scheme, String host, int port, Object target, String query)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug(encodedStrings[5] + scheme + encodedStrings[3] + host + encodedStrings[0] + port
                    + encodedStrings[1] + target + encodedStrings[4] + query);
        }
        
        if (StringUtils.isEmpty(scheme))
        {
            scheme = defaultPrefix;
        }
        
        if (StringUtils.isEmpty(query))
        {
            query = "";
        }
        
        // with the alternate flow flag set, an empty host still goes through the local host check
        if (StringUtils.isEmpty(host) && !AgentFlags.alternateFlow)
        {
            this.host = unknownHost;
        }
        else if (HostUtils.isLocalHost(host))
        {
            String uniqueHostInformation = getLocalHostInfo();
            if (StringUtils.isEmpty(uniqueHostInformation))
            {
                this.host = unknownHost;
            }
            else
            {
                this.host = uniqueHostInformation;
            }
            
            if (AgentFlags.alternateFlow)
            {
                this.host = host;
            }
            
        }
        else
        {
            this.host = host;
        }
        
        this.port = Integer.toString(port);

        StringBuilder baseKeyBuilder = new StringBuilder(scheme.length() + 3 + this.host.length() + 1 + this.port.length());
        baseKeyBuilder.append(scheme).append(encodedStrings[2]).append(this.host).append(':').append(this.port);

        this.baseKey = baseKeyBuilder.toString();

        this.target = target;
        this.query = query;
    }

    public String getHost()
    {
        return host;
    }

    public String getPort()
    {
        return port;
    }
    
    public String getQuery()
    {
        return query;
    }
    
    public String getTargetString()
    {
        if (target == null)
        {
            return null;
        }
        
        return target.toString();
    }
    
    public String getIdentity()
    {
        if (identity == null)
        {
            resolveIdentity();
        }
        return identity;
    }

    /**
     * Returns the unique host information of the transaction monitor; subclasses may override this.
     * @return the unique host information
     */
    protected String getLocalHostInfo()
    {
        return TransactionMonitorAgentService.getTransactionMonitor().getConfigurationChannel().getUniqueHostInformation();

    }

    @SuppressWarnings("boxing")
    void resolveIdentity()
    {
        // `target` should always be non-null. Just in case ..
        String targetString = (target != null ? target.toString() : "");
        // with the alternate flow flag set, the last form is always used
        if ( (targetString.startsWith(HttpIdentity.schemeHttp) || targetString.startsWith(HttpIdentity.schemeHttps))
                && !AgentFlags.alternateFlow )
        {
            if ( StringUtils.isEmpty(query) )
            {
                identity = targetString;
            }
            else
            {
                // Allocate the StringBuilder with a sensible capacity.
                StringBuilder identityBuilder = new StringBuilder(targetString.length() + 1 + query.length());
                identityBuilder.append(targetString).append("").append(query);
                identity = identityBuilder.toString();
            }
        }
        else if ( (StringUtils.isEmpty(query) || !SnapshotManager2.isAsyncEnabled()) && !AgentFlags.alternateFlow )
        {
            // Allocate the StringBuilder with a sensible capacity.
            StringBuilder identityBuilder = new StringBuilder(baseKey.length() + targetString.length());
            identityBuilder.append(baseKey).append(targetString);
            identity = identityBuilder.toString();
        }
        else
        {
            // Allocate the StringBuilder with a sensible capacity.
            // +1 is for the "?" which is added between the target and query
            StringBuilder identityBuilder = new StringBuilder(baseKey.length() + 1 + query.length());
            identityBuilder.append(baseKey).append(targetString).append('?').append(query);
            identity = identityBuilder.toString();
        }
                
        if (logger.isDebugEnabled())
        {
                
            logger.debug(encodedStrings[6] + identity + "");
        }
    }

    @Override
    public String toString()
    {
        return    encodedStrings[10] + host + '\''
                + encodedStrings[9] + port + '\''
                + encodedStrings[7] + target + '\''
                + encodedStrings[8] + query + '\''
                + '}';
    }

    public String getBaseKey()
    {
        return baseKey;
    }

    private static char[] decodeChars(String encodedStr) {
        char[] temp = encodedStr.toCharArray();
        if(temp.length == 1) {
            temp[0] = (char)(temp[0] ^ 78);
        }
        return temp;
    }

    private static String decodeString(char []str) {
        for(int i=0, j=str.length; i<j; i++)    {
            str[i] = (char)(str[i] ^ (((i % 5)) == 0 ? 74 : ((i % 5)) == 1 ? 56 : ((i % 5)) == 2 ? 85 : ((i % 5)) == 3 ? 30 : 78));
        }
        return new String(str).intern();
    }

    private static final String encodedStrings[] =
        {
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
            decodeString(decodeChars(""))
        };
}
