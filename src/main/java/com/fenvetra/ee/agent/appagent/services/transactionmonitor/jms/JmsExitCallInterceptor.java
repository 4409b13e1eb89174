/*
 * Handles JMS calls for transaction monitoring in two ways: it ends or begins distributed
 * transactions around calls on intercepted classes, and it records JMS exit calls with their
 * destination type and name. onMethodBegin ends the continuing or originating transaction the
 * thread holds before the call proceeds. onMethodEnd reads a correlation property from the
 * returned message to continue that transaction, or otherwise begins an originating one named from
 * the operation and destination. Destination details are found by reflection in
 * populateDestination and stored on the per-call ExitCallContext, which getExitPointEntry and
 * recordExitCall both fetch from the transaction monitor. RuntimeFlags.alternateFlow decides in
 * several places whether a branch returns early or carries on into the next one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.appdynamics.apm.appagent.api.AgentDelegate;
import com.appdynamics.apm.appagent.api.ITransactionDemarcator;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExecutionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ClassicTransactionDemarcator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallMatch;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;

public class JmsExitCallInterceptor extends AbstractExitCallInterceptor {

    /**
     * Every use below picks an entry by fixed index, so the order of entries must not change.
     */
    private static final String[] strings = {
            decode(decodeToChars("")),
            decode(decodeToChars("")),
            decode(decodeToChars("")),
            decode(decodeToChars("")),
            decode(decodeToChars("")),
            decode(decodeToChars("")),
            decode(decodeToChars("")),
            decode(decodeToChars("")),
            decode(decodeToChars("")),
            decode(decodeToChars("")),
            decode(decodeToChars("")),
            decode(decodeToChars("")),
            decode(decodeToChars("")),
            decode(decodeToChars("")),
            decode(decodeToChars("")),
            decode(decodeToChars("")),
            decode(decodeToChars("")),
            decode(decodeToChars("")),
            decode(decodeToChars("")),
            decode(decodeToChars("")),
            decode(decodeToChars("")),
            decode(decodeToChars("")),
            decode(decodeToChars("")),
            decode(decodeToChars("")),
            decode(decodeToChars("")),
            decode(decodeToChars("")),
            decode(decodeToChars("")),
            decode(decodeToChars("")),
            decode(decodeToChars("")),
            decode(decodeToChars(""))
    };
    private static Logger logger = Logger.getLogger(decode(decodeToChars("")));

    /**
     * Returned as-is by getName and getDescription.
     */
    private static final String name = decode(decodeToChars(""));
    private static final String description = decode(decodeToChars(""));

    /**
     * Class names whose methods drive transaction demarcation in onMethodBegin and onMethodEnd;
     * filled once in the static block and afterwards only read, through isInterceptedClass.
     */
    private static final Set<String> interceptedClassNames = new HashSet<String>();

    static {
        interceptedClassNames.add(decode(decodeToChars("")));
        interceptedClassNames.add(decode(decodeToChars(""))); 
        interceptedClassNames.add(decode(decodeToChars("")));
    }

    /**
     * This hook and isTrackingEnabled answer true unconditionally, so entry resolution and
     * tracking are always on for this interceptor.
     */
    @Override
    protected boolean shouldResolveEntry() {
        return true;
    }

    @Override
    protected boolean isTrackingEnabled() {
        return true;
    }

    /**
     * Each intercepted call gets a fresh ExitCallContext bound to this interceptor;
     * getExitPointEntry and recordExitCall later cast the monitor's current exit call back to this
     * type.
     */
    @Override
    protected ExitCall createExitCall(MethodExecutionEnvironment methodExecutionEnvironment) {
        return new ExitCallContext(this);
    }

    @Override
    public void onMethodBegin(MethodExecutionEnvironment methodExecutionEnvironment)
    {
        // Read once into a local so every branch below sees the same flag value for the whole
        // call.
        boolean instrument = RuntimeFlags.alternateFlow;
        TransactionContext2 transactionContext = TransactionMonitorAgentService.getTransactionMonitor().getTransactionContext();

        // Demarcation work happens only when the thread already carries an external transaction;
        // otherwise control goes straight to the exit-call clearing at the end.
        if (transactionContext.getExternalTransaction() != null)
        {
            ITransactionDemarcator demarcator = AgentDelegate.getTransactionDemarcator();
            // Without a demarcator, or with the classic one, nothing is ended, and neither the
            // base hook nor the clearing step runs.
            if (demarcator == null)
            {
                logger.debug(strings[2]);
                return;
            } else if (demarcator instanceof ClassicTransactionDemarcator)
            {
                logger.debug(strings[1]);
                return;
            }
            
	      	// On an intercepted class with demarcation enabled, the thread's transaction is ended
	      	// before the call proceeds; any other class only gets the base-class begin handling.
	      	if (this.isInterceptedClass(methodExecutionEnvironment.getClassName()) && transactionContext.isDemarcationEnabled())
	       {
	            // A continuing request is ended first; with alternateFlow off that is all, but
	            // with it on the originating transaction is also ended and the base begin hook
	            // runs.
	            if (transactionContext.getExternalTransaction().isContinuingRequest()) {
	                demarcator.endContinuingTransactionAndRemoveCurrentThread();
	                if(!instrument) return;
	            }
	            demarcator.endOriginatingTransactionAndRemoveCurrentThread();
	            if(instrument) super.onMethodBegin(methodExecutionEnvironment);
            }
            else
            	super.onMethodBegin(methodExecutionEnvironment);
            
            // With alternateFlow off, a thread holding an external transaction never reaches the
            // clearing step below.
            if(!instrument) return;
        }
        
        // Clears any exit call the monitor still holds as current.
        if (transactionContext != null && TransactionMonitorAgentService.getTransactionMonitor().getCurrentExitCall() != null)
        {
            TransactionMonitorAgentService.getTransactionMonitor().clearExitCallState();
        }
    }

    @Override
    public void onMethodEnd(MethodExecutionEnvironment methodExecutionEnvironment)
    {
        boolean instrument = RuntimeFlags.alternateFlow;
        TransactionContext2 transactionContext = TransactionMonitorAgentService.getTransactionMonitor().getTransactionContext();
        // With an external transaction the base end hook runs first; the demarcation below also
        // runs only under alternateFlow.
        if (transactionContext.getExternalTransaction() != null)
        {
             super.onMethodEnd(methodExecutionEnvironment);
             if(!instrument) return;
        }
        
        if (this.isInterceptedClass(methodExecutionEnvironment.getClassName()))
        {
            // The return value is treated as the message; a null return ends handling with no
            // transaction begun.
            Object message = methodExecutionEnvironment.getReturnValue();
            if (message == null) {
                return;
            }

            ITransactionDemarcator demarcator = AgentDelegate.getTransactionDemarcator();
            if (demarcator == null)
            {
                logger.debug(strings[2]);
                return;
            } else if (demarcator instanceof ClassicTransactionDemarcator)
            {
                logger.debug(strings[1]);
                return;
            }

            // A non-null value means the message carries a transaction to continue.
            String correlationHeader = extractCorrelationHeader(message);

            if (correlationHeader != null)
            {
                // The continued transaction stays open only when demarcation is enabled; otherwise
                // it is ended at once, and with alternateFlow off the method returns.
                demarcator.beginContinuingTransactionAndAddCurrentThread(correlationHeader, null);
                if (transactionContext.isDemarcationEnabled()) {
                    return;
                }
                demarcator.endContinuingTransactionAndRemoveCurrentThread();
                if(!instrument) return;
            }

            // This begin can only run when no header was found, because a header together with
            // enabled demarcation already returned above, so an originating transaction starts
            // only for messages without correlation data.
            if (transactionContext.isDemarcationEnabled())
            {
                demarcator.beginOriginatingTransactionAndAddCurrentThread(buildTransactionName(methodExecutionEnvironment), null);
            }
        }
    }

    private boolean isInterceptedClass(String className) {
        // Also true for every class while the monitor's intercept-all switch is on.
        return interceptedClassNames.contains(className) || TransactionMonitorAgentService.getTransactionMonitor().isInterceptAllEnabled();   
    }

    /**
     * Produces operation, a space, then destination name, skipping either part when empty; e.g.
     * operation "receive" and destination "orders" give "receive orders", an empty operation gives
     * just "orders", and both empty give an empty name.
     */
    private String buildTransactionName(MethodExecutionEnvironment me)
    {
        // A throwaway ExitCallBase is filled from the return value, target and method name only so
        // its operation and destination can be read.
        ExitCallBase call = new ExitCallBase();
        call.populate(me.getReturnValue(),
                me.getInvokedObject(), me.getMethodName(), logger);

        StringBuilder nameBuff = new StringBuilder();
        if (StringUtils.isNotEmpty(call.getOperation()))
        {
            nameBuff.append(call.getOperation());
            nameBuff.append(" ");
        }

        DestinationInfo destInfo = call.getDestination();
        if (destInfo != null && StringUtils.isNotEmpty(destInfo.getName())) {
            nameBuff.append(destInfo.getName());
        }

        return nameBuff.toString();
    }

    /**
     * Any exception from the reflective read is logged at debug level and turned into null, which
     * onMethodEnd treats as no header.
     */
    private String extractCorrelationHeader(Object message)
    {
        String correlationId = null;

        try
        {
            correlationId = JmsReflectionUtil.getStringProperty(message, strings[19]);
            if (logger.isDebugEnabled())
            {
                logger.debug(strings[21] + correlationId + "");
            }
        } catch (Exception e)
        {
            logger.debug(strings[20], e);
            return null;
        }

        return correlationId;
    }

    /**
     * Resolves the real JMS target, tags the current exit call with its provider and destination,
     * and wraps the invocation and context in a JmsExitCall.
     */
    @Override
    protected ExitCallMatch getExitPointEntry(MethodExecutionEnvironment i_invocation, ExecutionContext i_executionContext) {

        Object invocationTarget = i_invocation.getInvokedObject();

        Class invokedClass = invocationTarget.getClass();
        // When the target's class is the one named by strings[23], the object held in its
        // strings[24] field is used instead; if that read fails the outer object is kept and only
        // unexpected failures are logged.
        if (invokedClass.getName().equals(strings[23])) {
            try {
                invocationTarget = ReflectionUtil.getValue(invocationTarget, strings[24]);
            }
            catch (ReflectionException2 reflectionException) {
                if (!reflectionException.isExpected())
                    logger.warn(strings[22], reflectionException);
            }
        }

        // Relies on the monitor's current exit call being the ExitCallContext made by
        // createExitCall; the provider is looked up from the class name of the possibly unwrapped
        // target.
        ExitCallContext context = (ExitCallContext) TransactionMonitorAgentService.getTransactionMonitor().getCurrentExitCall();
        context.setProvider(JmsDestinationNames.lookupName(invocationTarget.getClass().getName()));

        populateDestination(invocationTarget, context);
        
        return new JmsExitCall(i_invocation, context);
    }

    /**
     * Any exception here, including one from a null name reaching the equals check, is logged as
     * an error, and this call then leaves the context's type and name as they were.
     */
    private void populateDestination(Object currentTarget, ExitCallContext jmsExitCallContext) {
        boolean instrument = RuntimeFlags.alternateFlow;
        try {
            
         // Wrapper targets go to populateQueueOrTopic; with alternateFlow off that result is
         // final, with it on the generic checks below also run and overwrite it.
         if (isJmsWrapper(currentTarget)) {

            populateQueueOrTopic(currentTarget, jmsExitCallContext);
            if (!instrument) return;
         }

            MessageDestinationType destinationType = MessageDestinationType.UNKNOWN;
            // strings[4] acts as the not-yet-known marker that the fallback below tests for.
            String destinationName = strings[4];

            boolean matchedQueue = ReflectionUtil.isInstanceOf(strings[17], currentTarget);
            if (matchedQueue) {
                destinationType = MessageDestinationType.QUEUE;
                destinationName = (String) ReflectionUtil.invokeChain(currentTarget, new String[]{strings[12], strings[8]});
            }
            // Normally a queue match skips the topic check; under alternateFlow it runs anyway, so
            // an object matching both ends up as TOPIC.
            if ((!matchedQueue || instrument) && ReflectionUtil.isInstanceOf(strings[13], currentTarget)) {
                destinationType = MessageDestinationType.TOPIC;
                destinationName = (String) ReflectionUtil.invokeChain(currentTarget, new String[]{strings[11], strings[14]});
            }

            // Fallback when the name is still the marker: the type is TOPIC if the lowercased
            // description contains strings[6] and QUEUE otherwise, and the name comes from a
            // second chained field.
            if (destinationName.equals(strings[4])) {
                String destinationDescription = (String) ReflectionUtil.getChainedValue(currentTarget, new String[]{strings[15], strings[9]});

                if (logger.isDebugEnabled())
                    logger.debug(strings[16] + destinationDescription + " " + destinationName);

                if (destinationDescription != null) {
                    if (destinationDescription.toLowerCase().contains(strings[6])) {
                        destinationType = MessageDestinationType.TOPIC;
                    }
                    else {
                        destinationType = MessageDestinationType.QUEUE;
                    }
                    destinationName = (String) ReflectionUtil.getChainedValue(currentTarget, new String[]{strings[15], strings[7]});
                    if (logger.isDebugEnabled())
                        logger.debug(strings[10] + destinationName);

                    // An empty fallback name reverts to the marker value.
                    if (StringUtils.isEmpty(destinationName)) {
                        destinationName = strings[4];
                    }
                }
            }

            jmsExitCallContext.setDestinationType(destinationType);
            jmsExitCallContext.setDestinationName(destinationName);

        } catch (Exception e) {
            logger.error(strings[5] + currentTarget + "", e);
        }
    }

    /**
     * Exact class-name match, so subclasses of the wrapper class are not treated as wrappers.
     */
    private boolean isJmsWrapper(Object currentTarget) {
        return strings[18].equals(currentTarget.getClass().getName());
    }

    /**
     * Reads the destination through a two-step call chain and asks it whether it is a queue and
     * whether it is a topic; a null from either Boolean getter fails on unboxing, and that
     * exception reaches populateDestination's catch.
     */
    private void populateQueueOrTopic(Object currentTarget, ExitCallContext jmsExitCallContext) throws ReflectionException2 {
        Object destination = ReflectionUtil.invokeChain(currentTarget, new String[]{strings[29], strings[28]});
        Boolean queue = (Boolean) ReflectionUtil.invokeBooleanGetter(destination, strings[27]);
        MessageDestinationType type = MessageDestinationType.UNKNOWN;

        if (queue) {
            type = MessageDestinationType.QUEUE;
            // With alternateFlow off a queue is final and the topic check is skipped; with it on,
            // a destination that also reports topic ends up as TOPIC.
            if (!RuntimeFlags.alternateFlow) {
                String destinationName = (String) ReflectionUtil.invokeMethod(destination, strings[26]);
                jmsExitCallContext.setDestinationType(type);
                jmsExitCallContext.setDestinationName(destinationName);
                return;
            }
        }

        // Reached for non-queues, or for every destination under alternateFlow; if neither flag is
        // set the type stays UNKNOWN.
        Boolean topic = (Boolean) ReflectionUtil.invokeBooleanGetter(destination, strings[25]);
        if (topic) {
            type = MessageDestinationType.TOPIC;
        }

        String destinationName = (String) ReflectionUtil.invokeMethod(destination, strings[26]);
        jmsExitCallContext.setDestinationType(type);
        jmsExitCallContext.setDestinationName(destinationName);

    }

    /**
     * Declares no snapshot support; startSnapshot below throws if it is called anyway.
     */
    @Override
    protected boolean isSnapshotEligible() {
        return false;
    }

    @Override
    protected void startSnapshot(MethodExecutionEnvironment methodExecutionEnvironment, TransactionContext4 referenceExitClosure) {
        throw new UnsupportedOperationException(strings[3]);
    }

    /**
     * Fills the destination lazily when the context has no detail yet, e.g. when
     * getExitPointEntry's lookup did not set one, then copies the detail onto the snapshot exit
     * call.
     */
    @Override
    protected void recordExitCall(MethodExecutionEnvironment i_invocation,
                                     SnapshotExitCall i_snapshotExit) {
        ExitCallContext context = (ExitCallContext) TransactionMonitorAgentService.getTransactionMonitor().getCurrentExitCall();
        Object invocationTarget = i_invocation.getInvokedObject();
        if (context.getDestinationDetail() == null) {
            populateDestination(invocationTarget, context);
        }

        String detail = context.getDestinationDetail();

        if (logger.isDebugEnabled()) {
            logger.debug(strings[0] + detail + "");
        }

        i_snapshotExit.setDetailString(detail);

    }
                
    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.JMS;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    // Decodes the encoded string constants of this class.
    private static char[] decodeToChars(String enc) {
        char[] result = enc.toCharArray();
        // Only a one-char input is changed, by a fixed XOR mask; empty or longer input passes
        // through as is.
        if(result.length == 1) result[0] ^= 0x53;
        return result; 
    }

    /**
     * XORs each char in place with one of five keys chosen by its position mod 5, then interns the
     * text so equal constants share one instance.
     */
    private static String decode(char[] enc) {
        char[] result = enc;
        for(int i = 0, j = result.length; i < j; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 112;
                    break;
                case 2:
                    key = 68;
                    break;
                case 3:
                    key = 102;
                    break;
                default:
                    key = 83;
                    break;
            }
            result[i] = (char) (result[i] ^ key); 
        }
        return new String(result).intern();
    }

}
