package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTCurrentMinuteThresholds;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;

/**
 * Simple holder for pairing a ThresholdCompareResult.Result with a message string for display
 *
 */
public class ThresholdEvaluation
{
    private ThresholdCompareResult.Result result;
    private String message;
    private BTCurrentMinuteThresholds thresholds;
    private static final String separator = xorDecode("".toCharArray());
    private static final String defaultMessage = xorDecode("".toCharArray());
    private static final String defaultDisplayThreshold = xorDecode("".toCharArray());
    private static final BTCurrentMinuteThresholds defaultThresholds;
    public static final ThresholdEvaluation belowThreshold;

    static
    {
        //default response times to zero
        defaultThresholds = new BTCurrentMinuteThresholds();
        defaultThresholds.setSlowThreshold(0);
        defaultThresholds.setSlowMessage(defaultMessage);
        defaultThresholds.setSlowThresholdForDisplay(defaultDisplayThreshold);
        defaultThresholds.setVerySlowThreshold(0);
        defaultThresholds.setVerySlowMessage(defaultMessage);
        defaultThresholds.setVerySlowThresholdForDisplay(defaultDisplayThreshold);
        belowThreshold = new ThresholdEvaluation(ThresholdCompareResult.Result.BELOW_THRESHOLD,defaultMessage, defaultThresholds);
    }

    public ThresholdEvaluation(ThresholdCompareResult.Result result, String message, BTCurrentMinuteThresholds thresholds) {
        this.result = result;
        this.message = message;
        this.thresholds = thresholds;
    }

    @Override
    public String toString()
    {
        return "" + this.result + separator + this.message + "";
    }

    /**
     * Get the result of the threshold comparison
     *
     * @return compare result
     */
    public ThresholdCompareResult.Result getResult()
    {
        return result;
    }

    /**
     * Set the result of the threshold comparison
     *
     * @param result compare result
     */
    public void setResult(ThresholdCompareResult.Result result)
    {
        this.result = result;
    }

    /**
     * Get a message describing the result
     *
     * @return message describing the result
     */
    public String getMessage()
    {
        return message;
    }

    /**
     * Set the message describing the result
     *
     * @param message message describing the result
     */
    public void setMessage(String message)
    {
        this.message = message;
    }

    /**
     * Get the thresholds used to create this evaluation
     *
     * @return thresholds used to create this evaluation
     */
    public BTCurrentMinuteThresholds getThresholds()
    {
        return thresholds;
    }

    /**
     * Convert a threshold compare result to a user experience type, suitable for display
     * @param result result as enum
     * @return result result as user experience enum
     */
    public static RequestUserExperience toRequestUserExperience(ThresholdCompareResult.Result result){
        RequestUserExperience tmpUserExper = null;
        if (result != null) {
            switch(result) {
                case EXTREMELY_SLOW:
                    tmpUserExper = RequestUserExperience.VERY_SLOW;
                    break;
                case SLOW:
                    tmpUserExper = RequestUserExperience.SLOW;
                    break;
                case ERROR:
                case STALL:
                    tmpUserExper = RequestUserExperience.STALL;
                    break;
                case NORMAL:
                    tmpUserExper = RequestUserExperience.NORMAL;
                    break;
                default:
            }
        }
        return tmpUserExper;
    }

    private static String xorDecode(char[] chars) {
        for(int i=0; i<chars.length;i++) {
            switch (i%5) {
            case 0:	chars[i]^=0x76; break;
            case 1:	chars[i]^=0x5b; break;
            case 2:	chars[i]^=0x25; break;
            case 3:	chars[i]^=0x17; break;
            default: chars[i]^=0x69; break;
			}
        }
        return new String(chars).intern();
    }
}
