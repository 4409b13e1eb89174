/*
 * Starts and stops the ZeroMQ messaging side of the proxy. start reads pool and queue sizes from
 * the context map, creates two bounded queues, resolves two endpoint URLs (TCP endpoints from
 * Proxy ids when present, otherwise addresses built on the install directory), binds a SUB socket
 * and a ROUTER socket to them, and schedules receiver, sender, connection-worker and processor
 * tasks that share those sockets and queues. The static initializer runs first: it fills the label
 * table and creates the logger, the byte constants, the service handle and the shared context.
 * stop terminates that context, and the package-level getters give other classes in the package
 * access to the queues and byte constants.
 */
package com.appdynamics.ee.agent.proxy;

import com.appdynamics.ee.agent.proxy.bootstrap.ProxyBootstrap;
import com.appdynamics.ee.agent.proxy.kernel.Proxy;
import com.fenvetra.ee.agent.appagent.kernel.spi.AppAgentException;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.Log4jAdapter;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

public class ZmqProxyBridge
{
    /**
     * Created by start and handed, with the SUB socket, to the SubscriptionReceiver task; it is
     * null until start runs.
     */
    private static ArrayBlockingQueue<byte[]> byteQueue;
    /**
     * Created by start and handed, with the ROUTER socket, to the ResponseSender task; it is null
     * until start runs.
     */
    private static ArrayBlockingQueue<ProxyMessage> eventQueue;
    /**
     * Passed to ZMQ.context as its I/O thread count, so the one context serving every socket gets
     * two I/O threads.
     */
    private static final int contextThreads = 2;
    static final Logger logger;
    private static final byte[] subscriptionFilter;
    private static final byte[] emptyBytes;
    private static final ZMQ.Context zmqContext;
    static final ProxyServiceHandle service;
    private static ZMQ.Socket routerSocket;
    private static ZMQ.Socket subSocket; 
    
    
    /**
     * Socket binding and task scheduling depend on the queues, pools and URLs set earlier in this
     * method, so the steps must stay in this order. Every failure to find the directory, create it
     * or bind a socket surfaces as an AppAgentException.
     */
    public static void start(Map<String, String> context) throws AppAgentException {
    	final boolean stopFlag = AgentFlags.stopFlag;
        System.out.println(lookupStrings[ 16 ]);
        // The defaults of 3 processors and 5 connection workers apply when the context map does
        // not supply a value.
        int nAsyncProcessors = ConfigUtils.getConfigInt(context, lookupStrings[ 13 ], 3);
        int nConnectionWorkers = ConfigUtils.getConfigInt(context, lookupStrings[ 4 ], 5);
        // The pools must exist before the scheduling calls at the end of the method, which fetch
        // them from AgentConfiguration.
        AgentConfiguration.initThreadPools(nAsyncProcessors, nConnectionWorkers, new Log4jAdapter(ZmqProxyBridge.logger));
        int eventQueueSize = ConfigUtils.getConfigInt(context, lookupStrings[ 7 ], 5000);
        int messageQueueSize = ConfigUtils.getConfigInt(context, lookupStrings[ 3 ], 5000);
        // The key read into eventQueueSize sizes byteQueue and the key read into messageQueueSize
        // sizes eventQueue. ArrayBlockingQueue throws IllegalArgumentException for a configured
        // capacity below 1.
        ZmqProxyBridge.byteQueue = new ArrayBlockingQueue<byte[]>(eventQueueSize);
        ZmqProxyBridge.eventQueue = new ArrayBlockingQueue<ProxyMessage>(messageQueueSize);
        String ipcUrl;
        String eventUrl;
        // Both URLs are assigned on every path out of this block: the id branch either breaks out
        // with TCP endpoints or falls through to the directory branch, which overwrites both.
        resolveUrls: {
            if (Proxy.hasIds()) {
                ipcUrl = ProxyBootstrap.tcpEndpoint(Proxy.getPrimaryId());
                eventUrl = ProxyBootstrap.tcpEndpoint(Proxy.getSecondaryId());
                // With stopFlag false the TCP endpoints are kept; with it true the shared
                // flagCounter is incremented and the directory-based URLs below replace them.
                if (!stopFlag) {
                    break resolveUrls;
                }
                final int count = AgentFlags.flagCounter;
                AgentFlags.flagCounter = count + 1;
            }
            String installDir = Proxy.getInstallDir();
            // The directory-based addresses cannot be built without an install directory, so a
            // null one stops startup.
            if (installDir == null) {
                throw new AppAgentException(ZmqProxyBridge.lookupStrings[ 10 ]);
            }
            try {
                // Any RuntimeException from creating the writable directory is wrapped so that
                // start reports only AppAgentException.
                ConfigUtils.createWritableDir(installDir);
            }
            catch (RuntimeException e) {
                throw new AppAgentException(ZmqProxyBridge.lookupStrings[ 1 ], e);
            }
            // Both URLs share one base made from a table prefix and the install directory and
            // differ only in their suffixes, so both endpoints live under the same directory.
            String urlBase = ZmqProxyBridge.lookupStrings[ 15 ] + installDir;
            ipcUrl = urlBase + ZmqProxyBridge.lookupStrings[ 9 ];
            eventUrl = urlBase + ZmqProxyBridge.lookupStrings[ 11 ];
            ZmqProxyBridge.logger.info(ZmqProxyBridge.lookupStrings[ 2 ] + urlBase + "");
        }
        ZmqProxyBridge.logger.info(ZmqProxyBridge.lookupStrings[ 0 ] + ipcUrl);
        ZmqProxyBridge.logger.info(ZmqProxyBridge.lookupStrings[ 5 ] + eventUrl);
        // The SUB socket is bound rather than connected, so this process owns the event endpoint.
        // A bind failure is reported with the URL and the ZeroMQ error text.
        ZmqProxyBridge.subSocket = ZmqProxyBridge.zmqContext.socket(ZMQ.SUB);
        try {
            ZmqProxyBridge.subSocket.bind(eventUrl);
        }
        catch (ZMQException e2) {
            throw new AppAgentException(ZmqProxyBridge.lookupStrings[ 6 ] + eventUrl + ZmqProxyBridge.lookupStrings[ 12 ] + e2.toString());
        }
        // A ZeroMQ SUB socket delivers nothing until it has at least one subscription, so this
        // must stay before the receiver task starts reading.
        ZmqProxyBridge.subSocket.subscribe(ZmqProxyBridge.subscriptionFilter);
        ZmqProxyBridge.routerSocket = ZmqProxyBridge.zmqContext.socket(ZMQ.ROUTER);
        // ZeroMQ applies a socket identity only when it is set before bind or connect, so this
        // call has to precede the bind.
        ZmqProxyBridge.routerSocket.setIdentity(ZmqProxyBridge.lookupStrings[ 8 ].getBytes());
        try {
            ZmqProxyBridge.routerSocket.bind(ipcUrl);
        }
        catch (ZMQException e2) {
            throw new AppAgentException(ZmqProxyBridge.lookupStrings[ 6 ] + ipcUrl + ZmqProxyBridge.lookupStrings[ 12 ] + e2.toString());
        }
        // Both tasks receive the sockets bound above, so a bind failure ends start before any task
        // is scheduled.
        AgentConfiguration.getProcessorPool().schedule(new SubscriptionReceiver(ZmqProxyBridge.subSocket, ZmqProxyBridge.byteQueue), 0L, AgentTimeUnit.MILLISECONDS);
        AgentConfiguration.getWorkerPool().schedule(new ResponseSender(ZmqProxyBridge.routerSocket, ZmqProxyBridge.eventQueue), 0L, AgentTimeUnit.MILLISECONDS);
        // Together with the ResponseSender, this fills the worker pool with nConnectionWorkers
        // tasks. With the default of 5, four ConnectionWorkers are scheduled, named with a table
        // prefix plus 0 to 3, each given the shared context and the URL the ROUTER socket is bound
        // to. A value of 1 or less schedules none, and a true stopFlag stops after the first.
        for (int i = 0; i < nConnectionWorkers - 1; ++i) {
            AgentConfiguration.getWorkerPool().schedule(new ConnectionWorker(ZmqProxyBridge.zmqContext, ipcUrl, ZmqProxyBridge.lookupStrings[ 14 ] + i), 0L, AgentTimeUnit.MILLISECONDS);
            if (stopFlag) {
                break;
            }
        }
        int i = 0;
        // Together with the SubscriptionReceiver, this schedules nAsyncProcessors tasks on the
        // processor pool; the default of 3 adds two AsyncMessageProcessors. A true stopFlag
        // returns after the first one.
        while (i < nAsyncProcessors - 1) {
            AgentConfiguration.getProcessorPool().schedule(new AsyncMessageProcessor(), 0L, AgentTimeUnit.MILLISECONDS);
            ++i;			
            if (stopFlag) {
                return;
            }			
        }
    }
    
