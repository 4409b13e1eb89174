package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/** Hands out call-graph elements and takes back the working memory of flattened ones. */
public class CallElementPool {

    public static CallElement obtain() {
        return new CallElement();
    }

    /** The element stays in its graph; only its child list, copied by {@link CallElement#flatten()}, goes. */
    public static void recycle(CallElement element) {
        if (element != null) {
            element.releaseChildList();
        }
    }
}
