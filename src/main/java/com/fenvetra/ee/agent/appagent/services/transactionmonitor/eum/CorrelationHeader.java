/*
 * Parses a correlation header value that splits on a fixed separator into nine fields. The fields
 * are the key prefix and suffix, timestamp, sequence, parent, caller and transaction ids, flags
 * and checksum. The header is valid only when the split gives exactly nine parts. reset clears the
 * raw header, the prefix cache and the validity flag but keeps the old field values. A caller
 * reusing an instance should therefore reset before setHeader and check isValid before reading
 * fields.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.util.string.StringMatcher;
import com.fenvetra.ee.util.string.StringUtils;

public class CorrelationHeader {
    protected String keyPrefix;
    protected String keySuffix;
    private String timestamp;
    private String sequence;
    private String header;
    private String parentId;
    private String callerId;
    private String transactionId;
    private String flags;
    private String checksum;
    private String prefixCache;
    private static final String separator = decodeString("".toCharArray());
    private boolean valid = false;

    public void reset() {
        header = null;
        prefixCache = null;
        valid = false;
    }

    /**
     * Null or empty input and any part count other than nine leave the fields and the validity
     * flag as they were.
     */
    public void setHeader(String headerValue) {
        this.header = headerValue;
        if (StringUtils.isEmpty(header)) return;

        final String[] parts = StringMatcher.split(header, separator);
        if (parts.length == 9) {
            keyPrefix = parts[0];
            keySuffix = parts[1];
            timestamp = parts[2];
            sequence = parts[3];
            parentId = parts[4];
            callerId = parts[5];
            transactionId = parts[6];
            flags = parts[7];
            checksum = parts[8];
            valid = true;
        }

    }

    public boolean isValid() {
        return valid;
    }

    public String getPrefix() {
        if (prefixCache == null) {
            // The prefix is the first two fields plus one more character: with key prefix "ab" and
            // suffix "cde" it is the header's first 6 characters. It needs a valid header and is
            // cached until reset.
            prefixCache = header.substring(0, keyPrefix.length() + keySuffix.length() + 1);
        }
        return prefixCache;
    }

    public String getKeyPrefix() {
        return keyPrefix;
    }

    public String getKeySuffix() {
        return keySuffix;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getSequence() {
        return sequence;
    }

    public String getParentId() {
        return parentId;
    }

    public String getCallerId() {
        return callerId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getFlags() {
        return flags;
    }

    public String getChecksum() {
        return checksum;
    }

    /**
     * XORs each character in place with a key chosen by index mod 5: 0→80, 1→98, 2→37, 3→21, 4→86.
     */
    private static String decodeString(char[] chars) {
        final int length = chars.length;
        for (int i = 0; length > i; i++) {
            chars[i] = (char) (chars[i] ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 86 : 21 :
                                        37 : 98 : 80));
        }
        return new String(chars).intern();
    }
}
