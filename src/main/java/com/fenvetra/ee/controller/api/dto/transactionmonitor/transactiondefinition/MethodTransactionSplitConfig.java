/*
 * Only getters are defined, so within this class the fields keep their Java defaults of 0, null
 * and false. The class name is a StringMatch condition, while the method name is a plain string.
 * The getter chain is an array of names, returned as the stored reference.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/** How a servlet business transaction is split by a method argument or return value. */
public class MethodTransactionSplitConfig {
    private int argumentIndex;
    private int argumentLength;
    private StringMatch className;
    private String methodName;
    private String[] recursiveGetter;
    private boolean returnType;

    public int getArgumentIndex() {
        return argumentIndex;
    }

    public int getArgumentLength() {
        return argumentLength;
    }

    public StringMatch getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String[] getRecursiveGetter() {
        return recursiveGetter;
    }

    public boolean isReturnType() {
        return returnType;
    }
}
