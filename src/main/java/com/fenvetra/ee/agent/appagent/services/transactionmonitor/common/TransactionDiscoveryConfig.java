/*
 * Mutable holder for one discovered transaction's name, category, tier, account, host, match
 * rules, flag and remark. The tier, account, host, remark and category getters go through
 * orDefault, so callers get an empty string instead of null, while getName and getMatchRules
 * return the stored values as they are. Category is set only together with the match rules, the
 * flag can only be turned on, and renaming logs the object at debug level.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class TransactionDiscoveryConfig {

    private static final Logger logger;
    private String name;
    private String category;
    private String tierName;
    private String accountName;
    private String host;
    private List<String> matchRules;
    private boolean flagged;
    private String remark;
    /**
     * Eleven texts used by toString and the setName debug line, built once at class load before
     * the logger is created.
     */
    private static final String[] strings;

    static {
        final String[] localstrs = new String[11];
        localstrs[0] = xorDecode(toCharArrayXor(""));
        localstrs[1] = xorDecode(toCharArrayXor(""));
        localstrs[2] = xorDecode(toCharArrayXor(""));
        localstrs[3] = xorDecode(toCharArrayXor(""));
        localstrs[4] = xorDecode(toCharArrayXor(""));
        localstrs[5] = xorDecode(toCharArrayXor(""));
        localstrs[6] = xorDecode(toCharArrayXor(""));
        localstrs[7] = xorDecode(toCharArrayXor(""));
        localstrs[8] = xorDecode(toCharArrayXor(""));
        localstrs[9] = xorDecode(toCharArrayXor(""));
        localstrs[10] = xorDecode(toCharArrayXor(""));
        strings = localstrs;
        logger = Logger.getLogger(xorDecode(toCharArrayXor("")));
    }

    public String getName() {
        return this.name;
    }

    /**
     * The debug line is built only when debug is enabled. It calls toString after the assignment,
     * so it shows the new name, and a null name is printed as strings[8].
     */
    public void setName(final String name) {
        this.name = name;
        if (TransactionDiscoveryConfig.logger.isDebugEnabled()) {
            TransactionDiscoveryConfig.logger.debug(TransactionDiscoveryConfig.strings[9] + this.toString() + TransactionDiscoveryConfig.strings[10] + ((name != null) ? name : TransactionDiscoveryConfig.strings[8]));
        }
    }

    /**
     * Maps null to an empty string, so getHost on an instance whose host was never set returns an
     * empty string rather than null.
     */
    private String orDefault(final String value) {
        return (value != null) ? value : "";
    }

    public String getCategory() {
        return this.orDefault(this.category);
    }

    /**
     * The list is stored by reference, so later changes the caller makes to it show through
     * getMatchRules.
     */
    public void setMatchRules(final List<String> matchRules, final String category) {
        this.matchRules = matchRules;
        this.category = category;
    }

    public String getTierName() {
        return this.orDefault(this.tierName);
    }

    public void setTierName(final String tierName) {
        this.tierName = tierName;
    }

    public String getAccountName() {
        return this.orDefault(this.accountName);
    }

    public void setAccountName(final String accountName) {
        this.accountName = accountName;
    }

    public String getHost() {
        return this.orDefault(this.host);
    }

    public void setHost(final String host) {
        this.host = host;
    }

    public boolean isFlagged() {
        return this.flagged;
    }

    /**
     * No method in this class clears the flag, so once set it stays set for the instance.
     */
    public void markFlagged() {
        this.flagged = true;
    }

    /**
     * Returns the stored list itself, or null if setMatchRules was never called.
     */
    public List<String> getMatchRules() {
        return this.matchRules;
    }

    @Override
    public String toString() {
        // Reads the fields directly, so unset values print as null here even though their getters
        // return empty strings. flagged and matchRules are not wrapped in quote characters.
        return TransactionDiscoveryConfig.strings[3] + this.name + '\'' + TransactionDiscoveryConfig.strings[5] + this.category + '\'' + TransactionDiscoveryConfig.strings[1] + this.tierName + '\'' + TransactionDiscoveryConfig.strings[7] + this.host + '\'' + TransactionDiscoveryConfig.strings[4] + this.accountName + '\'' + TransactionDiscoveryConfig.strings[6] + this.flagged + TransactionDiscoveryConfig.strings[0] + this.matchRules + TransactionDiscoveryConfig.strings[2] + this.remark + '\'' + '}';
    }

    public String getRemark() {
        return this.orDefault(this.remark);
    }

    public void setRemark(final String remark) {
        this.remark = remark;
    }

    // Prepares an obfuscated string constant for decoding.
    private static char[] toCharArrayXor(final String str) {
        final char[] chars = str.toCharArray();
        if (chars.length == 1) {
            final char[] array = chars;
            final int n = 0;
            array[n] ^= 'p';
        }
        return chars;
    }

    // Decodes an obfuscated string constant.
    private static String xorDecode(final char[] chars) {
        for (int len = chars.length, i = 0; i < len; ++i) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 34;
                    break;
                case 1:
                    key = 42;
                    break;
                case 2:
                    key = 31;
                    break;
                case 3:
                    key = 73;
                    break;
                default:
                    key = 112;
                    break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }
}
