/*
 * Supplies a response handler that stands for no response: it has no body, content type or result,
 * reports failure and offers no retry. Only its name carries data, built once at class load by XOR
 * over a string table.
 */
package com.fenvetra.ee.agent.appagent.kernel;

public class NullResponseHandler extends com.fenvetra.ee.util.httpclient.ResponseHandler {
    private static final String responseName;

    static {
        String[] encodedNames = new String[]{
                "" };
        char[] charsToDecrypt = encodedNames[0].toCharArray();
        int getLength = charsToDecrypt.length;
        // XORs each char with a five-value repeating key
        for (int b = 0; getLength > b; b++) {
            char c = charsToDecrypt[b];
            char xorKey;
            switch (b % 5) {
                case 0:
                    xorKey = 0xC;
                    break;
                case 1:
                    xorKey = 0x65;
                    break;
                case 2:
                    xorKey = 0x71;
                    break;
                case 3:
                    xorKey = 0x12;
                    break;
                default:
                    xorKey = 69;
            }
            charsToDecrypt[b] = (char) (c ^ xorKey);
        }
        responseName = new String(charsToDecrypt).intern();
    }

    @Override
    public String getName() {
        // Every handler returns the same interned name.
        return responseName;
    }

    @Override
    public byte[] getBody() {
        return null;
    }

    @Override
    public boolean isSuccess() {
        // Reports failure, and isRetryable returning false signals no retry.
        return false;
    }

    @Override
    public String getContentType() {
        return null;
    }

    @Override
    public boolean isRetryable() {
        return false;
    }

    @Override
    public Object getResult() {
        return null;
    }
}
