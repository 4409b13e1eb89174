/*
 * Sets up the request socket that start-node requests arrive on and turns each request into the
 * properties a launched agent needs. initSocketDir records the data directory and creates a
 * randomly named socket directory under it. startProxy binds a ZeroMQ REP socket on either a TCP
 * port or an IPC path built from that data directory, then starts ProxyRequestWorker threads that
 * all share that one socket. Workers call buildProperties for each request, and configureSockets
 * gives a MultiAgentLauncher either the request and reporting ports or a fresh numbered socket
 * subdirectory. All state is static and shared, and the lookup strings, prefixes and logger are
 * built once in the static initializer.
 */
package com.appdynamics.ee.agent.proxy.bootstrap;

import appdynamics.pb.PHPAgentProtobufs;

import com.appdynamics.ee.agent.proxy.ConfigUtils;
import com.appdynamics.ee.agent.proxy.bootstrap.multiagent.MultiAgentLauncher;
import com.fenvetra.ee.agent.appagent.kernel.spi.AppAgentException;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.Log4jAdapter;
import org.apache.commons.io.FileUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

public class ProxyBootstrap
{
	/**
	 * ipcPrefix and ipcSuffix wrap the data directory to form the IPC endpoint in startProxy,
	 * while tcpPrefix is joined to a port number by tcpEndpoint.
	 */
	private static final String ipcPrefix, ipcSuffix;
    private static final String tcpPrefix;
	/**
	 * One context for the whole process, created in the static initializer; once shutdown
	 * terminates it, no further socket can be made from it.
	 */
	private static final ZMQ.Context context;
    /**
     * Fallback worker-thread count passed to getPropertyInt when props lacks the key.
     */
    private static final int ioThreads = 1;

    /**
     * Package-visible so ProxyRequestWorker logs through the same logger.
     */
    static final Logger logger;
	/**
	 * Zero-length array handed out by getEmptyBytes for the empty first frame of each reply.
	 */
	private static final byte[] emptyBytes;

	/**
	 * Set only by initSocketDir, so the IPC branch of startProxy depends on that call having run
	 * first.
	 */
	private static String dataDir;
    private static String socketDir;
	/**
	 * The single REP socket bound in startProxy and shared by every worker; it stays null until
	 * then, which shutdown checks.
	 */
	private static ZMQ.Socket socket;
    /**
     * Zero means unset; any other value has passed the 1024 to 65535 check in setRequestPort.
     */
    private static int requestPort;
	/**
	 * Starts at zero, so the first path made by nextSocketPath ends in 1.
	 */
	private static AtomicInteger socketCounter;
	/**
	 * Message, property-key and name strings looked up by position, filled once in the static
	 * initializer and read by both methods and workers.
	 */
	private static final String[] strings;

    public static void setRequestPort(int port)
        throws IllegalArgumentException
    {
        // For example, 80 throws and 8080 is stored; zero can never be stored, which keeps the
        // unset test in isRequestPortSet reliable.
        if ( port < 1024 || port > 65535 )
            throw new IllegalArgumentException(strings[27]);
        requestPort = port;
    }

    public static String tcpEndpoint(int port)
    {
        // Plain concatenation with no range check, so callers are expected to pass a port already
        // accepted by setRequestPort.
        return tcpPrefix + port;
    }

    public static boolean isRequestPortSet()
    {
        return ( requestPort != 0 );
    }

    public static void initSocketDir(String dataDirArg)
        throws IOException
    {
        boolean flag = AgentFlags.enabled;
        dataDir = dataDirArg;
        // A fresh random number in the directory name makes it unlikely that two runs pick the
        // same socket directory.
        long l = new Random().nextLong();
        socketDir = dataDirArg + File.separatorChar + strings[42] + Math.abs(l);
        // Created here so the numbered subdirectories from nextSocketPath have an existing parent;
        // an IOException from it propagates to the caller.
        ConfigUtils.createWritableDir(socketDir);
        logger.info(strings[43] + socketDir);
        if ( AgentFlags.counter != 0 )
        {
            flag = !flag;
            AgentFlags.enabled = flag;
        }
    }

