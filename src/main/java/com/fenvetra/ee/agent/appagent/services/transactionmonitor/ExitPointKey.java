package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * An exit point of the backend discovery rules: its exit-point type and subtype, under which the
 * rules of that exit point are grouped.
 */
class ExitPointKey {
    private final String type;
    private final String subType;

    ExitPointKey(String type, String subType) {
        this.type = type;
        this.subType = subType;
    }

    public String getType() {
        return type;
    }

    public String getSubType() {
        return subType;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ExitPointKey)) {
            return false;
        }
        ExitPointKey key = (ExitPointKey) other;
        return equal(type, key.type) && equal(subType, key.subType);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        return 31 * (type == null ? 0 : type.hashCode()) + (subType == null ? 0 : subType.hashCode());
    }

    @Override
    public String toString() {
        return subType == null ? type : type + '/' + subType;
    }
}
