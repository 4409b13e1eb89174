/*
 * Keeps a per-thread token in disabledFlag while an outermost intercepted call is running, and
 * uses the identity of that token to tell the outermost call apart from nested ones.
 * onMethodBeginTracked stores a new token only when the slot is empty and returns it as the call's
 * state; onMethodEndTracked clears the slot only when it is handed that same token back. Every
 * begin therefore needs its matching end callback, which shouldCallOnMethodEnd requests.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;

/**
 * Marks the current thread while an intercepted method is running, so that
 * other instrumentation can check {@link #isInstrumentationDisabled()} and
 * skip its work. Only the outermost call sets and clears the mark.
 */
public class ScalaInstrumentationDisablingInterceptor extends AbstractInterceptor
{

    
    private static final int interceptorId;
    private static final String interceptorName;
    private static final String interceptorDescription;
    static final Object DISABLED_MARKER;
    static final Object ENABLED_MARKER;
    /**
     * Holds the outermost active call's token, or null when no such call is active on this thread.
     */
    private static final ThreadLocal<Object> disabledFlag;

    @Override
    public Object onMethodBeginTracked(final Object invokedObject, final String signature, final String it, final Object[] params, final int jvmHandle) {       
    	Object startState;    	
    	final Object cachedFlag;
    	
    	// Nested calls get ENABLED_MARKER as their state, which never equals a stored token, since
    	// each token is a fresh Object, so their end leaves the mark in place.
    	startState = ENABLED_MARKER;
    	final boolean fastFail;
        
		cachedFlag = disabledFlag.get();
		fastFail = (cachedFlag == null);        	
    	if(fastFail) {
    		disabledFlag.set(startState = new Object());
    	}    	
    	
        return startState;
    }

    @Override
    public void onMethodEndTracked(final Object invokedObject, final Object returnValue, final String it, final String signature, final Object[] params, final Throwable throwableThrown, final Object state, final int jvmHandle) {
		
    	final boolean fastFail;
        
		// Example: outer begin stores token A; inner begin returns ENABLED_MARKER; inner end
		// compares that with A and keeps A; outer end matches A and clears the slot.
		fastFail = (state == disabledFlag.get());        
		if(fastFail) {
			disabledFlag.set(null);
		}
       
		return;        
    }

    /**
     * True while a tracked call that set the mark on this thread has not yet ended.
     */
    final static boolean isInstrumentationDisabled() {
    	return !(disabledFlag.get() == null);    
    }

            
    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return interceptorName;
    }

    @Override
    public String getDescription() {
        return interceptorDescription;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        // Without end callbacks the token would never be cleared and the thread would stay marked.
        return true;
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    static {        
        // decode the obfuscated string constants
        char[] chars = "".toCharArray();
        // XORs each char with one of five keys chosen by index modulo 5; the same loop below
        // builds the name.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 63;
                    break;
                case 1:
                    key = 57;
                    break;
                case 2:
                    key = 126;
                    break;
                case 3:
                    key = 113;
                    break;
                default:
                    key = 103;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        final String s = new String(chars).intern();
        interceptorDescription = s;
        chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 63;
                    break;
                case 1:
                    key = 57;
                    break;
                case 2:
                    key = 126;
                    break;
                case 3:
                    key = 113;
                    break;
                default:
                    key = 103;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        final String s2 = new String(chars).intern();
        interceptorName = s2;
        // The id is the ordinal of this class's entry in the registry enum, so reordering that
        // enum changes it.
        interceptorId = FastInterceptorClassRegistry.Id.ScalaInstrumentationDisablingInterceptor.ordinal();
                        
        
        DISABLED_MARKER = new Object();
        ENABLED_MARKER = new Object();
        disabledFlag = new ObjectSlot();
    }
}
