/*
 * Intercepts WebSocket exit calls for transaction monitoring. Each intercepted call gets a
 * WebSocketCallContext wrapping the invoked object, snapshots are always active and a backend is
 * always required, and the result handler is a shared no-op. Per-block entry and exit capture are
 * both reported off, and captureEntry does nothing. captureExit copies the call's detail label,
 * when present, onto the snapshot exit call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExecutionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public class WebSocketExitInterceptor extends ExitCallInterceptor
  {
    private static final int interceptorId;
    private static final String name;
    private static final String description;

    

    /**
     * A new state object is created per intercepted call; only this interceptor and the invoked
     * object are passed on, the other arguments are unused.
     */
    @Override
    protected ExitCall createExitCallState(TransactionContext2 txC, ExitCallInterceptor eCI, Object invoked, String className, String methodName, Object[] args, int block)
      {
        return new WebSocketCallContext(this, invoked);
      } 


    @Override
    public int getInterceptorId()
      {
        return interceptorId;
      } 

    @Override
    public String getName()
      {
        return name;
      } 

    @Override
    public String getDescription()
      {
        return description;
      } 


    @Override
    protected boolean isSnapshotActive()
      {
        return true;
      }

    @Override
    protected boolean requiresBackend(ExitCall eC)
      {
        return true;
      }


    @Override
    protected ExitCallResult createHandler(Object invoked, String className, String methodName, Object[] args, Throwable thrown, Object retVal, ExecutionContext executionContext,
                                           ExitCall eC)
      {
        // The shared no-op result means this interceptor does no extra work when the call returns.
        return NoOpExitCall.getInstance();
      }

    @Override
    protected boolean shouldCaptureEntry(int block)
      {
        // Returns false for every block id.
        return false;
      }

    @Override
    protected boolean shouldCaptureExit(int block)
      {
        return false;
      }

    @Override
    protected void captureEntry(Object invoked, String className, String methodName, Object[] args, Throwable thrown, Object retVal, TransactionContext4 session, int block)
      {
      }

    @Override
    protected void captureExit(ExitCall eC, Object invoked, String className, String methodName, Object[] args, Throwable thrown, Object retVal, SnapshotExitCall seC)
      {
        // Other exit call types are ignored, and a null label leaves the snapshot's detail string
        // unchanged.
        if (eC instanceof WebSocketCallContext)
          {
            WebSocketCallContext wSocketCall = (WebSocketCallContext) eC;
            String label = wSocketCall.getDetail();
            if (label != null)
              {
                seC.setDetailString(label);
              }
          }
      } 

    @Override
    protected TransactionExitPointType getExitPointType()
      {
        return TransactionExitPointType.WEBSOCKET;
      }



    
    static
      {
      description = "";
      name = "";

      // The id is the constant's position in the registry enum, so reordering those constants
      // changes it.
      interceptorId = FastInterceptorClassRegistry.Id.WebSocketExitInterceptor.ordinal();
      }

  }
