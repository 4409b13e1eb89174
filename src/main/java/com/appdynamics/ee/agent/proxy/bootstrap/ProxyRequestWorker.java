/*
 * Serves start-node requests on the socket shared from ProxyBootstrap, one endless loop per
 * thread. Each pass reads a two-frame message, parses the second frame as a StartNodeRequest,
 * turns it into properties with ProxyBootstrap.buildProperties and asks ProxyMultiNodeManager to
 * start a node. Whatever happens, it replies with an empty frame and a StartNodeResponse, using a
 * default data socket path when no response was built. Log and fallback text comes from a strings
 * array filled by this class's static initializer.
 */
package com.appdynamics.ee.agent.proxy.bootstrap;

import appdynamics.pb.PHPAgentProtobufs;

import com.appdynamics.ee.agent.proxy.BtDetailsDescriber;
import com.appdynamics.ee.agent.proxy.bootstrap.multiagent.ProxyMultiNodeManager;
import com.google.protobuf.TextFormat;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.CleanupHook;

import java.util.Properties;

import org.zeromq.ZMQ;

class ProxyRequestWorker implements CleanupHook
{
	private final ZMQ.Socket socket;

	ProxyRequestWorker(ZMQ.Socket socket) 
	{
		this.socket = socket;
	}

	@Override
	public void run()
	{
		// Read once when the thread starts; when AgentFlags.enabled was false then, a trace-level
		// request or response log skips the debug line after it.
		boolean b = !AgentFlags.enabled;
		while (true)
		{
			PHPAgentProtobufs.StartNodeResponse.Builder responseProtoBuilder = null;
			try
			{
				// the first frame is discarded, the second carries the request
				socket.recv(0);
				byte[] payload = socket.recv(0);
				PHPAgentProtobufs.StartNodeRequest requestProto = PHPAgentProtobufs.StartNodeRequest.parseFrom(payload);
        logRequest:
        {
          if (ProxyBootstrap.logger.isTraceEnabled())
          {
            // The access key is cleared on a copy before printing, so the trace never shows it.
            ProxyBootstrap.logger.trace(strings[6] + TextFormat.printToString(requestProto.toBuilder().clearAccountAccessKey().build()) + "");
            if (b) break logRequest;
          }
          if (ProxyBootstrap.logger.isDebugEnabled())
            ProxyBootstrap.logger.debug(BtDetailsDescriber.concatFour(strings[5], requestProto.getAppName(),
                    requestProto.getTierName(), requestProto.getNodeName()));
        }

                // Any failure from parsing through node start, including missing ports rejected by
                // buildProperties, lands in the catch below and leaves the builder null.
                Properties properties = ProxyBootstrap.buildProperties(requestProto);
				responseProtoBuilder = ProxyMultiNodeManager.getInstance().startProxy(properties);
			}
			catch (Exception ex)
			{
				ProxyBootstrap.logger.error(strings[1], ex);
			}
			finally
			{
				// A REP socket must answer every receive before the next one, so a fallback
				// response is built and sent even when the request failed.
				if ( responseProtoBuilder == null )
				{
					ProxyBootstrap.logger.warn(strings[2]);
					responseProtoBuilder = PHPAgentProtobufs.StartNodeResponse.newBuilder();
					responseProtoBuilder.setDataSocketDirPath(strings[0]);
				}

        logResponse:
        {
          if (ProxyBootstrap.logger.isTraceEnabled())
          {
            ProxyBootstrap.logger.trace(strings[3] + TextFormat.printToString(responseProtoBuilder) + "");
            if (b) break logResponse;
          }
          if (ProxyBootstrap.logger.isDebugEnabled())
            ProxyBootstrap.logger.debug(strings[4] + responseProtoBuilder.getDataSocketDirPath());
        }

				// reply with an empty frame followed by the response
				socket.send(ProxyBootstrap.getEmptyBytes(), ZMQ.SNDMORE);
				socket.send(responseProtoBuilder.build().toByteArray(), 0);
			}
		}
	}

  private static final String[] strings;
  /**
   * Uses the same position-keyed XOR scheme as ProxyBootstrap with its own keys: k of -1 stores
   * index 0, cases 0 to 4 store indexes 1 to 5, and case 5 stores index 6 and ends the loop.
   */
  static
  {
    String[] values = new String[7];
    String[] target = values;
    int i = 0;
    String s1 = "";
    int k = -1;
    while (true)
    {
      String s = s1;
      int j = k;
      char[] ac = s.toCharArray();
      int l = ac.length;
      char[] ac1 = ac;
      for (int m = 0; l > m; m++)
      {
        char[] arrayOfChar1 = ac1;
        int ii = m;
        char c1 = arrayOfChar1[ii];
        char c2;
        switch (m % 5)
        {
          case 0:
            c2 = '\020';
            break;
          case 1:
            c2 = '&';
            break;
          case 2:
            c2 = '[';
            break;
          case 3:
            c2 = 'O';
            break;
          default:
            c2 = 'f';
        }
        arrayOfChar1[ii] = ((char)(c1 ^ c2));
      }
      String s2 = new String(ac1).intern();
      switch (j)
      {
        case 0:
          target[i] = s2;
          target = values;
          i = 2;
          s1 = "";
          k = 1;
          continue;
        case 1:
          target[i] = s2;
          target = values;
          i = 3;
          s1 = "";
          k = 2;
          continue;
        case 2:
          target[i] = s2;
          target = values;
          i = 4;
          s1 = "";
          k = 3;
          continue;
        case 3:
          target[i] = s2;
          target = values;
          i = 5;
          s1 = "";
          k = 4;
          continue;
        case 4:
          target[i] = s2;
          target = values;
          i = 6;
          s1 = "";
          k = 5;
          continue;
        case 5:
          target[i] = s2;
          break;
        default:
          target[i] = s2;
          target = values;
          i = 1;
          s1 = "";
          k = 0;
          continue;
      }
      break;
    }
    strings = values;
  }
}
