/*
 * Collects the error details recorded for one request in two lazily created bounded collections,
 * and adds to the request's metrics counter. addEntry fills the first collection and reports each
 * non-null detail to the monitor's metrics reporter. addErrorEntry fills a second, synchronized
 * collection, wrapping plain details in WrappedErrorEntry. describeEntries, hasMarkedEntries and
 * getAllEntries read the first collection and then the second. markFinished or markError makes
 * hasMarkedEntries return true whatever is stored, and reset drops both collections and clears
 * that flag so the buffer can be reused.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.WrappedErrorEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricsReporter;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.BoundedCollection;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class MetricsBuffer
{
    private static Logger log;
    private final TransactionContext context;
    private final TransactionMonitor services;
    private final AgentConfiguration config;

    /**
     * Null until the first non-null addEntry call, so readers must treat null as "nothing
     * recorded".
     */
    private Collection<ErrorDetails> entries;
    /**
     * Null until the first non-null addErrorEntry call; it is created under this buffer's lock and
     * wrapped as a synchronized collection.
     */
    private Collection<ErrorEntry> errorEntries;
    /**
     * Once true, hasMarkedEntries answers true without looking at any entry.
     */
    private boolean finished;
    private static final String[] strings;
    static {
        // Table of messages used for the collection labels and the error log, filled before the
        // logger is assigned.
        String[] strings2 = new String[4];
        strings2[0] = xorDecode(toXorChars(""));
        strings2[1] = xorDecode(toXorChars(""));
        strings2[2] = xorDecode(toXorChars(""));
        strings2[3] = xorDecode(toXorChars(""));

        strings = strings2;
        log = Logger.getLogger((xorDecode(toXorChars(""))));
    }

    public MetricsBuffer(TransactionContext context, TransactionMonitor services, AgentConfiguration config) {
        this.context = context;
        this.finished = false;
        this.services = services;
        this.config = config;
    }

    public void incrementCount()
    {
        // Without a transaction context there is no counter to add to, so the call is ignored.
        if (context != null)
        {
            addToCount();
        }
    }

    public boolean addEntry(ErrorDetails errorDetail)
    {
        if (null == errorDetail) {
            // A null detail counts as accepted: nothing is created, reported or stored.
            return true;
        }
        if (null == this.entries) {
            // Created with bounds 4 and 2000 under SILENT_FAIL_BOUND_EXCEEDED; the monitor and
            // configuration are passed through to the collection.
            this.entries = new BoundedCollection(4, 2000,
                    BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED, strings[0], strings[1],
                    this.services, this.config);
        }

        MetricsReporter metricsCollector = this.services.getMetricsReporter();
        if (null != metricsCollector) {
            // The error is reported before add is called, so it is counted even if the bounded
            // collection does not store it.
            metricsCollector.recordError();
        }
        return this.entries.add(errorDetail);
    }

    private void addToCount()
    {
        context.getMetrics().getCounter().add(1L);
    }

    public String describeEntries() {
        boolean altFlow = AgentFlags.ALT_FLOW;
		try
        {
            StringBuilder sb = null;

            // Detail strings are joined with no separator. The result is null when neither
            // collection exists, and an empty string when a collection exists but holds nothing.
            if (this.entries != null)
            {
                sb = new StringBuilder();
                for (ErrorDetails errorDetail : entries) {
                    sb.append(errorDetail.getDetailString());
                    // With ALT_FLOW set, only the first element of each collection is appended.
                    if (altFlow)
                        break;
                }
            }

            if (this.errorEntries != null)
            {
                if (null == sb) {
                    sb = new StringBuilder();
                }
                for (ErrorDetails errorDetail : errorEntries) {
                    sb.append(errorDetail.getDetailString());
                    if (altFlow)
                        break;
                }

                return sb.toString();
            }
            return null == sb ? null : sb.toString();
        }
        catch (Throwable t) {
            // Any failure, including one thrown by a detail's getDetailString, is logged, and the
            // method then returns null.
            log.error(strings[2], t);
        }

        return null;
    }

    public boolean hasMarkedEntries() {
        boolean altFlow = AgentFlags.ALT_FLOW;
		if (this.finished) {
            return true;
        }

        if (null != this.entries) {
            for (ErrorDetails errorDetail : entries) {
                if (errorDetail.isMarked())
                    return true;
                if (altFlow)
                    break;
            }
        }

        if (null != this.errorEntries) {
            for (ErrorDetails errorDetail : errorEntries) {
                // An error entry makes the buffer marked only if its count is positive as well as
                // its mark being set.
                if ((errorDetail.getCount() > 0L) && (errorDetail.isMarked()))
                    return true;
                if (altFlow)
                    break;
            }
        }

        return false;
    }

    public Collection<ErrorDetails> getAllEntries()
    {
        if (null == this.errorEntries) {
            // Returns the live first collection, which may be null, rather than a copy.
            return this.entries;
        }

        // Example: 3 entries and 2 error entries give a list sized 5, with the entries first.
        ArrayList l = new ArrayList(this.errorEntries.size() + (this.entries != null ? this.entries.size() : 0));
        if (this.entries != null) {
            CollectionUtil.addAll(l, this.entries);
        }

        CollectionUtil.addAll(l, this.errorEntries);

        return l;
    }

    public void addErrorEntry(ErrorDetails errorDetails, String name) {
        if (null == errorDetails)
            return;
        
        // Lazily created under lock on first use
        if (null == this.errorEntries)
        {
            // The null test is repeated inside the lock so that two threads cannot each create a
            // collection and lose one thread's additions.
            synchronized (this)
            {
                if (null == this.errorEntries) {
                    this.errorEntries = CollectionUtil.synchronizedCollection(new BoundedCollection(2000, strings[0], strings[3]));
                }
            }
        }

        if ((errorDetails instanceof ErrorEntry)) {
            // An ErrorEntry is stored as it is; other details are wrapped together with the given
            // name.
            CollectionUtil.add(this.errorEntries, (ErrorEntry)errorDetails);
            if (!AgentFlags.ALT_FLOW)
                return; 
        }
        CollectionUtil.add(this.errorEntries, new WrappedErrorEntry(errorDetails, name));
    }

    public void markFinished()
    {
        this.finished = true;
    }

    /** Marks the request as failed, whatever errors were collected for it. */
    public void markError()
    {
        // Sets the same finished flag as markFinished.
        markFinished();
    }

    public void reset()
    {
        // Drops both collections rather than clearing them, so later additions start in fresh
        // collections.
        this.entries = null;
        this.errorEntries = null;
        this.finished = false;
    }

    /**
     * A one-character input gets an extra XOR with 32 before xorDecode runs.
     */
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 32;
        return chars;
    }

    private static String xorDecode(char[] chars) {
        // Each char is XORed with one of five keys, chosen by its index modulo 5, and the result
        // is interned.
        for(int i=0; i<chars.length;i++) {
            switch (i%5) {
            case 0:	chars[i]^=0x60; break;
            case 1:	chars[i]^=0x75; break;
            case 2:	chars[i]^=0x73; break;
            case 3:	chars[i]^=0x5; break;
            default: chars[i]^=0x20; break;
			}
        }
        return new String(chars).intern();
    }

}