	public static void startProxy(Properties props)
			throws AppAgentException
	{
		boolean b = !AgentFlags.enabled;
        logger.info(strings[3]);

		// The same count configures AgentConfiguration and bounds the thread loop below.
		int nrThreads = ConfigUtils.getPropertyInt(props, strings[1], ioThreads);
		AgentConfiguration.configure(nrThreads, new Log4jAdapter(logger));

		String endpoint;
        // TCP is chosen only when a request port was set and AgentFlags.enabled was false on
        // entry; otherwise the IPC endpoint built from dataDir is used.
        if ( isRequestPortSet() && b )
        {
            endpoint = tcpEndpoint(requestPort);
        }
        else
        {
            endpoint = ipcPrefix + dataDir + ipcSuffix;
            try
            {
                // Clears whatever is at dataDir before binding the IPC endpoint; a
                // RuntimeException here, such as from a null dataDir when initSocketDir never ran,
                // aborts startup as AppAgentException.
                FileUtils.deleteQuietly(new File(dataDir));
            }
            catch (RuntimeException ex)
            {
                String msg = strings[5];
                logger.error(msg);
                throw new AppAgentException(msg, ex);
            }
        }

		// REP pairs each receive with one send, so the workers sharing this socket must reply
		// before they receive again.
		socket = context.socket(ZMQ.REP);
		socket.setIdentity(strings[4].getBytes());

		try {
			// Bind failures are rethrown as AppAgentException carrying the endpoint and the ZeroMQ
			// error text.
			socket.bind(endpoint);
		} catch (ZMQException e) {
			throw new AppAgentException(strings[0] + endpoint + strings[2] + e.toString());
		}

		logger.info(strings[6] + endpoint);

		// parse an empty request once before the worker threads start
		try
		{
			// Any exception from this parse is discarded, so it can never stop startup.
			PHPAgentProtobufs.StartNodeRequest.parseFrom(PHPAgentProtobufs.StartNodeRequest.newBuilder().build().toByteArray());
		}
		catch (Exception ex)
		{
		}

		// Every thread gets the same socket; when AgentFlags.enabled was true on entry the loop
		// stops after one thread, otherwise nrThreads threads start, and a zero or negative count
		// starts none.
		for (int i = 0; i < nrThreads; i++)
		{
			new Thread(new ProxyRequestWorker(socket)).start();
			if ( !b ) break;
		}
	}

	public static void shutdown()
	{
        // The socket is closed first because terminating a ZeroMQ context waits for its open
        // sockets to close.
        if ( socket != null ) socket.close();
		if ( context != null ) context.term();
	}

	/**
	 * Required request fields are always copied and optional ones only when present, all as
	 * strings under keys taken from strings.
	 */
	public static Properties buildProperties(PHPAgentProtobufs.StartNodeRequest req)
			throws AppAgentException
	{
		boolean b = !AgentFlags.enabled;
		Properties properties = new Properties();
		properties.put(strings[17], req.getControllerHost());
		properties.put(strings[14], Integer.toString(req.getControllerPort()));
		properties.put(strings[22], req.getAppName());
		properties.put(strings[19], req.getTierName());
		properties.put(strings[18], req.getNodeName());
		properties.put(strings[9], Boolean.toString(req.getSslEnabled()));

		if ( req.hasLogsDir() )
		{
			properties.put(strings[13], req.getLogsDir());
		}
		// The access key is copied only together with an account name; a key sent without a name
		// is dropped.
		if (req.hasAccountName() )
		{
			properties.put(strings[11], req.getAccountName());
			if ( req.hasAccountAccessKey() )
				properties.put(strings[21], req.getAccountAccessKey());
		}

		// Proxy port, user and password file are read only when a proxy host is present, so a
		// proxy port without a host is ignored.
		if ( req.hasHttpProxyHost() )
		{
			properties.put(strings[12], req.getHttpProxyHost());
			properties.put(strings[20], Integer.toString(req.getHttpProxyPort()));
			if ( req.hasHttpProxyUser() )
				properties.put(strings[10], req.getHttpProxyUser());
			if ( req.hasHttpProxyPasswordFile() )
				properties.put(strings[15], req.getHttpProxyPasswordFile());
		}

		// With a request port configured, both ports must be in the request or the whole request
		// fails; these two keys are the ones configureSockets reads back and range-checks.
		if ( isRequestPortSet() )
		{
			if ( !( req.hasRequestPort() && req.hasReportingPort() ) )
				throw new AppAgentException(strings[16]);
			properties.put(strings[8], Integer.toString(req.getRequestPort()));
			properties.put(strings[7], Integer.toString(req.getReportingPort()));
		}
		if ( !b ) AgentFlags.counter++;

		return properties;
	}

