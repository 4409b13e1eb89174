/*
 * Intercepts Spring controller calls to open a servlet-type transaction entry point and to feed
 * snapshot data. createEntryPoint builds the entry point from the HttpRequestData component of the
 * transaction context, naming it after the Spring bean resolved from the target's class.
 * propagateSnapshotState then registers that bean with the snapshot service and copies the parent
 * request's URI into the current snapshot request. Constant strings are produced at class load by
 * decode, which XORs each character against a five-value cycle from keyFor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

public class SpringControllerInterceptor extends AbstractTransactionInterceptor {
	
	 /**
	  * Taken from the ordinal of the SpringControllerInterceptor constant, so the id follows that
	  * constant's position in the Id enum.
	  */
	 private static final int interceptorId = FastInterceptorClassRegistry.Id.SpringControllerInterceptor.ordinal();

    public int getInterceptorId() {
    	        return interceptorId;
    	    }
    
    private static final String attributeKey = decode("");
    public static final String beanPrefix = decode("");
    private static final String name = decode("");
    
    private static final String description = decode("");

    
    @Override
    protected TransactionContext4 createEntryPoint(TransactionContext2 ctx, Object invocationTarget, String clazz, String method, Object[] args, int paramSelector) {
        
        // With no invocation target, no entry point is created and null is returned.
        if (invocationTarget != null) {
            // The first argument is treated as the request, so args must hold at least one
            // element.
            Object request = args[0];
            HttpRequestData servletData = (HttpRequestData) ctx.getComponent(HttpRequestData.class);
            String beanName = SpringBeanInterceptor.resolveName(invocationTarget.getClass().getName());

            // Falls back to the intercepted class name when no bean name is resolved for the
            // target's class.
            return servletData.init(request, invocationTarget, beanName != null ? beanName : clazz);
        }
        return null;
    }
    
    @Override
    public TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.SERVLET;
    }

  @Override
    protected void propagateSnapshotState(TransactionContext2 txContext, String operation, TransactionContext4 entryPointData) {

        // The entry point data must be an HttpRequestData, or this cast throws ClassCastException.
        Object bean = ((HttpRequestData)entryPointData).getTarget();
        if (bean == null) return;

        String beanName = SpringBeanInterceptor.resolveName(bean.getClass().getName());
        if (beanName != null) {
        	// The bean's class is registered as a SPRING_BEAN call under beanPrefix joined to the
        	// bean name; this step is skipped when no name resolves.
        	TransactionMonitorAgentService.getTransactionMonitor().getSnapshotService().register(bean.getClass().getName(), CallType.SPRING_BEAN, beanPrefix+beanName);
        }

        // Each of these three lookups ends the method quietly on null. The URI attribute is
        // therefore added only when a parent request context, its HTTP data and a current snapshot
        // request all exist.
        TransactionContext3 parent = txContext.getRequestContext();
        if (parent == null) return;

        HttpRequestData req = parent.getHttpRequestData();
        if (req == null) return;

        SnapshotRequest sr = TransactionMonitorAgentService.getTransactionMonitor().getSnapshotService().getCurrentRequest();
        if (sr == null) return;

        sr.addAttribute(attributeKey, req.getRequestUri());
    }

    public String getName() {

        return name;    
    }

    public String getDescription() {
        return description;
    }

    /**
     * Same scheme as in the other services, but with this class's own key cycle. For example,
     * index 7 gives 7 % 5 = 2, so that character is XORed with 0x33.
     */
    private static String decode(final String s) {
        char[] chars = s.toCharArray();
        final int charsLength = chars.length;
        for (int i = 0; i < charsLength; i++) {
            char[] cArr = chars;
            int j = i;
            cArr[j] = (char) (cArr[j] ^ keyFor(i));
        }
        return new String(chars).intern();
    }

    private static int keyFor(int i) {
        int k = 0;
        switch (i % 5) {
            case 0:
                k = 0x07;
                break;
            case 1:
                k = 0x5C;
                break;
            case 2:
                k = 0x33;
                break;
            case 3:
                k = 0x0C;
                break;
            default:
                k = 0x50;
                break;
        }
        return k;
    }
}
