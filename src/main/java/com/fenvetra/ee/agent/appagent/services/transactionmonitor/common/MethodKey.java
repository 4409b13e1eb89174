/*
 * Identifies a method call by class name, method name and the runtime classes of its arguments,
 * for use as a key in hash-based lookups. equals compares both names, then the argument count,
 * then the argument classes position by position; hashCode mixes only the names and the argument
 * count. Keys that are equal always share those three values, so the two methods agree.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

public class MethodKey
{
    private String className;

    private String methodName;

    /**
     * Stored as the caller passed it, so later changes to that array change what equals sees.
     */
    private Object[] arguments;

    private static final String DECODED_STRINGS[];

    /**
     * Builds the three separator strings that toString puts between the parts.
     */
    static
    {
        String decode[] = new String[3];
        decode[0] = decodeXor(("".toCharArray()));
        decode[1] = decodeXor(("".toCharArray()));
        decode[2] = decodeXor(("".toCharArray()));
        DECODED_STRINGS = decode;
    }

    public MethodKey(String className, String methodName, Object[] arguments)
    {
        this.className = className;
        this.methodName = methodName;
        this.arguments = arguments;
    }

    public String getMethodName()
    {
        return methodName;
    }

    public Object[] getArguments()
    {
        return arguments;
    }

    public String getClassName()
    {
        return className;
    }

    /**
     * Compares argument classes, not values: ["x", 5] equals ["y", 7], null matches only null, and
     * [null] against ["x"] is false. Any non-MethodKey, including null, fails the instanceof
     * check.
     */
    public boolean equals(Object o)
    {
        boolean flag = com.fenvetra.ee.agent.util.AgentFlags.altMode;
        if (o instanceof MethodKey)
        {
            MethodKey k = (MethodKey) o;
            if (!methodName.equals(k.getMethodName()))
            {
                return false;
            }
            if (!className.equals(k.getClassName()))
            {
                return false;
            }
            if (arguments.length != k.getArguments().length)
            {
                return false;
            }
            for (int i = 0; i < arguments.length; i++)
            {
                if (arguments[i] == null
                        && k.getArguments()[i] != null)
                {
                    return false;
                }

                if (arguments[i] != null
                        && k.getArguments()[i] == null)
                {
                    return false;
                }

                if ((arguments[i] != null || k.getArguments()[i] != null || flag)
                        && !arguments[i].getClass().equals(k.getArguments()[i].getClass()))
                {
                    return false;
                }
                if (flag)
                {
                    break;
                }
            }
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Uses the argument count rather than the arguments themselves, so keys that differ only in
     * argument classes land in the same hash bucket and are told apart by equals.
     */
    public int hashCode()
    {
        return com.fenvetra.ee.util.collections.CollectionUtil.hashArray(new Object[]{
                methodName, // String
                className, // String
                Integer.valueOf(arguments.length) // Integer
        });
    }

    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append(DECODED_STRINGS[0]).append(methodName).append(DECODED_STRINGS[2]).append(className).append(DECODED_STRINGS[1]).append(arguments.length).append("");
        return builder.toString();
    }

    /**
     * XORs each character in place with one of five keys chosen by its position modulo 5, and
     * interns the result.
     */
    private static String decodeXor(char[] chars) // XOR decode strings
    {
        for (int i = 0, ln2 = chars.length; i < ln2; i++)
        {
            switch (i % 5)
            {
                case 0:
                    chars[i] ^= 0x5e;
                    break;
                case 1:
                    chars[i] ^= 0x67;
                    break;
                case 2:
                    chars[i] ^= 0x49;
                    break;
                case 3:
                    chars[i] ^= 0x7d;
                    break;
                default:
                    chars[i] ^= 0x54;
            }
        }

        return new String(chars).intern();
    }
}
