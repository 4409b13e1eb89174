/*
 * Finds the java.net.Socket beneath a JMS command object and turns it into a NetworkTransaction.
 * resolveSocketTransport reads an object from the command through a field path. It then removes up
 * to MAX_DEPTH layers of one wrapper class, reading one inner field each time. If the remaining
 * object belongs to the expected holder class and its field holds a Socket, it builds the
 * transaction from that socket and the command's class name. In every other case it returns null,
 * and it logs a debug message when an object of an unexpected class is reached.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.NetworkTransaction;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.Socket;

public class JmsSocketResolver {

    public final static String stringTable;
    private static final String[] socketFieldPath;
    private static final String wrapperClassName;
    /**
     * Caps unwrapping at 20 levels, so a wrapper chain that refers back to itself stops there
     * instead of looping forever.
     */
    private static final int MAX_DEPTH = 20;
    private static final String[] unwrapFieldPath;
    private static final String socketClassName;
    private static final String socketFieldName;
    private static Logger log;
    private static final String[] stringTable2;

    static {
        String[] decoded = new String[3];
        wrapperClassName = decode(toXorChars(""));
        socketClassName = decode(toXorChars(""));
        socketFieldName = decode(toXorChars(""));
        stringTable = decode(toXorChars(""));
        decoded[0] = decode(toXorChars(""));
        decoded[1] = decode(toXorChars(""));
        decoded[2] = decode(toXorChars(""));
        stringTable2 = decoded;
        socketFieldPath = new String[]{decode(toXorChars("")), decode(toXorChars(""))};
        unwrapFieldPath = new String[]{decode(toXorChars(""))};
        log = Logger.getLogger(decode(toXorChars("")));
    }

    public static NetworkTransaction resolveSocketTransport(Object command) throws ReflectionException2 {
        int breakCount = AgentFlags.breakCount;
        // Reads the object reached through socketFieldPath. If the result is null, the method
        // skips straight to returning null.
        Object target = ReflectionUtil.getNestedFieldValue(command, socketFieldPath);

        // unwrap nested wrappers, at most 20 levels deep
        int depth = 0;
        // With three nested wrappers, the loop runs three times and stops at the first object that
        // is not a wrapper. It also stops when an inner field is null.
        while (target != null && JmsTransactionContext.isOfClass(target, wrapperClassName) && depth < MAX_DEPTH) {
            target = ReflectionUtil.getFieldValueAny(target, unwrapFieldPath);
            ++depth;
            if (breakCount != 0) {
                break;
            }
        }

        if (target != null) {
            // A holder of the expected class whose field is null or not a Socket yields null
            // without logging. Only a target of some other class is logged, at debug level.
            if (JmsTransactionContext.isOfClass(target, socketClassName)) {
                Object object = ReflectionUtil.getFieldValue(target, socketFieldName);
                if (object instanceof Socket) {
                    // The command's runtime class name is recorded together with the socket.
                    NetworkTransaction transaction = NetworkTransaction.fromSocket(stringTable2[1], (Socket) object, command.getClass().getName());
                    return transaction;
                }
            } else {
                log.debug(stringTable2[2] + target.getClass() + stringTable2[0]);
            }
        }

        if (AgentFlags.toggleMode != 0) {
            breakCount++;
            AgentFlags.breakCount = breakCount;
        }

        return null;
    }

    private static char[] toXorChars(String s) {
        // Only a one-character input gets an extra XOR with 0x68 before decode; other inputs pass
        // through unchanged.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x68;
        }
        return chars;
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(char[] chars) {
        // Characters are XORed in place with a key that cycles every five positions; the array
        // passed in is modified.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 26;
                    break;
                case 1:
                    key = 82;
                    break;
                case 2:
                    key = 43;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 104;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
