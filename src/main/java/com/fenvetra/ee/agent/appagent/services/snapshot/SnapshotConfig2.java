/*
 * Holds one snapshot configuration: an enabled flag, a name, an optional SnapshotPolicy, an
 * optional SnapshotPolic2 strategy and a tag. Each constructor fills a subset of these fields and
 * leaves the rest at false or null. The strategy and tag have no setters, so only the constructors
 * can set them. toString reports the name after one static label when enabled, and a second label
 * alone when disabled; decryptString decodes both labels while the class initializes.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;

public class SnapshotConfig2 {
    private boolean enabled;
    private String name;
    private SnapshotPolicy policy;
    private SnapshotPolic2 strategy;
    private String tag;
    /**
     * Built during class initialization before defaultInstance below, because static fields
     * initialize in textual order.
     */
    private static final String[] labels = new String[]{SnapshotConfig2.decryptString("".toCharArray()), SnapshotConfig2.decryptString("".toCharArray())};
    /**
     * Shared instance from the no-argument constructor, so it starts disabled with every reference
     * field null, and setter calls on it are seen by all code that reads it.
     */
    public static SnapshotConfig2 defaultInstance = new SnapshotConfig2();

    public SnapshotConfig2() {
    }

    public SnapshotConfig2(boolean enabled, String name) {
        this.enabled = enabled;
        this.name = name;
    }

    public SnapshotConfig2(boolean enabled, String name, String tag) {
        this.enabled = enabled;
        this.name = name;
        this.tag = tag;
    }

    public SnapshotConfig2(boolean enabled, String name, SnapshotPolic2 strategy) {
        this.enabled = enabled;
        this.name = name;
        this.strategy = strategy;
    }

    public SnapshotConfig2(boolean enabled, String name, SnapshotPolicy policy, SnapshotPolic2 strategy, String tag) {
        this.enabled = enabled;
        this.name = name;
        this.policy = policy;
        this.strategy = strategy;
        this.tag = tag;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Null unless the three-argument strategy constructor or the five-argument constructor
     * supplied a value.
     */
    public SnapshotPolic2 getStrategy() {
        return this.strategy;
    }

    public SnapshotPolicy getPolicy() {
        return this.policy;
    }

    public void setPolicy(SnapshotPolicy policy) {
        this.policy = policy;
    }

    public String getTag() {
        return this.tag;
    }

    @Override
    public String toString() {
        // When enabled, a null name is concatenated as the text "null"; when disabled the name is
        // ignored.
        if (this.enabled) {
            return labels[0] + this.name;
        }
        return labels[1];
    }

    // Decodes a string masked with a repeating five-key XOR.
    private static String decryptString(char[] encryptedStringChars) {
        // Aliases the argument, so the caller's array is overwritten in place. For example, the
        // character at index 7 takes the case 2 key because 7 % 5 is 2.
        char[] decodedCharArray = encryptedStringChars;
        int charArrayLength = decodedCharArray.length;
        int charTempChar = 0;
        for (int index = 0; charArrayLength > index; ++index) {
            charTempChar = decodedCharArray[index];
            switch (index % 5) {
                case 0: {
                    charTempChar ^= 0x3F;
                    break;
                }
                case 1: {
                    charTempChar ^= 0xC;
                    break;
                }
                case 2: {
                    charTempChar ^= 0x6C;
                    break;
                }
                case 3: {
                    charTempChar ^= 0x4A;
                    break;
                }
                default: {
                    charTempChar ^= 0x72;
                }
            }
            decodedCharArray[index] = (char)charTempChar;
        }
        return new String(decodedCharArray).intern();
    }
}
