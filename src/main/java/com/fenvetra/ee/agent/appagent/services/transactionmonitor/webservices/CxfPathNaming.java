package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * How many segments of a CXF endpoint's path name its business transaction.
 */
public final class CxfPathNaming {
    private static volatile int segmentCount = WebServicesMonitorService.DEFAULT_SEGMENT_COUNT;

    private CxfPathNaming() {
    }

    public static void setSegmentCount(int count) {
        segmentCount = count;
    }

    /** The first segments of the path, as many as the segment count says. */
    public static String name(String path) {
        StringBuilder name = new StringBuilder();
        int taken = 0;
        for (String segment : path.split("/")) {
            if (!segment.isEmpty() && taken++ < segmentCount) {
                name.append('/').append(segment);
            }
        }
        return name.toString();
    }
}
