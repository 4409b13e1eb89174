/*
 * Forms a tree of allocation nodes. Each node names a class, method, file and line, and holds a
 * call type, an allocation count and size, and its child nodes. Only setters exist, and each
 * stores its argument as given.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.constants.CallType;

/** A node of a process snapshot's allocation graph: where memory was allocated, how often and how much. */
public class AllocationElement {
    private String klass;
    private String method;
    private String fileName;
    private int lineNumber;
    private CallType type;
    private long count;
    private long size;
    /**
     * numChildren is stored apart from children and is not computed from the array's length, so
     * the two are set separately.
     */
    private int numChildren;
    private AllocationElement[] children;

    public void setKlass(String klass) {
        this.klass = klass;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public void setType(CallType type) {
        this.type = type;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setNumChildren(int numChildren) {
        this.numChildren = numChildren;
    }

    public void setChildren(AllocationElement[] children) {
        this.children = children;
    }
}
