package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

/**
 * The protobuf field number of the Akka remote message field whose write marks the thread
 * ({@link MarkerStateInterceptor}). No proto file or generated class here holds that field, so
 * the number is none that a tag can carry: the marker is never set until it is given.
 */
final class MarkerIds {

    static int MARKER_ID = -1;

    private MarkerIds() {
    }
}
