/*
 * Gives every interceptor of the agent a fixed integer id with no table: enum constants take their
 * ordinal as their id, and the static getters hand out the ids that follow the last constant. The
 * extra ids are computed from the size of the enum, so the two ranges never overlap. Any code that
 * stores or compares these ids relies on the enum's order staying the same.
 */
package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

/**
 * The fixed interceptor ids: each interceptor of the agent reports the ordinal of its {@link Id}
 * constant, or one of the ids past the enum that the getters below hand out.
 */
public class FastInterceptorClassRegistry {

    /** One constant for each interceptor with a fixed id. */
    public enum Id {
        /**
         * An id is the constant's ordinal, so ActionInvocationInterceptor is 0 and each later
         * constant is one more than the one before it. Inserting, removing or reordering a
         * constant changes the id of every constant after it and also moves all thirteen extra
         * ids.
         */
        ActionInvocationInterceptor, Akka210RemoteActorIncomingCorrelationInterceptor, Akka210RemoteProtocolTransactionDecorator, Akka220HeaderPropagationInterceptor,
        Akka220RemoteProtocolTransactionDecorator, AkkaConsumerInterceptor, AkkaExitPointInterceptor, AkkaLocalActorConsumerInterceptor,
        AkkaMarkerInterceptor, ApacheAsyncHTTPTransactionDecorator, ApacheHTTP43TransactionDecorator, ApacheHTTP4TransactionDecorator,
        ApacheHttpNioInterceptor, AsyncExitPointStartInterceptor, AsyncHandOffExecutionInterceptor, AsyncRibbonExitPointStartInterceptor,
        Axis2ServiceInterceptor, AxisHTTPCorrelationInterceptor, AxisServiceInterceptor, BeanResolveInterceptor,
        BindingUnmarshalInterceptor, BoundHotspotInterceptor, CQLErrorInterceptor, CQLRemotingIncomingCorrelationInterceptor,
        CQLRemotingMessageMarkerInterceptor, CQLRemotingOutgoingCorrelationInterceptor, CQLRemotingResponseExitInterceptor, CQLRemotingTransactionContinuationInterceptor,
        CXFServiceInterceptor, CassandraBatchMutateExitPointInterceptor, CassandraGetCountExitPointInterceptor, CassandraGetExitPointInterceptor,
        CassandraGetIndexedSlicesExitPointInterceptor, CassandraGetRangeSlicesExitPointInterceptor, CassandraGetSliceExitPointInterceptor, CassandraInsertExitPointInterceptor,
        CassandraMultigetCountExitPointInterceptor, CassandraMultigetSliceExitPointInterceptor, CassandraRemoveExitPointInterceptor, CassandraSetKeyspaceInterceptor,
        CastorClassDescriptorResolverInterceptor, ClassInstanceCreationInterceptor, CleanupInterceptor, CommonsLog4jLoggerMessageInterceptor,
        CompletionListenerInterceptor, CustomCorrelationIncomingInterceptor, CustomCorrelationMarkerInterceptor, CustomCorrelationOutgoingInterceptor,
        CustomOOTBExitPointInterceptor, CustomReceiverInterceptor, CustomXMLExitInterceptor, DBCamIntegrationPreparedStatementInterceptor,
        /**
         * Ordinals go on line by line, four to a line: DBCamIntegrationStatementInterceptor, the
         * first constant here, is the 53rd constant, so its id is 52.
         */
        DBCamIntegrationStatementInterceptor, DOM4JXPathEvaluator, Datastax1ExitPointInterceptor, DatastaxExitPointInterceptor,
        DispatcherServletInterceptor, DocumentParseInterceptor, EJBInterceptor, ETELatencyDemarcatorInterceptor,
        EUMGrailsAttributeBindInterceptor, EUMJspServiceMarker, EUMVelocityAttributeBindInterceptor, ForkingThreadInstanceTrackerInterceptor,
        ForkingThreadRunTrackerInterceptor, GenericTransactionMethodSplitter, GlassfishLifecycleEventInterceptor, GlueHTTPCorrelationInterceptor,
        GlueJavaToSOAPCallInterceptor, HTTPClientGetInterceptor, HTTPResponseTimeInterceptor, HotspotInterceptor,
        InfinispanExitInterceptor, InitialContextInterceptor, JAXWSRIServiceInterceptor, JBossJRMPServerCorrelationInterceptor,
        JBossRemoting3ServerCorrelationInterceptor, JBossRemotingServerCorrelationInterceptor, JBossWSEntryInterceptor, JBossWSServiceInterceptor,
        JDBCConnectionRollbackInteceptor, JDBCGetConnectionInteceptor, JDBCIdentificationInterceptor, JDBCPreparedStatementBindInterceptor,
        JDBCPreparedStatementCloseInterceptor, JDBCPreparedStatementInterceptor, JDBCResultSetCloseInterceptor, JDBCResultSetInterceptor,
        JDBCStatementInterceptor, JDBCUpdateBatchInteceptor, JDKHTTPTransactionDecorator, JMSEntryMarkerInterceptor,
        JRMPExitPointInterceptor, JRubyHttpCorrelationInterceptor, JRubyNetHttpExitInterceptor, JSONBindingInterceptor,
        JdbcPreparedStatementIdInterceptor, JdbcStatementIdInterceptor, LeafSamplingInterceptor, LocalPOJOEntryPointInterceptor,
        Log4j2LoggerMessageInterceptor, Log4jAppenderInterceptor, Log4jLoggerMessageInterceptor, LogbackAppenderInterceptor,
        LogbackFormattedMessageInterceptor, LoopReportInterceptor, MessageListenerInterceptor, MongoDBCommandFailedListenerInterceptor,
        MongoDBCommandStartListenerInterceptor, MongoDBCommandSucceededListenerInterceptor, MongoDBLastDitchCleanupInterceptor, NamingManagerInterceptor,
        NingAsyncHttpExitInterceptor, Oc4JHTTPCorrelationInterceptor, OracleOSBHTTPResponseTimeInterceptor, POJOEntryPointInterceptor,
        PauseClockInterceptor, PlayCookiesCorrelationRetrieverInterceptor, PlayEntryPointInterceptor, PlayForJavaHttpErrorCodeInterceptor,
        PlayForScalaHttpErrorCodeInterceptor, PlayFrameworkEntryPointInterceptor, PlayResponseInterceptor, RabbitMqClientCorrelationInterceptor,
        RabbitMqConsumerInterceptor, RabbitMqExitPointInterceptor, RibbonHttpErrorInterceptor, SLF4JLoggerMessageInterceptor,
        /**
         * SNSExitInterceptor is the 129th constant, so its id is 128.
         */
        SNSExitInterceptor, SOAPIncomingInterceptor, SOAPOutgoingInterceptor, SQSEntryPoint,
        SQSExitPointInterceptor, SQSSendMessageBatchExitInterceptor, ScalaInstrumentationDisablingInterceptor, SelfServiceSocketBindInterceptor,
        SelfServiceSocketListenerInterceptor, ServleRequestInterceptor, ServletEUMContextInitInterceptor, ServletInterceptor,
        ShutdownInterceptor, SocketOutputStreamWrite2Interceptor, SprayEntryPointInterceptor, SprayErrorCodeInterceptor,
        SprayExitPointInterceptor, SpringAmqpConsumerInterceptor, SpringBeanInterceptor, SpringControllerInterceptor,
        SpringIntegrationMessageChannelExitInterceptor, SpringIntegrationMessageHandlerEntryInterceptor, SpringIntegrationReceiveEntryEnclosingMarkerInterceptor, SpringIntegrationReceiveEntryInterceptor,
        SpringIntegrationReceiveLoopEntryInterceptor, SpringRESTClientInterceptor, SpringRMIClientCorrelationInterceptor, SpringRMIEntryPointInterceptor,
        SpringWSInterceptor, SpringWSInterceptorPost2dot0, Struts2ResultInterceptor, StrutsActionProxyInterceptor,
        SynapseCallbackExecutionInterceptor, SynapseCallbackIdentificationInterceptor, SynapseContextCloneInterceptor, SynapseHttpCorrelationInterceptor,
        SynapseHttpDecorator, SynapseHttpNioDecorator, SynapseServerWorkerCorrelationInterceptor, SynapseWebServiceInterceptor,
        SynpaseHttpInterceptor, ThriftBinaryProtocolCorrelationReaderInterceptor, ThriftBinaryProtocolCorrelationWriterInterceptor, ThriftEntryPointInterceptor,
        ThriftExitPointInterceptor, ThriftMessageWriteBeginInterceptor, ThriftReadFieldBeginInterceptor, TibcoBWServletTransportDriverTransactionDecorator,
        TurboExitPointInterceptor, TurboPOJOIdentifier, WASIIOPServerCorrelationInterceptor, WASJAXRPCServiceInterceptor,
        WASJAXWSServiceInterceptor, WLSEJBInterceptor, WLSHTTPCorrelationInterceptor, WLSIIOPServerCorrelationInterceptor,
        WLSJAXRPCServiceInterceptor, WLSRMIClientCorrelationInterceptor, WebMethodsBrokerEntry, WebMethodsBrokerExit,
        WebMethodsHTTPClientInterceptor, WebMethodsServerCorrelationInterceptor, WebMethodsTransactionDecorator, WebSocketExitInterceptor,
        /**
         * XFireServiceInterceptor is the last of the 195 constants, so its id is 194, the highest
         * id the enum gives.
         */
        WebSocketOnOpenInterceptor, WebSocketReceiveInterceptor, XFireServiceInterceptor
    }