    /**
     * Writes the same request fields as buildProperties into JVM-wide system properties under a
     * separate set of keys, with the same presence rules for optional fields.
     */
    private static void setSystemProperties(PHPAgentProtobufs.StartNodeRequest req)
    {
        if (logger.isDebugEnabled())
        {

            logger.debug(strings[33]);
        }

        System.setProperty(strings[28], req.getControllerHost());
        System.setProperty(strings[37], Integer.toString(req.getControllerPort()));
        System.setProperty(strings[35], req.getAppName());
        System.setProperty(strings[40], req.getTierName());
        System.setProperty(strings[34], req.getNodeName());
        System.setProperty(strings[31], Boolean.toString(req.getSslEnabled()));

        if ( req.hasLogsDir() )
        {
            System.setProperty(strings[36], req.getLogsDir());
        }
        if (req.hasAccountName() )
        {
            System.setProperty(strings[41], req.getAccountName());
            if ( req.hasAccountAccessKey() )
                System.setProperty(strings[39], req.getAccountAccessKey());
        }

        if ( req.hasHttpProxyHost() )
        {
            System.setProperty(strings[32], req.getHttpProxyHost());
            System.setProperty(strings[30], Integer.toString(req.getHttpProxyPort()));
            if ( req.hasHttpProxyUser() )
                System.setProperty(strings[29], req.getHttpProxyUser());
            if ( req.hasHttpProxyPasswordFile() )
                System.setProperty(strings[38], req.getHttpProxyPasswordFile());
        }
    }

	/**
	 * The value must be present, numeric and within 1024 to 65535; for example "abc" fails parsing
	 * and "70000" fails the range check, each raised as AppAgentException naming the key.
	 */
	private static int getIntProperty(Properties properties, String name)
			throws AppAgentException
	{
		String value = properties.getProperty(name);
		if ( value == null )
			throw new AppAgentException(strings[24] + name);
		int port;
		try
		{
			port = Integer.parseInt(value);
		}
		catch ( NumberFormatException ex )
		{
			throw new AppAgentException(strings[23] + name + strings[26] + value);
		}
		if ( port < 1024 || port > 65535 )
			throw new AppAgentException(strings[23] + name + strings[25]);
		return port;
	}

	/**
	 * With a request port set, the launcher gets the request and reporting ports read back from
	 * properties and the method returns there when AgentFlags.enabled is false; otherwise the
	 * launcher also gets a newly created socket subdirectory.
	 */
	public static void configureSockets(MultiAgentLauncher launcher, Properties properties)
			throws AppAgentException, IOException
	{
        if ( isRequestPortSet() )
        {
            launcher.setIds(getIntProperty(properties, strings[8]), getIntProperty(properties, strings[7]));
            if ( !AgentFlags.enabled ) return;
        }
        launcher.setAgentArgs(nextSocketPath());
	}

	private static String nextSocketPath() throws IOException
	{
		// incrementAndGet gives each call its own number even across threads, e.g. socketDir/1 on
		// the first call and socketDir/2 on the second.
		String path = socketDir + File.separatorChar + "" + socketCounter.incrementAndGet();
		ConfigUtils.createWritableDir(path);
		return path;
	}

