package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.util.ConstantKeys;

public class RootNodeKey
{
    public static final RootNodeKey INTERCEPTOR_NODE;
    public static final RootNodeKey INTERCEPTOR_ALT_NODE;
    public static final RootNodeKey ROOT_NODE;
    private static final String[] strings;
    private String primaryName;
    private String secondaryName;
    private RootNodeType type;
    
    public RootNodeKey(final String primaryName, final String secondaryName, final RootNodeType type) {
        this.primaryName = primaryName;
        this.secondaryName = secondaryName;
        this.type = type;
    }
    
    public String getPrimaryName() {
        return this.primaryName;
    }
    
    public String getSecondaryName() {
        return this.secondaryName;
    }
    
    public RootNodeType getType() {
        return this.type;
    }
    
    @Override
    public String toString() {
        return this.getPrimaryName() + "" + this.getSecondaryName() + com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeKey.strings[0] + ConstantKeys.describe(this.type);
    }
    
    static {
        strings = new String[] { unscramble("".toCharArray()), unscramble("".toCharArray()), unscramble("".toCharArray()), unscramble("".toCharArray()) };
        INTERCEPTOR_NODE = new RootNodeKey(com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeKey.strings[3], com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeKey.strings[1], RootNodeType.INTERCEPTOR);
        INTERCEPTOR_ALT_NODE = new RootNodeKey(com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeKey.strings[2], com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeKey.strings[1], RootNodeType.INTERCEPTOR);
        ROOT_NODE = new RootNodeKey("", "", RootNodeType.ROOT);
    }
    
    // Decodes a string by XOR-ing each character with a repeating five-character key
    private static String unscramble(char[] chars) {
        for (int n2 = chars.length, i = 0; i < n2; ++i) {
            char c2;
            switch (i % 5) {
                case 0: {
                    c2 = 'H';
                    break;
                }
                case 1: {
                    c2 = '\u0014';
                    break;
                }
                case 2: {
                    c2 = '\u001a';
                    break;
                }
                case 3: {
                    c2 = '\u000f';
                    break;
                }
                default: {
                    c2 = 'D';
                    break;
                }
            }
            chars[i] = (char)(chars[i] ^ c2);
        }
        return new String(chars).intern();
    }
}
