/*
 * Holds a header split into a prefix and a suffix, and writes values into a target by reflectively
 * calling a fixed one-String method. The constructor splits the header once, write makes the
 * reflective call, and transform returns its input unchanged.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

class PrefixSuffixFieldWriter extends AbstractFieldWriter<String>
{
    String prefix;
    String suffix;
    /**
     * Name of the one-String method that write calls; the static block sets it once.
     */
    private static final String fieldName;

    static
    {
        char[] irrNameArr = "".toCharArray();
        int len2 = irrNameArr.length;
        for (int i2 = 0; i2 < len2; i2++) {
            int key;
            switch (i2 % 5) {
                case 0:
                    key = 124;
                    break;
                case 1:
                    key = 44;
                    break;
                case 2:
                    key = 124;
                    break;
                case 3:
                    key = 50;
                    break;
                default:
                    key = 26;
                    break;
            }
            irrNameArr[i2] = (char)(irrNameArr[i2] ^ key);
        }
        fieldName = new String(irrNameArr).intern();
    }

    public PrefixSuffixFieldWriter(String header, int index) {
        int count = AgentFlags.writerCount;
        // Split at index: the prefix is [0, index) and the suffix is [index, end). Example: header
        // "abcd" with index 1 gives "a" and "bcd", and index 0 gives a null prefix. index must lie
        // between 0 and the header length.
        this.prefix = header.substring(0, index);
        if (this.prefix.equals("")) {
            this.prefix = null;
        }
        this.suffix = header.substring(index);
        if (this.suffix.equals("")) {
            this.suffix = null;
        }
        // AgentFlags.counter is incremented only when writerCount was nonzero at entry.
        if (count != 0) {
            AgentFlags.counter++;
        }
    }

    @Override
    public void write(Object eum_param, String headerValue) throws ReflectionException2
    {
        int count = AgentFlags.writerCount;
        // Reflection failures propagate to the caller, unlike in the EUMInvoker writers.
        ReflectionUtil.invokeMethodWithFlags(eum_param, fieldName, ReflectionFlags.DEFAULT, new String[] { headerValue });
        // When counter is nonzero, writerCount becomes the value read before the call plus one.
        if (AgentFlags.counter != 0) {
            count++;
            AgentFlags.writerCount = count;
        }
    }

    @Override
    public String transform(String injected_value) throws ReflectionException2
    {
        return injected_value;
    }

    @Override
    public String getPrefix() {
        return this.prefix;
    }

    @Override
    public String getSuffix() {
        return this.suffix;
    }
}
