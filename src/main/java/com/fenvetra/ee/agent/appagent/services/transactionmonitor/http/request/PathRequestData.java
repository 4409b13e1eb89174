/*
 * Holds an HTTP request whose path is handed in at init instead of read through the accessor,
 * while other request data still come from HttpRequestData. The request key is always empty, and
 * with no target the target class falls back to this class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

public class PathRequestData extends HttpRequestData
{
    private String path;
    private static final String HEADER;

    /**
     * Arguments go to super.init in its order, so request becomes the object the accessor reads
     * and sendTarget the target; referrer is stored as the key but getRequestKey hides it.
     */
    public PathRequestData init(Object request, Object sendTarget, String referrer, String requestPath)
    {
        super.init(request, sendTarget, referrer);
        this.path = requestPath;
        return this;
    }

    @Override
    public void reset()
    {
        // Clearing path after the base reset keeps a later init on this instance from showing the
        // old path.
        super.reset();
        this.path = null;
    }

    @Override
    public String getPath()
    {
        // No lazy accessor read: null until init sets it, and the base getDisplayName sees this
        // value through the override.
        return this.path;
    }

    @Override
    public String getRequestKey()
    {
        return "";
    }

    @Override
    public String getTargetClassName()
    {
        if (this.target == null) {
            return "";
        }
        return this.target.getClass().getName();
    }

    @Override
    public Class getTargetClass()
    {
        if (this.target == null) {
            return PathRequestData.class;
        }
        return this.target.getClass();
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append(HEADER);
        sb.append('\n').append(super.toString()).append('\n');
        sb.append(']');
        return sb.toString();
    }

    static
    {
        // XORs each character with a repeating five-value key.
        char[] c = "".toCharArray();
        for (int i = 0; i < c.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 77;
                    break;
                case 1:
                    key = 80;
                    break;
                case 2:
                    key = 3;
                    break;
                case 3:
                    key = 72;
                    break;
                default:
                    key = 127;
                    break;
            }
            c[i] = ((char)(c[i] ^ key));
        }
        HEADER = new String(c).intern();
    }
}
