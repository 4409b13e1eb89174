/*
 * Holds the settings for gathering one value from a method invocation and testing it: which
 * parameter position or return value to read, which getter chain to apply, and the pattern the
 * result must match. The first constructor copies these from a controller-side
 * MethodInvocationDataMatchCondition. The second sets only the getters and the pattern, leaving
 * position at 0 and returnValue false.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class MethodDataConfig {

    /**
     * Index of the parameter to read; stays 0 when built by the two-argument constructor.
     */
    private int position;
    /**
     * Getter names applied to the gathered object; the array passed in is stored by reference.
     */
    private String[] objectStateGetterMethods;
    private StringMatch match;
    /**
     * True when the return value is the source instead of a parameter; only the first constructor
     * sets it and there is no setter.
     */
    private boolean returnValue;

    private static final String[] strings = {
            decodeString(""),
            decodeString(""),
            decodeString("")
    };

    /**
     * The condition must carry a gatherer config with an object data transformer, because all
     * three are dereferenced directly.
     */
    public MethodDataConfig(MethodInvocationDataMatchCondition mimdmc) {
        boolean flag = AgentFlags.primaryFlag;
        this.position = mimdmc.getMethodDataGathererConfig().getPosition();
        this.returnValue = mimdmc.getMethodDataGathererConfig().isReturnValue();
        this.objectStateGetterMethods = mimdmc.getMethodDataGathererConfig().getObjectDataTransformer().getObjectStateGetterMethods();
        this.match = mimdmc.getMatch();
        if (flag) {
            AgentFlags.flagCounter++;
        }
    }

    public MethodDataConfig(String[] stateGetters, StringMatch match) {
        this.objectStateGetterMethods = stateGetters;
        this.match = match;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String[] getObjectStateGetterMethods() {
        return objectStateGetterMethods;
    }

    public void setObjectStateGetterMethods(String[] objectStateGetterMethods) {
        this.objectStateGetterMethods = objectStateGetterMethods;
    }

    public StringMatch getMatch() {
        return match;
    }

    public void setMatch(StringMatch match) {
        this.match = match;
    }

    public boolean isReturnValue() {
        return returnValue;
    }

    /**
     * Summary of position, getter list and pattern, joined by fixed fragments from strings.
     */
    @Override
    public String toString() {
        boolean flag = AgentFlags.primaryFlag;
        String s = strings[2] + position + strings[1] +
                com.fenvetra.ee.util.collections.CollectionUtil.arrayToString(objectStateGetterMethods) + strings[0] + match + "";
        if (AgentFlags.flagCounter != 0) {
            AgentFlags.primaryFlag = !flag;
        }
        return s;
    }

    /**
     * Same per-index XOR scheme as in the resolver, with its own five constants, and the result is
     * interned.
     */
    private static String decodeString(String s) {
        char[] chars = s.toCharArray();
        for (int index = 0, length = chars.length; index < length; index++) {
            int c = chars[index];
            switch (index % 5) {
                case 0:
                    c ^= 0x17;
                    break;
                case 1:
                    c ^= 0x69;
                    break;
                case 2:
                    c ^= 0x41;
                    break;
                case 3:
                    c ^= 0x34;
                    break;
                default:
                    c ^= 0x6d;
                    break;
            }
            chars[index] = (char) c;
        }
        return new String(chars).intern();
    }
}
