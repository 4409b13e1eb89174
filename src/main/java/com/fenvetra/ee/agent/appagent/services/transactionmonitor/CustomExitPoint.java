/*
 * Represents one configured custom exit call. Through ExitCall it wraps an ExitCallInterceptor,
 * and it carries the CustomExitPointDefinition, an index, an identifier, a boolean flag and a
 * source name. The source name is set only after construction, so resolveName returns null until
 * setSourceName runs. isCacheExit treats a definition with the cache type key as a cache exit and
 * otherwise defers to ExitCall. The logger name and the toString labels are built once at class
 * load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.ConstantKeys;
import com.fenvetra.util.org.apache.log4j.Logger;

public class CustomExitPoint extends ExitCall implements ExitPointDescriptor {
    private static final Logger log = Logger.getLogger(fromXorChars(toXorChars("")));

    private CustomExitPointDefinition definition;
    private int index;
    private String sourceName;
    private String identifier;
    private boolean flag;

    private static final String[] labels
            = {
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars(""))
    };


    /**
     * The source name is not taken here; it stays null until setSourceName is called.
     */
    public CustomExitPoint(ExitCallInterceptor exitCallInterceptor,
                           CustomExitPointDefinition customExtPointDef, String identifier, int index) {
        super(exitCallInterceptor);
        this.definition = customExtPointDef;
        this.index = index;
        this.identifier = identifier;
    }

    public CustomExitPointDefinition getDefinition() {
        return definition;
    }

    @Override
    public String resolveName() {
        return getSourceName();
    }

    public int getIndex() {
        return index;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getSourceName() {
        return sourceName;
    }

    public String getIdentifier() {
        return identifier;
    }

    @Override
    public boolean isCacheExit() {
        // The key is built by ConstantKeys.keyFor with CACHE for both arguments. A null definition
        // falls through to the superclass, but a null type on a present definition throws in
        // equals.
        if (definition != null && definition.getType().equals(ConstantKeys.keyFor(TransactionExitPointType.CACHE, TransactionExitPointType.CACHE))) {
            return true;
        } else {
            return super.isCacheExit();
        }
    }

    @Override
    public String toString() {
        // Output order: labels[1], definition name, type, labels[3] and index, labels[0] and
        // source name plus a quote, labels[2] and the quoted identifier, then a closing brace. It
        // reads definition directly, so the definition must be set.
        final StringBuilder sb = new StringBuilder(labels[1]);
        sb.append(definition.getName()).append("");
        sb.append(definition.getType());
        sb.append(labels[3]).append(index);
        sb.append(labels[0]).append(sourceName);
        sb.append('\'');
        sb.append(labels[2]).append(identifier).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public boolean getFlag() {
        return this.flag;
    }

    /**
     * Only a one-character input is altered, by XOR with 115; any other length passes through
     * unchanged.
     */
    private static char[] toXorChars(String plainText) {
        char[] k = plainText.toCharArray();
        if (k.length == 1) {
            k[0] = (char) (k[0] ^ 115);
        }
        return k;
    }

    /**
     * Each character is XORed in place with the key for its position modulo 5 (94, 68, 108, 12,
     * 115), and the result is interned.
     */
    private static String fromXorChars(char[] codedText) {
        for (int i = 0; i < codedText.length; i++) {
            switch (i % 5) {
                case 0:
                    codedText[i] = (char) (codedText[i] ^ 94);
                    break;
                case 1:
                    codedText[i] = (char) (codedText[i] ^ 68);
                    break;
                case 2:
                    codedText[i] = (char) (codedText[i] ^ 108);
                    break;
                case 3:
                    codedText[i] = (char) (codedText[i] ^ 12);
                    break;
                default:
                    codedText[i] = (char) (codedText[i] ^ 115);
                    break;
            }
        }
        return new String(codedText).intern();
    }
}
