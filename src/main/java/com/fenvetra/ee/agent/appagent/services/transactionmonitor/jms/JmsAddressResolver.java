/*
 * Builds a NetworkTransaction for the transport behind a JMS command object by reading its
 * endpoint addresses through reflection. resolveAddressTransport gets a channel object from the
 * command's fields and reads the channel's local and remote InetSocketAddress properties. It
 * passes both addresses, with the command's class name, to NetworkTransaction.fromAddresses. All
 * field and property names are decoded once in the static initializer, before any call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.NetworkTransaction;

import java.net.InetSocketAddress;

public class JmsAddressResolver {
    /**
     * Candidate field names, passed together to getFieldValueAny to find the channel on the
     * command.
     */
    private static final String[] addressFields;
    private static final String localAddressField;
    private static final String remoteAddressField;
    private static final String stringTable = decode(toXorChars(""));

    static {
        localAddressField = decode(toXorChars(""));
        remoteAddressField = decode(toXorChars(""));
        addressFields = new String[]{decode(toXorChars("")), decode(toXorChars("")),
                decode(toXorChars("")),
                decode(toXorChars(""))};
    }

    public static NetworkTransaction resolveAddressTransport(Object command) throws ReflectionException2 {
        int breakCount = AgentFlags.breakCount;
        Object channel = ReflectionUtil.getFieldValueAny(command, addressFields);
        // Both casts throw ClassCastException if the property holds something other than an
        // InetSocketAddress. Reflection failures are declared as ReflectionException2 and reach
        // the caller.
        InetSocketAddress localAddress = (InetSocketAddress) ReflectionUtil.getPropertyValue(channel, localAddressField);
        InetSocketAddress remoteAddress = (InetSocketAddress) ReflectionUtil.getPropertyValue(channel, remoteAddressField);
        // The runtime class of the command, not its declared type, is recorded with the
        // transaction.
        NetworkTransaction transaction = NetworkTransaction.fromAddresses(stringTable, localAddress, remoteAddress, command.getClass().getName());
        if (breakCount != 0) {
            int mode = AgentFlags.toggleMode;
            mode++;
            AgentFlags.toggleMode = mode;
        }

        return transaction;
    }

    private static char[] toXorChars(String s) {
        // Only a one-character input gets an extra XOR with 0x68 before decode; longer inputs pass
        // through unchanged. The array returned here is the one that decode then rewrites in
        // place.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x68;
        }
        return chars;
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(char[] chars) {
        // The key cycles through five values by index modulo 5, so characters 1 and 6 are XORed
        // with the same key.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 22;
                    break;
                case 1:
                    key = 121;
                    break;
                case 2:
                    key = 4;
                    break;
                case 3:
                    key = 3;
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