	static
	{
		// Each pass runs s through encodeChars and decodeStrings, and j picks where the result
		// goes: 43, 44 and 45 fill ipcPrefix, tcpPrefix and ipcSuffix, then -1 stores index 0 and
		// cases 0 through 42 store indexes 1 through 43.
		String[] values = new String[44];
		String[] target = values;
		int i = 0;
		String s = "";
		int j = 43;
		String ipcPrefixValue = null;
		String tcpPrefixValue = null;
		String ipcSuffixValue = null;
		while (true)
		{
			String s2 = decodeStrings(encodeChars(s));
			switch(j)
			{
				case 0:
					target[i] = s2;
					target = values;
					i = 2;
					s = "";
					j = 1;
					continue;
				case 1:
					target[i] = s2;
					target = values;
					i = 3;
					s = "";
					j = 2;
					continue;
				case 2:
					target[i] = s2;
					target = values;
					i = 4;
					s = "";
					j = 3;
					continue;
				case 3:
					target[i] = s2;
					target = values;
					i = 5;
					s = "";
					j = 4;
					continue;
				case 4:
					target[i] = s2;
					target = values;
					i = 6;
					s = "";
					j = 5;
					continue;
				case 5:
					target[i] = s2;
					target = values;
					i = 7;
					s = "";
					j = 6;
					continue;
				case 6:
					target[i] = s2;
					target = values;
					i = 8;
					s = "";
					j = 7;
					continue;
				case 7:
					target[i] = s2;
					target = values;
					i = 9;
					s = "";
					j = 8;
					continue;
				case 8:
					target[i] = s2;
					target = values;
					i = 10;
					s = "";
					j = 9;
					continue;
				case 9:
					target[i] = s2;
					target = values;
					i = 11;
					s = "";
					j = 10;
					continue;
				case 10:
					target[i] = s2;
					target = values;
					i = 12;
					s = "";
					j = 11;
					continue;
				case 11:
					target[i] = s2;
					target = values;
					i = 13;
					s = "";
					j = 12;
					continue;
				case 12:
					target[i] = s2;
					target = values;
					i = 14;
					s = "";
					j = 13;
					continue;
				case 13:
					target[i] = s2;
					target = values;
					i = 15;
					s = "";
					j = 14;
					continue;
				case 14:
					target[i] = s2;
					target = values;
					i = 16;
					s = "";
					j = 15;
					continue;
				case 15:
					target[i] = s2;
					target = values;
					i = 17;
					s = "";
					j = 16;
					continue;
				case 16:
					target[i] = s2;
					target = values;
					i = 18;
					s = "";
					j = 17;
					continue;
				case 17:
					target[i] = s2;
					target = values;
					i = 19;
					s = "";
					j = 18;
					continue;
				case 18:
					target[i] = s2;
					target = values;
					i = 20;
					s = "";
					j = 19;
					continue;
				case 19:
					target[i] = s2;
					target = values;
					i = 21;
					s = "";
					j = 20;
					continue;
				case 20:
					target[i] = s2;
					target = values;
					i = 22;
					s = "";
					j = 21;
					continue;
				case 21:
					target[i] = s2;
					target = values;
					i = 23;
					s = "";
					j = 22;
					continue;
				case 22:
					target[i] = s2;
					target = values;
					i = 24;
					s = "";
					j = 23;
					continue;
				case 23:
					target[i] = s2;
					target = values;
					i = 25;
					s = "";
					j = 24;
					continue;
				case 24:
					target[i] = s2;
					target = values;
					i = 26;
					s = "";
					j = 25;
					continue;
				case 25:
					target[i] = s2;
					target = values;
					i = 27;
					s = "";
					j = 26;
					continue;
				case 26:
					target[i] = s2;
					target = values;
					i = 28;
					s = "";
					j = 27;
					continue;
				case 27:
					target[i] = s2;
					target = values;
					i = 29;
					s = "";
					j = 28;
					continue;
				case 28:
					target[i] = s2;
					target = values;
					i = 30;
					s = "";
					j = 29;
					continue;
				case 29:
					target[i] = s2;
					target = values;
					i = 31;
					s = "";
					j = 30;
					continue;
				case 30:
					target[i] = s2;
					target = values;
					i = 32;
					s = "";
					j = 31;
					continue;
				case 31:
					target[i] = s2;
					target = values;
					i = 33;
					s = "";
					j = 32;
					continue;
				case 32:
					target[i] = s2;
					target = values;
					i = 34;
					s = "";
					j = 33;
					continue;
				case 33:
					target[i] = s2;
					target = values;
					i = 35;
					s = "";
					j = 34;
					continue;
				case 34:
					target[i] = s2;
					target = values;
					i = 36;
					s = "";
					j = 35;
					continue;
				case 35:
					target[i] = s2;
					target = values;
					i = 37;
					s = "";
					j = 36;
					continue;
				case 36:
					target[i] = s2;
					target = values;
					i = 38;
					s = "";
					j = 37;
					continue;
				case 37:
					target[i] = s2;
					target = values;
					i = 39;
					s = "";
					j = 38;
					continue;
				case 38:
					target[i] = s2;
					target = values;
					i = 40;
					s = "";
					j = 39;
					continue;
				case 39:
					target[i] = s2;
					target = values;
					i = 41;
					s = "";
					j = 40;
					continue;
				case 40:
					target[i] = s2;
					target = values;
					i = 42;
					s = "";
					j = 41;
					continue;
				case 41:
					target[i] = s2;
					target = values;
					i = 43;
					s = "";
					j = 42;
					continue;
				case 42:
					target[i] = s2;
					break;
				case 43:
					ipcPrefixValue = s2;
					s = "";
					j = 44;
					continue;
				case 44:
					tcpPrefixValue = s2;
					s = "";
					j = 45;
					continue;
				case 45:
					ipcSuffixValue = s2;
					s = "";
					j = -1;
					continue;
				default:
					target[i] = s2;
					target = values;
					i = 1;
					s = "";
					j = 0;
					continue;
			}
			// Reached only from case 42, once all 44 entries are set.
			break;
		}
		ipcPrefix = ipcPrefixValue;
		tcpPrefix = tcpPrefixValue;
		ipcSuffix = ipcSuffixValue;
		strings = values;
		// The logger name goes through the same decoding pair as the strings above.
		logger = Logger.getLogger(decodeStrings(encodeChars("")));
		emptyBytes = "".getBytes();
		context = ZMQ.context(1);
		socketCounter = new AtomicInteger(0);
	}

