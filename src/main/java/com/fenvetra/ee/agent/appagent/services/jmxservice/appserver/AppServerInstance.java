/*
 * Holds the values for one application-server entry: the constructor fills all fields except the
 * version, which only setVersion sets. Identity rests on the name alone, since equals and hashCode
 * both use it, so name must be non-null for either to work. toString renders most fields with
 * fixed labels and, as a side effect, may flip the shared AgentFlags.toggle that other classes
 * read.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver;

import com.fenvetra.ee.agent.util.AgentFlags;

public final class AppServerInstance
{

    private String name;
    private String version;
    private String domain;
    private String home;
    private String binPath;
    private String scriptPath;
    /**
     * Derived in the constructor from whether scriptPath is non-null; neither value has a setter,
     * so both stay fixed afterwards.
     */
    private boolean scriptPathSet = false;
    private boolean secure = false;
    /**
     * The only constructor overwrites this initializer, so the constructor argument decides the
     * value.
     */
    private boolean enabled = true;

    private static final String[] DECODED_STRINGS = new String[]{decode("".toCharArray()), decode("".toCharArray()), decode("".toCharArray()), decode("".toCharArray()), decode("".toCharArray()), decode("".toCharArray()), decode("".toCharArray()), decode("".toCharArray())};

    public AppServerInstance(String name, String domain, String home, String binPath, String scriptPath, boolean secure, boolean enabled)
    {
        this.name = name;
        this.domain = domain;
        this.home = home;
        this.binPath = binPath;
        this.scriptPath = scriptPath;
        this.scriptPathSet = this.scriptPath != null;
        this.secure = secure;
        this.enabled = enabled;
    }

    public String getName()
    {
        return name;
    }

    public String getDomain()
    {
        return domain;
    }

    public String getHome()
    {
        return home;
    }

    public String getBinPath()
    {
        return binPath;
    }

    public String getScriptPath() {
        return scriptPath;
    }

    public boolean hasScriptPath() {
        return scriptPathSet;
    }

    public String getVersion()
    {
        return version;
    }

    /**
     * A numeric value such as 8.5 parses, so version becomes the name joined with 8.5. A value
     * such as v9 fails to parse and is stored unchanged, and null makes parseFloat throw, so
     * version becomes null.
     */
    public void setVersion(String version) {
        try {
            // numeric versions are prefixed with the instance name
            Float.parseFloat(version);
            this.version =  this.name + "" + version;
        } catch (Exception e) {
            this.version = version;
        }
    }

    public boolean isSecure()
    {
        return secure;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AppServerInstance that = (AppServerInstance) o;

        // Throws NullPointerException when this name is null; a null name on the other object just
        // compares unequal.
        if (!name.equals(that.name)) return false;
        return true;
    }

    @Override
    public int hashCode()
    {
        return name.hashCode();
    }

    @Override
    public String toString()
    {
        // Captured before the string is built; when AgentFlags.state is non-zero, the shared flag
        // is set to the opposite of this value, so each such call flips it.
        boolean b = AgentFlags.toggle;
        StringBuilder sb = new StringBuilder();
        // Entry 6 follows each value as a separator; version, secure and enabled are not included.
        sb.append(DECODED_STRINGS[7]).append(DECODED_STRINGS[0]).append(name).append(DECODED_STRINGS[6]).append(DECODED_STRINGS[5]).append(domain).append(DECODED_STRINGS[6]).append(DECODED_STRINGS[1]).append(scriptPath).append(DECODED_STRINGS[6]).append(DECODED_STRINGS[3]).append(scriptPathSet).append(DECODED_STRINGS[6]).append(DECODED_STRINGS[2]).append(home).append(DECODED_STRINGS[6]).append(DECODED_STRINGS[4]).append(binPath).append(DECODED_STRINGS[6])
        ;String s = sb.toString();
        if (AgentFlags.state != 0) {
            AgentFlags.toggle = !b;
        }
        return s;
    }

    /**
     * Uses the same positional XOR scheme as AppServerConfigReader, but with its own five masks
     * and no single-character pre-step; the passed array is modified in place.
     */
    private static String decode(char[] chars) {
        int len = chars.length;
        for (int i=0; i<len; i++) {
            int mask;
            switch(i%5) {
                case 0:  mask = 0x3f; break;
                case 1:  mask = 0x49; break;
                case 2:  mask = 0x50; break;
                case 3:  mask = 0x2a; break;
                default: mask = 0x65; break;
            };
            chars[i] = (char)(chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
