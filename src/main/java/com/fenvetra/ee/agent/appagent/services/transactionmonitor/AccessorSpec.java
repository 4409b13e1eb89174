package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * How a value is read from or written to an object by reflection: through a method (with a key argument of the
 * key type when it takes one, and a value argument of the value type when it writes) or through a field.
 */
public class AccessorSpec {
    private final String methodName;
    private final String fieldName;
    private final Class keyType;
    private final Class valueType;
    private final String keyValue;

    public AccessorSpec(String methodName, String fieldName, Class keyType, Class valueType, String keyValue) {
        this.methodName = methodName;
        this.fieldName = fieldName;
        this.keyType = keyType;
        this.valueType = valueType;
        this.keyValue = keyValue;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** The type of the key argument of the method; null when the method takes none. */
    public Class getKeyType() {
        return keyType;
    }

    public Class getValueType() {
        return valueType;
    }

    /** The key that a read passes to the method. */
    public String getKeyValue() {
        return keyValue;
    }

    private String className;
    private String alias;
    private boolean storeOnly;

    /** The class of the objects that the accessor applies to; none when any object may take it. */
    public String getClassName() {
        return className;
    }

    /** The method that a check reads through before a write: the accessor's method. */
    public String getAccessorName() {
        return getMethodName();
    }

    /** The type of the argument of that check: the key type. */
    public Class getTargetClass() {
        return getKeyType();
    }

    /** The argument of that check: the key. */
    public String getSignature() {
        return getKeyValue();
    }

    /** The name under which a read correlation value is known; none when it has no other name. */
    public String getAlias() {
        return alias;
    }

    /** Whether a read correlation value is only kept for the thread's exit calls, not used to continue a transaction. */
    public boolean isStoreOnly() {
        return storeOnly;
    }
}