    /**
     * Returns the first id past the enum: with 195 constants, Id.values().length is 195, so this
     * id is 195, one above the last ordinal. Each call to Id.values() builds a new array, but the
     * length is the same on every call, so the result is constant.
     */
    public static int getTransactionMonitoringInterceptorId() {
        return Id.values().length + 0;
    }

    /**
     * Returns the enum size plus one, so 196 with 195 constants.
     */
    public static int getCustomAsyncExitInterceptorId() {
        return Id.values().length + 1;
    }

    /**
     * Returns the enum size plus two, so 197.
     */
    public static int getInfoPointInterceptorId() {
        return Id.values().length + 2;
    }

    /**
     * Returns the enum size plus three, so 198. This id belongs to no enum constant and to no
     * other getter here.
     */
    public static int getInterceptorId() {
        return Id.values().length + 3;
    }

    /**
     * Returns the enum size plus four, so 199.
     */
    public static int getCallStackInterceptorId() {
        return Id.values().length + 4;
    }

    /**
     * Returns the enum size plus five, so 200.
     */
    public static int getCustomInterceptorId() {
        return Id.values().length + 5;
    }

    /**
     * Returns the enum size plus six, so 201.
     */
    public static int getExecutionTraceInterceptorId() {
        return Id.values().length + 6;
    }

    /**
     * Returns the enum size plus seven, so 202. getTransactionMonitoringInterceptorId returns 195,
     * a different id, though the two names are close.
     */
    public static int getTransactionMonitorInterceptorId() {
        return Id.values().length + 7;
    }

    /**
     * Returns the enum size plus eight, so 203.
     */
    public static int getActivityProducerInProcessCorrelationInterceptorId() {
        return Id.values().length + 8;
    }

    /**
     * Returns the enum size plus nine, so 204.
     */
    public static int getActivityProducerMultiExitInterceptorId() {
        return Id.values().length + 9;
    }

    /**
     * Returns the enum size plus ten, so 205.
     */
    public static int getActivityProcessingLoopInterceptorId() {
        return Id.values().length + 10;
    }

    /**
     * Returns the enum size plus eleven, so 206. The next getter's id follows it directly.
     */
    public static int getMultithreadStartInterceptorId() {
        return Id.values().length + 11;
    }

    /**
     * Returns the enum size plus twelve, so 207, the highest id in this class. Together the ids
     * run without gaps from 0 to 207, and all of them move up by one if a constant is added to the
     * enum.
     */
    public static int getMultithreadEndInterceptorId() {
        return Id.values().length + 12;
    }
}