    /**
     * Terminating the context shared by both sockets and all tasks shuts down the bridge; nothing
     * here closes the sockets or clears the queues individually.
     */
    public static void stop() {
        if (ZmqProxyBridge.zmqContext != null) {
            ZmqProxyBridge.zmqContext.term();
        }
    }
    
    /**
     * Returns the raw-typed queue shared with the sender task, or null before start has run.
     */
    static ArrayBlockingQueue getEventQueue() {
        return ZmqProxyBridge.eventQueue;
    }
    
    static byte[] getEmptyBytes() {
        return ZmqProxyBridge.emptyBytes;
    }
    
    /**
     * Returns the raw-typed queue shared with the receiver task, or null before start has run.
     */
    static ArrayBlockingQueue getByteQueue() {
        return ZmqProxyBridge.byteQueue;
    }
    
    static byte[] getSubscriptionFilter() {
        return ZmqProxyBridge.subscriptionFilter;
    }
    
    /**
     * Converts the string to a char array that is then passed to xorToString; only a
     * single-character input gets an extra XOR of its one character with 0x33 first.
     */
    private static char[] toXoredChars(final String data) {
        final char[] res = data.toCharArray();
        if (res.length == 1) {
            res[0] ^= '\u0033';
        }
        return res;
    }
    
