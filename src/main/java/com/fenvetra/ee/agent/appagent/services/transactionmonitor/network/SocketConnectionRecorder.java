/*
 * Records socket traffic as NetworkTransaction entries in a buffer it owns for its whole life.
 * logSend and logReceive ignore calls made on instrumentation threads, pull a Socket out of the
 * given context object by reflection, and hand it to recordSocket with a different fixed
 * descriptor for each direction. recordSocket reads the local and remote address and port, builds
 * a transaction and adds it to the buffer, which getBuffer exposes to readers such as the network
 * monitor. When no socket can be found the event is logged at debug and dropped.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.spi.InstrumentationThread;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.InetAddress;
import java.net.Socket;

public class SocketConnectionRecorder
        implements NetworkCollector
{

    private static final Logger logger = Logger.getLogger(stringSwitch(stringSwitch("")));

    /**
     * Final and created in the constructor, so every getBuffer call returns the same instance.
     */
    private final NetworkBuffer buffer;
    private static final String[] stringSet = {
      stringSwitch(stringSwitch("")), stringSwitch(stringSwitch("")), stringSwitch(stringSwitch("")), stringSwitch(stringSwitch("")), stringSwitch(stringSwitch("")), stringSwitch(stringSwitch("")), stringSwitch(stringSwitch("")), stringSwitch(stringSwitch("")), stringSwitch(stringSwitch("")), stringSwitch(stringSwitch(""))
    };

    public SocketConnectionRecorder()
    {
        buffer = new NetworkBuffer();
    }

    public void logSend(Object transactionContext, String socketDescriptor)
    {
        // Keeps socket activity on the agent's own InstrumentationThread instances out of the
        // buffer.
        if (isInstrumentationThread()) return;
        Socket socket = findSocket(transactionContext);
        if (null == socket) {
          logger.debug(stringSet[1]);
          return;
        }

        // Send events use descriptor index 4; receive events below use index 0.
        recordSocket(stringSet[4],socket,socketDescriptor);
    }

    public void logReceive(Object transactionContext, String socketDescriptor)
    {
        if (isInstrumentationThread()) return;
        Socket socket = findSocket(transactionContext);
        if (null == socket) {
            logger.debug(stringSet[1]);
            return;
        }
        recordSocket(stringSet[0],socket,socketDescriptor);
    }

    private boolean isInstrumentationThread()
    {
        Object t = Thread.currentThread();
        return t instanceof InstrumentationThread;
    }

    /**
     * Returns null for a null context, a failed reflective read, a null field value or a value
     * that is not a Socket. Ignorable reflection errors are dropped silently and others logged at
     * error; either way control reaches the null check.
     */
    private Socket findSocket(Object o)
    {
      if (null == o) {
          logger.debug(stringSet[7]);
        return null;
      }

        Object socketDescriptor = null;
        try {
            socketDescriptor = ReflectionUtil.getFieldValue(o, stringSet[5]);
        }
        catch (ReflectionException2 e) {
            if (!e.isIgnorable()) {
              logger.error(stringSet[8]);
            }
        }

      if (null == socketDescriptor) {
          logger.debug(stringSet[6]);
          return null;
      }

      if (!(socketDescriptor instanceof Socket)) {
          if (logger.isDebugEnabled())logger.debug(stringSet[9] + socketDescriptor.getClass().getName());
        return null;
      }

        return (Socket) socketDescriptor;
    }

    public void recordSocket(String descriptor, Socket socket, String socketDescriptor) {

        int beginTS = AgentFlags.counter;

        // Both addresses start as the same fixed string and change only if the socket reports an
        // address.
        String localIPAddress = stringSet[3];
        String remoteIPAddress = stringSet[3];

        InetAddress inetAddress;
        inetAddress = socket.getLocalAddress();
        if (inetAddress != null) localIPAddress = inetAddress.toString();
        int localPort = socket.getLocalPort();

        // getInetAddress is null and getPort is 0 while the socket is not connected, so such a
        // socket is recorded with the fixed address string and port 0.
        inetAddress = socket.getInetAddress();
        if (inetAddress != null) remoteIPAddress = inetAddress.toString();
        int remotePort = socket.getPort();

        // The format call runs only when trace logging is on, so other log levels pay nothing for
        // it.
        if (logger.isTraceEnabled()) {
            String socketInfo = String.format(stringSet[2],localIPAddress,localPort,remoteIPAddress,remotePort);
            logger.trace(socketInfo);
        }

        NetworkTransaction transaction = new NetworkTransaction(
                descriptor,
                localIPAddress,
                localPort,
                remoteIPAddress,
                remotePort,
                socketDescriptor);

        buffer.add(transaction);

        if (AgentFlags.state != 0) {
          beginTS++;
          AgentFlags.counter = beginTS;
        }
    }

    /**
     * Returns the buffer holding the recorded network transactions.
     * @return the network buffer.
     */
  public NetworkBuffer getBuffer()
  {
    return buffer;
  }

  /**
   * Only a one-character input is changed, by XOR with 101; others pass through unchanged.
   */
  private static char[] stringSwitch(String string) {
        char[] chars = string.toCharArray();
        if (chars.length == 1)
        chars[0] ^= 101;
        return chars ;
    }

    /**
     * XORs each character in place with a key picked by index modulo 5, then interns the result.
     */
    private static String stringSwitch(char[] chars) {
        for (int i = 0, z = chars.length; i < z; i++) {
            switch (i % 5) {
                case 0: chars[i] ^= 74; break;
                case 1: chars[i] ^= 13; break;
                case 2: chars[i] ^= 107; break;
                case 3: chars[i] ^= 15; break;
                default: chars[i] ^= 101; break;
            }
        }
        return new String(chars).intern() ;
    }
}
