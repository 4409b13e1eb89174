package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * Entry of a call that a CXF endpoint serves: the call is named from its endpoint's path, cut to the
 * segment count that {@link CxfPathNaming} keeps.
 */
public class CxfEndpointInterceptor extends WebServiceEntryPointHandler {
    private static final InterceptorDelegate handler = new InterceptorDelegate() {
        public ReflectiveNameSource createCall(Object invoked, String className, String methodName, Object[] params) {
            return new CxfPathNameSource(new WebServiceNameSource(params != null && params.length > 0 ? params[0] : invoked));
        }
    };

    @Override
    protected InterceptorDelegate createCallFactory() {
        return handler;
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    public String getDescription() {
        return getClass().getName();
    }

    /** The endpoint's names, its endpoint name being its path cut to the segment count. */
    static class CxfPathNameSource implements ReflectiveNameSource {
        private final ReflectiveNameSource source;

        CxfPathNameSource(ReflectiveNameSource source) {
            this.source = source;
        }

        public String getServiceName() {
            return source.getServiceName();
        }

        public String getOperationName() {
            return source.getOperationName();
        }

        public String getEndpointName() {
            String path = source.getEndpointName();
            return path == null ? null : CxfPathNaming.name(path);
        }

        public String getNamespace() {
            return source.getNamespace();
        }

        public String getPortName() {
            return source.getPortName();
        }

        public String getAddress() {
            return source.getAddress();
        }
    }
}