    /**
     * XORs each character in place with a key chosen by its index modulo 5; for example, index 0
     * and index 5 both use 111 and index 1 uses 48. The result is interned, and the passed array
     * is modified, not copied.
     */
    private static String xorToString(final char[] data) {
        final int len = data.length;
        int i = 0;
        while (len > i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 111;
                    break;
                case 1:
                    key = 48;
                    break;
                case 2:
                    key = 35;
                    break;
                case 3:
                    key = 35;
                    break;
                default:
                    key = 51;
                    break;
            }
            data[i] = (char) (data[i] ^ key);
            i += 1;
        }
        return new String(data).intern();
    }
    
    private static final String[] lookupStrings;
    
    // Decodes the XOR-masked string table, then sets up the logger and ZeroMQ context.
    static {
        // Unlike the other static fields, which are assigned in the final case of the loop, this
        // table is created first so that every pass can store into it.
        lookupStrings = new String[17];
        String[] strings = ZmqProxyBridge.lookupStrings;
        // The first pass, with seed -1, takes the default case and stores index 0; seed k then
        // stores index k+1, so the passes fill indices 0 through 16 in order.
        int seed = -1;
        String data = "";
        int idx = 0;
        decode:
        while (true) {
            // Each entry is produced by the two XOR passes, with the single-character step of
            // toXoredChars applied first.
            final String s = xorToString(toXoredChars(data));
            switch (seed) {
                case 0: {
                    strings[idx] = s;
                    strings = ZmqProxyBridge.lookupStrings;
                    idx = 2;
                    data = "";
                    seed = 1;
                    continue;
                }
                case 1: {
                    strings[idx] = s;
                    strings = ZmqProxyBridge.lookupStrings;
                    idx = 3;
                    data = "";
                    seed = 2;
                    continue;
                }
                case 2: {
                    strings[idx] = s;
                    strings = ZmqProxyBridge.lookupStrings;
                    idx = 4;
                    data = "";
                    seed = 3;
                    continue;
                }
                case 3: {
                    strings[idx] = s;
                    strings = ZmqProxyBridge.lookupStrings;
                    idx = 5;
                    data = "";
                    seed = 4;
                    continue;
                }
                case 4: {
                    strings[idx] = s;
                    strings = ZmqProxyBridge.lookupStrings;
                    idx = 6;
                    data = "";
                    seed = 5;
                    continue;
                }
                case 5: {
                    strings[idx] = s;
                    strings = ZmqProxyBridge.lookupStrings;
                    idx = 7;
                    data = "";
                    seed = 6;
                    continue;
                }
                case 6: {
                    strings[idx] = s;
                    strings = ZmqProxyBridge.lookupStrings;
                    idx = 8;
                    data = "";
                    seed = 7;
                    continue;
                }
                case 7: {
                    strings[idx] = s;
                    strings = ZmqProxyBridge.lookupStrings;
                    idx = 9;
                    data = "";
                    seed = 8;
                    continue;
                }
                case 8: {
                    strings[idx] = s;
                    strings = ZmqProxyBridge.lookupStrings;
                    idx = 10;
                    data = "";
                    seed = 9;
                    continue;
                }
                case 9: {
                    strings[idx] = s;
                    strings = ZmqProxyBridge.lookupStrings;
                    idx = 11;
                    data = "";
                    seed = 10;
                    continue;
                }
                case 10: {
                    strings[idx] = s;
                    strings = ZmqProxyBridge.lookupStrings;
                    idx = 12;
                    data = "";
                    seed = 11;
                    continue;
                }
                case 11: {
                    strings[idx] = s;
                    strings = ZmqProxyBridge.lookupStrings;
                    idx = 13;
                    data = "";
                    seed = 12;
                    continue;
                }
                case 12: {
                    strings[idx] = s;
                    strings = ZmqProxyBridge.lookupStrings;
                    idx = 14;
                    data = "";
                    seed = 13;
                    continue;
                }
                case 13: {
                    strings[idx] = s;
                    strings = ZmqProxyBridge.lookupStrings;
                    idx = 15;
                    data = "";
                    seed = 14;
                    continue;
                }
                case 14: {
                    strings[idx] = s;
                    strings = ZmqProxyBridge.lookupStrings;
                    idx = 16;
                    data = "";
                    seed = 15;
                    continue;
                }
                // The last pass stores index 16 and then assigns the remaining final fields. The
                // logger name goes through the same decoding path, and the context is created with
                // contextThreads I/O threads. Leaving through the label assigns each final field
                // exactly once, as the language requires.
                case 15: {
                    strings[idx] = s;
                    logger = Logger.getLogger(xorToString(toXoredChars("")));
                    subscriptionFilter = "".getBytes();
                    emptyBytes = "".getBytes();
                    service = AgentProxyService.getInstance();
                    zmqContext = ZMQ.context(contextThreads);
                    break decode;
                }
                default: {
                    strings[idx] = s;
                    strings = ZmqProxyBridge.lookupStrings;
                    idx = 1;
                    data = "";
                    seed = 0;
                    continue;
                }
            }
        }
    }
}