	/**
	 * Returns the shared array itself, so callers must not write into it.
	 */
	static byte[] getEmptyBytes()
	{
		return emptyBytes;
	}

	/**
	 * Only a one-character input is changed, by XOR with 88; longer or empty input passes through
	 * unchanged to decodeStrings, which then alters the array in place.
	 */
	private static char[] encodeChars(String s)
	{
		char[] ac = s.toCharArray();
		if(ac.length == 1)
			ac[0] = (char)(ac[0] ^ 88);
		return ac;
	}

	/**
	 * XORs each char in place with a key picked by its position modulo 5, e.g. index 7 uses the
	 * same key as index 2, then interns the result so equal strings share one instance.
	 */
	private static String decodeStrings(char[] ac)
	{
		char[] ac1 = ac;
		int i = ac.length;
		for(int j = 0; i > j; j++)
		{
			char c = ac1[j];
			char c1;
			switch(j % 5)
			{
				case 0:
					c1 = '_';
					break;

				case 1:
					c1 = '\013';
					break;

				case 2:
					c1 = '\016';
					break;

				case 3:
					c1 = '!';
					break;

				default:
					c1 = 'X';
					break;
			}
			ac1[j] = (char)(c ^ c1);
		}

		return (new String(ac1)).intern();
	}

}
