/*
 * Builds ResolvedCall objects by taking one from ResolvedCallPool and overwriting all four fields,
 * so no value left over from an earlier use survives. The helpers fill unused parts with empty
 * strings; for example createForName("Foo", t) gives a call whose toString() is "Foo".
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.constants.CallType;

/** Creates {@link ResolvedCall}s from the pool. */
public class ResolvedCallFactory {

    public static ResolvedCall create(String className, String label, String methodName, CallType callType) {
        ResolvedCall call = ResolvedCallPool.obtain();
        call.set(className, label, methodName, callType);
        return call;
    }

    public static ResolvedCall createWithPrefix(String prefix, String className, String label, String methodName,
                                                CallType callType) {
        // The prefix is joined to the class name with no separator added, so "a." and "B" give
        // "a.B".
        return create(prefix + className, label, methodName, callType);
    }

    public static ResolvedCall createWithLabel(String label, String name, CallType callType) {
        return create("", label, name, callType);
    }

    public static ResolvedCall createForName(String name, CallType callType) {
        return create(name, "", "", callType);
    }
}
