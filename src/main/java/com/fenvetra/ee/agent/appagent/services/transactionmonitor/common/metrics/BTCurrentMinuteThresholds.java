/*
 * Holds the slow and very-slow thresholds in force for a business transaction, together with their
 * messages and display strings, the transaction id and caller chain they apply to, a moving
 * average and a stall message. deepCopy builds a new holder through the setters, and toString
 * prints only the two numeric thresholds.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointEntry;
import com.fenvetra.ee.agent.debug.AgentDebugSerializable;

import java.util.List;

public class BTCurrentMinuteThresholds implements AgentDebugSerializable {
    /**
     * Package-private, so classes in this package can set the thresholds directly as well as
     * through the setters.
     */
    int slowThreshold;
    int verySlowThreshold;
    String slowMessage;
    String verySlowMessage;
    String slowThresholdForDisplay;
    String verySlowThresholdForDisplay;
    /**
     * Set only together with txId, through setTransactionId.
     */
    private List<ExitPointEntry> callerChain;
    private long txId;
    private float movingAverage;
    private String stallMessage;
    /**
     * Two masked labels that toString places around the thresholds: strings[1] comes first, and
     * strings[0] goes between the two numbers.
     */
    private static final String[] strings = {unmask(""), unmask("")};

    /**
     * Copies every field except stallMessage, which stays null in the copy; the caller chain list
     * is passed by reference, so the copy and this object share it.
     */
    public BTCurrentMinuteThresholds deepCopy() {
        BTCurrentMinuteThresholds thresholds = new BTCurrentMinuteThresholds();
        thresholds.setSlowThreshold(this.slowThreshold);
        thresholds.setVerySlowThreshold(this.verySlowThreshold);
        thresholds.setSlowMessage(this.slowMessage);
        thresholds.setVerySlowMessage(this.verySlowMessage);
        thresholds.setSlowThresholdForDisplay(this.slowThresholdForDisplay);
        thresholds.setVerySlowThresholdForDisplay(this.verySlowThresholdForDisplay);
        thresholds.setMovingAverage(this.movingAverage);
        thresholds.setTransactionId(this.txId, this.callerChain);
        return thresholds;
    }

    public String toString() {
        // For thresholds 500 and 1500, the result is strings[1], then 500, then strings[0], then
        // 1500.
        return strings[1] +
               this.slowThreshold +
               strings[0] +
               this.verySlowThreshold;
    }

    public int getSlowThreshold() {
        return this.slowThreshold;
    }

    public void setSlowThreshold(int slowThreshold) {
        this.slowThreshold = slowThreshold;
    }

    public int getVerySlowThreshold() {
        return this.verySlowThreshold;
    }

    public void setVerySlowThreshold(int verySlowThreshold) {
        this.verySlowThreshold = verySlowThreshold;
    }

    public String getSlowMessage() {
        return this.slowMessage;
    }

    public void setSlowMessage(String slowMessage) {
        this.slowMessage = slowMessage;
    }

    public String getVerySlowMessage() {
        return this.verySlowMessage;
    }

    public void setVerySlowMessage(String verySlowMessage) {
        this.verySlowMessage = verySlowMessage;
    }

    public String getSlowThresholdForDisplay() {
        return this.slowThresholdForDisplay;
    }

    public void setSlowThresholdForDisplay(String slowThresholdForDisplay) {
        this.slowThresholdForDisplay = slowThresholdForDisplay;
    }

    public String getVerySlowThresholdForDisplay() {
        return this.verySlowThresholdForDisplay;
    }

    public void setVerySlowThresholdForDisplay(String verySlowThresholdForDisplay) {
        this.verySlowThresholdForDisplay = verySlowThresholdForDisplay;
    }

    public float getMovingAverage() {
        return this.movingAverage;
    }

    public void setMovingAverage(float movingAverage) {
        this.movingAverage = movingAverage;
    }

    /**
     * Transaction id and caller chain are always set as a pair, so they describe the same
     * transaction.
     */
    public void setTransactionId(long txid, List<ExitPointEntry> callerChain) {
        this.txId = txid;
        this.callerChain = callerChain;
    }

    public long getTransactionId() {
        return this.txId;
    }

    public List<ExitPointEntry> getCallerChain() {
        return this.callerChain;
    }

    public void setStallMessage(String stallMessage) {
        this.stallMessage = stallMessage;
    }

    public String getStallMessage() {
        return this.stallMessage;
    }

    // Reverses the XOR mask applied to the string constants.
    private static String unmask(String s) {
        // Works on a copy of the string's characters. The key depends on the position modulo 5, so
        // index 0 uses 55 and index 6 uses 62; XOR with the same key twice restores a character.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 62;
                    break;
                case 2:
                    key = 76;
                    break;
                case 3:
                    key = 111;
                    break;
                default:
                    key = 124;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
