/*
 * Detects a JBoss server by scanning the live threads returned by getAllThreads. Each thread name
 * is checked against the regular expressions in threadNamePatterns. For a thread whose name
 * matches, the class of the bottom stack frame, where the thread began, is checked against the
 * JBoss main-class pattern. detect returns AppServerTypeBasedOnMainClass.JBOSS on a hit and null
 * when no thread qualifies.
 */
package com.fenvetra.ee.agent.appagent.kernel.selfservice;

import com.fenvetra.ee.agent.util.AgentFlags;

/**
 * JBoss detection strategy. Looks for threads with specific names whose outermost stack frame matches the JBoss main class.
 */
class JBossDetector extends AppServerDetector {

    /**
     * Regular expressions that String.matches tests against whole thread names; each entry is
     * decoded by xorChars when the class loads.
     */
    private static final String[] threadNamePatterns = new String[] {
        xorChars(""),
        xorChars("")
    };


    /**
     * Regular expression for the class name of a thread's outermost frame, taken from the JBOSS
     * constant itself.
     */
    private static final String jbossClassPattern = AppServerTypeBasedOnMainClass.JBOSS.getMainClassPattern();

    @Override
    AppServerTypeBasedOnMainClass detect() {
        int flowControl = AgentFlags.flowControl;
        AppServerTypeBasedOnMainClass result = null;
        Thread[] threadArray = getAllThreads();
        for(Thread t : threadArray){
            // Null entries in the thread array are skipped rather than dereferenced.
            if (t == null) {
                if(flowControl != 0) break;
                continue;
            }
            for( String namePattern : JBossDetector.threadNamePatterns){
                if(t.getName().matches(namePattern)){
                    StackTraceElement[] stackTrace = t.getStackTrace();
                    // The last element of getStackTrace is the frame the thread started in. The
                    // length check excludes the empty trace that Thread returns for a thread that
                    // has not started or has ended.
                    if(stackTrace != null && stackTrace.length > 0 && stackTrace[stackTrace.length-1].getClassName().matches(jbossClassPattern)){
                        result = AppServerTypeBasedOnMainClass.JBOSS;
                        if(flowControl == 0){
                            return result;
                        }
                    }
                }
                if(flowControl != 0) break;
            }

            if(result != null && flowControl == 0){
                return result;
            }
            if(flowControl != 0) break;
        }
        return result;
    }

    // strings are stored XOR-encoded
    private static String xorChars(String s) {
        // Each character is XORed with one of five keys chosen by index mod 5, so index 7 uses the
        // key of case 2. Applying the function twice gives back the input, and the result is
        // interned.
        char[] chars = s.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 82;
                    break;
                case 1:
                    key = 106;
                    break;
                case 2:
                    key = 59;
                    break;
                case 3:
                    key = 29;
                    break;
                default:
                    key = 96;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
