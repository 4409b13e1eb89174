/*
 * Runs an endless loop that takes byte arrays from the queue in ZmqProxyBridge, parses each one as
 * an ASyncMessage protobuf, and passes its payload to the ZmqProxyBridge.service method that
 * matches the message type. Any exception from taking, parsing or dispatching one message is
 * logged inside the loop, and the loop goes on to the next message; an interrupt during take is
 * handled the same way. The log texts come from the strings table, which decode builds once when
 * the class loads.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs;

import com.google.protobuf.TextFormat;
import com.fenvetra.ee.util.javaspecific.CleanupHook;

/**
 *
 * Takes queued asynchronous messages and hands each one to the service by its type.
 *
 */
class AsyncMessageProcessor implements CleanupHook {
    /**
     * Never returns normally; it leaves only if an exception gets past the per-message handler.
     */
    @Override
    public void run() {
        try {
            while(true)
            {
                try {
                    // Queue elements must be byte arrays; anything else throws ClassCastException,
                    // which the per-message handler logs.
                    PHPAgentProtobufs.ASyncMessage extnMessage = PHPAgentProtobufs.ASyncMessage.parseFrom(
                            (byte[]) ZmqProxyBridge.getByteQueue().take());
                    // The guard keeps the full text dump of the message from being built when
                    // trace logging is off.
                    if (ZmqProxyBridge.logger.isTraceEnabled()) {
                        ZmqProxyBridge.logger.trace(strings[3] +
                                TextFormat.printToString(extnMessage) + "");
                    }
                    switch (extnMessage.getType()) {
                        case BT_DETAILS:
                            if (ZmqProxyBridge.logger.isDebugEnabled()) {
                                ZmqProxyBridge.logger.debug(strings[2]);
                            }
                            ZmqProxyBridge.service.processBTDetails(extnMessage.getBtDetails());
                            break;

                        case APP_EXCEPTION:
                            if (ZmqProxyBridge.logger.isDebugEnabled()) {
                                ZmqProxyBridge.logger.debug(strings[7]);
                            }
                            ZmqProxyBridge.service.processAppException(extnMessage.getAppException());
                            break;

                        case CUSTOM_METRIC:
                            if (ZmqProxyBridge.logger.isDebugEnabled()) {
                                ZmqProxyBridge.logger.debug(strings[4]);
                            }
                            ZmqProxyBridge.service.processCustomMetric(extnMessage.getCustomMetric());
                            break;

                        // This type and SELF_RE_RESOLUTION are dispatched without the debug line
                        // the other types log.
                        case INSTANCE_TRACKING:
                            ZmqProxyBridge.service.processInstanceTrackingData(extnMessage.getInstanceData());
                            break;

                        case PROCESS_SNAPSHOT:
                            if (ZmqProxyBridge.logger.isDebugEnabled()) {
                                ZmqProxyBridge.logger.debug(strings[0]);
                            }
                            ZmqProxyBridge.service.processProcSnapshot(extnMessage.getProcessSnapshot());
                            break;

                        case SELF_RE_RESOLUTION:
                            ZmqProxyBridge.service.processSelfBackendReResolution(extnMessage.getSelfReResolution());
                            break;
                        // A message type not listed above is logged as an error and dropped.
                        default:
                            ZmqProxyBridge.logger.error(strings[6]);
                    }
                }
                catch (Exception exc) {
                    // Logs the failure with its stack trace and goes on, so one bad message does
                    // not stop later ones.
                    ZmqProxyBridge.logger.error(strings[5], exc);
                }
            }
        }
        catch (Exception exc) {
            // Reached only if the inner handler itself throws; the exception is not passed to the
            // logger.
            ZmqProxyBridge.logger.error(strings[1]);
        }
    }

    /**
     * XORs each char with a key picked by its index mod 5 (104, 98, 69, 64, 101), so index 7 gives
     * 7 % 5 = 2 and key 69; applying it twice gives back the input, and the result is interned.
     */
    private static String decode(String s) {
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 104;
                    break;
                case 1:
                    key = 98;
                    break;
                case 2:
                    key = 69;
                    break;
                case 3:
                    key = 64;
                    break;
                default:
                    key = 101;
                    break;
            }
            cs[i] ^= key;
        }
        return new String(cs).intern();
    }

    /**
     * Built during static initialization, and the index of each entry is what run uses to pick its
     * log text, so the order must stay as it is.
     */
    private static final String[] strings = new String[]{
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };

    AsyncMessageProcessor() {
    }

}
