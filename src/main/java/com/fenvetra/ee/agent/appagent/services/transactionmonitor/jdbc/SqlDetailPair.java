/*
 * Holds a key and a detail string, with equality and hashing based on the key alone. Two pairs
 * with the same key but different details are therefore equal and collide in hash sets and maps.
 * toString joins the key and the detail with a separator computed once when the class loads. Code
 * in the package creates instances through the three-argument constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

class SqlDetailPair {
    private String key;
    private String detail;
    private static final String separator;

    /**
     * A null key is not rejected here, but equals and hashCode would then throw
     * NullPointerException.
     */
    private SqlDetailPair(String key, String detail) {
        this.key = key;
        this.detail = detail;
    }

    public String getKey() {
        return this.key;
    }

    public String getDetail() {
        return this.detail;
    }

    @Override
    public String toString() {
        return this.key + separator + this.detail;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SqlDetailPair) {
            SqlDetailPair that = (SqlDetailPair) obj;
            // Only the keys are compared; the detail is ignored.
            return this.key.equals(that.getKey());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return this.key.hashCode();
    }

    // package-level access to the private constructor
    SqlDetailPair(String key, String detail, Object marker) {
        this(key, detail);
    }

    static {
        // Each char is XORed with a key chosen by its index modulo 5, once when the class loads.
        char[] chars = "".toCharArray();
        int len = chars.length;
        for (int i = 0; i < len; i++) {
            char c = chars[i];
            int m;
            switch(i % 5) {
                case 0: m = 104; break;
                case 1: m = 98; break;
                case 2: m = 86; break;
                case 3: m = 94; break;
                default: m = 118; break;
            }
            chars[i] = (char) ((int) c ^ m);
        }

        String str = new String(chars);
        separator = str.intern();
    }
}
