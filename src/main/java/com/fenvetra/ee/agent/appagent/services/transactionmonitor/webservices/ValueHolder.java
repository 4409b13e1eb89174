/*
 * Holds one mutable String and renders it with a fixed prefix that is decoded once, when the class
 * loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

public class ValueHolder
{
    private String value;

    public ValueHolder(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return this.value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    private static final String prefix;

    // Decodes the XOR-obfuscated prefix
    static
    {
        // Uses the same five-key XOR cycle by index mod 5 as the other decoders. It runs in a
        // static block so that the final prefix is set exactly once.
        char[] chars = "".toCharArray();
        for (int c = 0; c < chars.length; c++)
        {
            switch (c % 5)
            {
                case 0:
                    chars[c] ^= 3;
                    break;
                case 1:
                    chars[c] ^= 73;
                    break;
                case 2:
                    chars[c] ^= 97;
                    break;
                case 3:
                    chars[c] ^= 127;
                    break;
                default:
                    chars[c] ^= 117;
            }
        }
        prefix = new String(chars).intern();
    }

    @java.lang.Override
    public String toString()
    {
        // String concatenation renders a null value as the text null instead of throwing.
        return  prefix + this.value + "";
    }

}
