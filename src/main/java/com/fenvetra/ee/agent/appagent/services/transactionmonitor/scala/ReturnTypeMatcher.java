/*
 * Interceptor that accepts a method when the return-type part of its descriptor equals the string
 * given to the constructor. equals and hashCode depend only on the class, so two matchers with
 * different return types still count as equal.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BaseInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;

/**
 * Matches a {@link MethodDescriptor} by return type.
 */
@Deprecated
class ReturnTypeMatcher extends BaseInterceptor
{
    private String returnType;

    public ReturnTypeMatcher( String returnType )
    {
        this.returnType = returnType;
    }

    public boolean isInstrumentable( MethodDescriptor md )
    {
        boolean result = false;
        if ( md != null )
        {
            String descriptor = md.getDescriptor();
            if ( descriptor != null )
            {
                // The text after the last ')' is the return type; for "(I)V" the ')' is at index 2
                // and substring(3) is "V". A descriptor with no ')' gives -1 and one whose ')' is
                // at index 0 gives 0, and both are rejected.
                int i = descriptor.lastIndexOf( ')' );
                if ( i > 0 )
                    result = returnType.equals( descriptor.substring( i + 1 ) );
            }
        }

        return result;
    }

    public void ensureLoaded() throws ClassNotFoundException
    {
        // Loads the MethodDescriptor class ahead of use.
        Class.forName( MethodDescriptor.class.getName() );
    }

    @Override
    public int hashCode()
    {
        return getClass().hashCode();
    }

    @Override
    public boolean equals( Object obj )
    {
        return ( obj != null && obj.getClass().equals( getClass() ) );
    }
}
