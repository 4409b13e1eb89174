/*
 * Cleanup hook bound to one SnapshotManager4. Each run asks the owner's session manager to process
 * completed snapshots and then expire stale entries, and then runs the owner's check. Any
 * Throwable from these steps is caught and logged as a warning, so it never escapes run.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.util.javaspecific.CleanupHook;

class SnapshotRunnable implements CleanupHook {
    private final SnapshotManager4 owner;

    SnapshotRunnable(SnapshotManager4 owner) {
        this.owner = owner;
    }

    public void run() {
        try {
            // If this step or the next one throws, the steps after it are skipped for this run,
            // and the catch below logs the failure.
            SnapshotManager4.getSessionManager(this.owner).checkCompletedSnapshots();
            SnapshotManager4.getSessionManager(this.owner).expireStaleEntries();
            SnapshotManager4.runCheck(this.owner);
        }
        catch (Throwable e) {
            SnapshotManager4.getLogger().warn(warnMessage, e);
        }
    }

    // Decodes a string masked with a repeating five-key XOR.
    private static String decryptString(char[] encryptedStringChars) {
        char[] decodedCharArray = encryptedStringChars;
        int charArrayLength = decodedCharArray.length;
        int charTempChar = 0;
        for (int index = 0; charArrayLength > index; ++index) {
            charTempChar = decodedCharArray[index];
            switch (index % 5) {
                case 0: {
                    charTempChar ^= 0x7C;
                    break;
                }
                case 1: {
                    charTempChar ^= 0x53;
                    break;
                }
                case 2: {
                    charTempChar ^= 0x30;
                    break;
                }
                case 3: {
                    charTempChar ^= 0x35;
                    break;
                }
                default: {
                    charTempChar ^= 0x3F;
                }
            }
            decodedCharArray[index] = (char)charTempChar;
        }
        return new String(decodedCharArray).intern();
    }

    /**
     * Decoded once when the class initializes and used as the warning text for failures in run.
     */
    private static final String warnMessage = decryptString("".toCharArray());
}
