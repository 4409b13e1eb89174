/*
 * Turns controller-side backend discovery configs into one BackendCfg.BackendConfig, which the
 * proxy kernel instance builds from per-type rule lists. buildBackendConfig routes each config by
 * exit point type, and for CUSTOM also by subtype, to a type-specific builder. That builder makes
 * a BackendRule with a match rule from the discovery conditions and a naming rule from the
 * identity options. Rules pile up in one TreeSet per type key, sorted by
 * BackendRuleComparator.forSorting(), and are then flattened into ordered lists. Naming options
 * become expression trees in buildNamingExpression. Every key compared here comes from the static
 * strings table, which the static initializer fills before any method can run.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.BackendCfg;
import appdynamics.pb.Common;
import appdynamics.pb.Instrumentation;

import com.appdynamics.ee.agent.proxy.kernel.AbstractProxyKernel;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class BackendDiscoveryMapper {

    /**
     * Assigned last in the static initializer, so nothing earlier in that block may log through
     * it.
     */
    protected static final Logger log;

    /**
     * Delimiter given to a split operator when no naming action supplied one.
     */
    private static final String EMPTY_STRING_ONE = "";
    /**
     * Separator used to cut a field path into getter steps in buildNamingExpression; it is decoded
     * before the table is filled.
     */
    private static final String PATH_DELIMITER;
    /**
     * Passed as the separator argument when a selected-segments value is parsed into integers.
     */
    private static final String EMPTY_STRING_TWO = "";
    /**
     * Separator for parsing regex group numbers, and also the merge delimiter used when no
     * non-empty one is configured.
     */
    private static final String EMPTY_STRING_THREE = "";

    /**
     * Lookup table read by fixed index throughout the class. Each index carries one meaning across
     * all matchers. For example, index 2 always leads to setHost and index 1 to setPort in the DB,
     * HTTP, RabbitMQ and Mongodb code. Reordering entries would silently re-route every branch
     * that uses them.
     */
    private static final String[] strings;

    // decode the string table: the path delimiter first, then the table, then the logger name
    static {
        // Each constant goes through toXorChars and then xorDecode. Because xorDecode interns its
        // result, equal decoded strings share one instance, although the code compares them only
        // with equals.
        PATH_DELIMITER = xorDecode(toXorChars(""));
        // The table size of 41 covers the highest index read anywhere, 40 in
        // wrapWithMergeIfConfigured; reading a higher index would throw
        // ArrayIndexOutOfBoundsException.
        String[] data = new String[41];
        data[0] = xorDecode(toXorChars(""));
        data[1] = xorDecode(toXorChars(""));
        data[2] = xorDecode(toXorChars(""));
        data[3] = xorDecode(toXorChars(""));
        data[4] = xorDecode(toXorChars(""));
        data[5] = xorDecode(toXorChars(""));
        data[6] = xorDecode(toXorChars(""));
        data[7] = xorDecode(toXorChars(""));
        data[8] = xorDecode(toXorChars(""));
        data[9] = xorDecode(toXorChars(""));
        data[10] = xorDecode(toXorChars(""));
        data[11] = xorDecode(toXorChars(""));
        data[12] = xorDecode(toXorChars(""));
        data[13] = xorDecode(toXorChars(""));
        data[14] = xorDecode(toXorChars(""));
        data[15] = xorDecode(toXorChars(""));
        data[16] = xorDecode(toXorChars(""));
        data[17] = xorDecode(toXorChars(""));
        data[18] = xorDecode(toXorChars(""));
        data[19] = xorDecode(toXorChars(""));
        data[20] = xorDecode(toXorChars(""));
        data[21] = xorDecode(toXorChars(""));
        data[22] = xorDecode(toXorChars(""));
        data[23] = xorDecode(toXorChars(""));
        data[24] = xorDecode(toXorChars(""));
        data[25] = xorDecode(toXorChars(""));
        data[26] = xorDecode(toXorChars(""));
        data[27] = xorDecode(toXorChars(""));
        data[28] = xorDecode(toXorChars(""));
        data[29] = xorDecode(toXorChars(""));
        data[30] = xorDecode(toXorChars(""));
        data[31] = xorDecode(toXorChars(""));
        data[32] = xorDecode(toXorChars(""));
        data[33] = xorDecode(toXorChars(""));
        data[34] = xorDecode(toXorChars(""));
        data[35] = xorDecode(toXorChars(""));
        data[36] = xorDecode(toXorChars(""));
        data[37] = xorDecode(toXorChars(""));
        data[38] = xorDecode(toXorChars(""));
        data[39] = xorDecode(toXorChars(""));
        data[40] = xorDecode(toXorChars(""));
        // The field is published only once all 41 slots are filled, so no method sees a partly
        // filled table.
        strings = data;
        // The logger name is decoded the same way as the table entries.
        log = Logger.getLogger(xorDecode(toXorChars("")));
    }

    /**
     * Builds the backend config in two passes. First, each enabled config adds one rule holder to
     * the sorted set for its type key. Then every set is copied in comparator order into a list in
     * the map handed to the kernel. For example, two DB configs and one HTTP config give a map
     * with a two-element list under the DB enum name and a one-element list under the HTTP enum
     * name. A disabled config adds nothing. So does a config whose type matches no branch, except
     * for a warning in the log.
     */
    public static BackendCfg.BackendConfig buildBackendConfig(Collection<BackendDiscoveryConfig> backendConfigs) {
        // Keyed by an exit point enum name, or by a subtype string from the table for the two
        // CUSTOM cases.
        Map<String, TreeSet<BackendRuleHolder>> ruleSetsMap = new HashMap<>();
        // AgentFlags.bailOut is read once per call. When it is set, disabled configs are processed
        // too, no branch takes its continue, so later type checks still run, and both loops stop
        // after their first pass.
        boolean ListIterator = AgentFlags.bailOut;
        for (BackendDiscoveryConfig backendDiscoveryConfig : backendConfigs) {
            if (backendDiscoveryConfig.isDiscoveryEnabled() || ListIterator) {

                // The constant name is the receiver of equals, so a config with a null exit point
                // type matches no branch and reaches the warning instead of throwing.
                if (TransactionExitPointType.CACHE.name().equals(backendDiscoveryConfig.getExitPointType())) {
                    TreeSet<BackendRuleHolder> ruleSets = sortedRulesFor(TransactionExitPointType.CACHE.name(), ruleSetsMap);
                    ruleSets.add(buildCacheRule(backendDiscoveryConfig));
                    if (!ListIterator) {
                        continue;
                    }
                }

                // Each branch ends with continue, so a config adds at most one rule while
                // ListIterator is false.
                if (TransactionExitPointType.DB.name().equals(backendDiscoveryConfig.getExitPointType())) {
                    TreeSet<BackendRuleHolder> ruleSets = sortedRulesFor(TransactionExitPointType.DB.name(), ruleSetsMap);
                    ruleSets.add(buildDbRule(backendDiscoveryConfig));
                    if (!ListIterator) {
                        continue;
                    }
                }

                if (TransactionExitPointType.HTTP.name().equals(backendDiscoveryConfig.getExitPointType())) {
                    TreeSet<BackendRuleHolder> ruleSets = sortedRulesFor(TransactionExitPointType.HTTP.name(), ruleSetsMap);
                    ruleSets.add(buildHttpRule(backendDiscoveryConfig));
                    if (!ListIterator) {
                        continue;
                    }
                }

                if (TransactionExitPointType.WEB_SERVICE.name().equals(backendDiscoveryConfig.getExitPointType())) {
                    TreeSet<BackendRuleHolder> ruleSets = sortedRulesFor(TransactionExitPointType.WEB_SERVICE.name(), ruleSetsMap);
                    ruleSets.add(buildWebServiceRule(backendDiscoveryConfig));
                    if (!ListIterator) {
                        continue;
                    }
                }

                if (TransactionExitPointType.RABBITMQ.name().equals(backendDiscoveryConfig.getExitPointType())) {
                    TreeSet<BackendRuleHolder> ruleSets = sortedRulesFor(TransactionExitPointType.RABBITMQ.name(), ruleSetsMap);
                    ruleSets.add(buildRabbitmqRule(backendDiscoveryConfig));
                    if (!ListIterator) {
                        continue;
                    }
                }

                // A CUSTOM type alone is not enough: the subtype must also equal strings[32].
                // Otherwise the config falls through to the next CUSTOM check or to the warning.
                if (TransactionExitPointType.CUSTOM.name().equals(backendDiscoveryConfig.getExitPointType())
                        && strings[32].equals(backendDiscoveryConfig.getExitPointSubType())) {
                    // The subtype string, not the CUSTOM enum name, is the map key, so module and
                    // Mongodb rules keep separate lists.
                    TreeSet<BackendRuleHolder> ruleSets = sortedRulesFor(strings[32], ruleSetsMap);
                    ruleSets.add(buildModuleRule(backendDiscoveryConfig));
                    if (!ListIterator) {
                        continue;
                    }
                }

                // Second CUSTOM subtype, keyed by strings[31]; any other subtype ends in the
                // warning below.
                if (TransactionExitPointType.CUSTOM.name().equals(backendDiscoveryConfig.getExitPointType())
                        && strings[31].equals(backendDiscoveryConfig.getExitPointSubType())) {
                    TreeSet<BackendRuleHolder> ruleSets = sortedRulesFor(strings[31], ruleSetsMap);
                    ruleSets.add(buildMongodbRule(backendDiscoveryConfig));
                    if (!ListIterator) {
                        continue;
                    }
                }

                // Reached only when no branch above matched, or when ListIterator forced the
                // fall-through.
                log.warn(strings[30] + backendDiscoveryConfig.getExitPointType());
            }
            if (ListIterator) {
                break;
            }
        }

        // Presized to the number of type keys, because exactly one list is written per key.
        Map<String, List<BackendCfg.BackendRule>> result = new HashMap<>(ruleSetsMap.size());
        for (Map.Entry<String, TreeSet<BackendRuleHolder>> entry : ruleSetsMap.entrySet()) {
            // Iterating the TreeSet yields holders in comparator order, so each list keeps the
            // sorted priority order. A holder that compared equal to one already present was never
            // added to the set.
            List<BackendCfg.BackendRule> backendRuleList = new ArrayList<>(entry.getValue().size());
            for (BackendRuleHolder ruleHolder : entry.getValue()) {
                backendRuleList.add(ruleHolder.getRule());
                if (ListIterator) {
                    break;
                }
            }
            // Each type key is put once, because it is unique in ruleSetsMap.
            result.put(entry.getKey(), backendRuleList);
            if (ListIterator) {
                break;
            }
        }

        // Only rule lists grouped by type key cross into the kernel; holders and the comparator
        // stay inside this class.
        return AbstractProxyKernel.getInstance().buildBackendConfig(result);
    }

    /**
     * Get-or-create. The first call for a type key stores a new comparator-backed TreeSet, and
     * later calls return that same set, so rules for one key accumulate across the whole config
     * loop.
     */
    private static TreeSet<BackendRuleHolder> sortedRulesFor(String type, Map<String, TreeSet<BackendRuleHolder>> ruleSetMap) {
        TreeSet<BackendRuleHolder> ruleSet = ruleSetMap.get(type);
        if (ruleSet == null) {
            ruleSet = new TreeSet<>(BackendRuleComparator.forSorting());
            ruleSetMap.put(type, ruleSet);
        }
        return ruleSet;
    }

    /**
     * A match rule is attached only when the config has at least one discovery condition; with
     * none, the rule carries no match rule at all. The naming rule is always attached, even if
     * every identity option is disabled and the cache naming builder stays empty. Identity options
     * must be non-null, because the naming loop iterates them directly.
     */
    private static BackendRuleHolder buildCacheRule(BackendDiscoveryConfig dc) {
        BackendCfg.BackendRule.Builder rule = newRuleBuilder(dc);
        if (dc.getDiscoveryConditions() != null && dc.getDiscoveryConditions().length > 0) {
            BackendCfg.BackendMatchRule.Builder matchRule = BackendCfg.BackendMatchRule.newBuilder();
            // Passing the builder rather than a built message lets applyCacheMatchConditions fill
            // it first. setCacheMatchRule then builds it at this point.
            BackendCfg.BackendMatchRule.Cache.Builder builder = BackendCfg.BackendMatchRule.Cache.newBuilder();
            applyCacheMatchConditions(dc.getDiscoveryConditions(), builder);
            matchRule.setCacheMatchRule(builder);
            rule.setMatchRule(matchRule);
        }

        BackendCfg.BackendNamingRule.Builder namingRule = BackendCfg.BackendNamingRule.newBuilder();
        BackendCfg.BackendNamingRule.Cache.Builder builder = BackendCfg.BackendNamingRule.Cache.newBuilder();
        applyCacheNamingOptions(dc.getIdentityOptions(), builder);
        namingRule.setCacheNamingRule(builder);
        rule.setNamingRule(namingRule);

        // The holder pairs the config id with the finished rule; the sorted set orders these
        // holders.
        return new BackendRuleHolder(dc.getId(), rule.build());
    }

    /**
     * Same shape as the cache rule, with up to six DB identity names mapped onto the match and
     * naming builders.
     */
    private static BackendRuleHolder buildDbRule(BackendDiscoveryConfig dc) {
        BackendCfg.BackendRule.Builder rule = newRuleBuilder(dc);

        if (dc.getDiscoveryConditions() != null && dc.getDiscoveryConditions().length > 0) {
            BackendCfg.BackendMatchRule.Builder matchRule = BackendCfg.BackendMatchRule.newBuilder();
            BackendCfg.BackendMatchRule.DB.Builder builder = BackendCfg.BackendMatchRule.DB.newBuilder();
            applyDbMatchConditions(dc.getDiscoveryConditions(), builder);
            matchRule.setDbMatchRule(builder);
            rule.setMatchRule(matchRule);
        }

        BackendCfg.BackendNamingRule.Builder namingRule = BackendCfg.BackendNamingRule.newBuilder();
        BackendCfg.BackendNamingRule.DB.Builder builder = BackendCfg.BackendNamingRule.DB.newBuilder();
        applyDbNamingOptions(dc.getIdentityOptions(), builder);
        namingRule.setDbNamingRule(builder);
        rule.setNamingRule(namingRule);

        return new BackendRuleHolder(dc.getId(), rule.build());
    }

    /**
     * HTTP variant; conditions and options are routed by the same host, port and URL indexes as
     * DB, plus strings[34] for the query string.
     */
    private static BackendRuleHolder buildHttpRule(BackendDiscoveryConfig dc) {
        BackendCfg.BackendRule.Builder rule = newRuleBuilder(dc);

        if (dc.getDiscoveryConditions() != null && dc.getDiscoveryConditions().length > 0) {
            BackendCfg.BackendMatchRule.Builder matchRule = BackendCfg.BackendMatchRule.newBuilder();
            BackendCfg.BackendMatchRule.HTTP.Builder builder = BackendCfg.BackendMatchRule.HTTP.newBuilder();
            applyHttpMatchConditions(dc.getDiscoveryConditions(), builder);
            matchRule.setHttpMatchRule(builder);
            rule.setMatchRule(matchRule);
        }

        BackendCfg.BackendNamingRule.Builder namingRule = BackendCfg.BackendNamingRule.newBuilder();
        BackendCfg.BackendNamingRule.HTTP.Builder builder = BackendCfg.BackendNamingRule.HTTP.newBuilder();
        applyHttpNamingOptions(dc.getIdentityOptions(), builder);
        namingRule.setHttpNamingRule(builder);
        rule.setNamingRule(namingRule);

        return new BackendRuleHolder(dc.getId(), rule.build());
    }

    /**
     * RabbitMQ variant; host and port share indexes with DB, while exchange and routing key use
     * strings[28] and strings[29].
     */
    private static BackendRuleHolder buildRabbitmqRule(BackendDiscoveryConfig dc) {
        BackendCfg.BackendRule.Builder rule = newRuleBuilder(dc);

        if (dc.getDiscoveryConditions() != null && dc.getDiscoveryConditions().length > 0) {
            BackendCfg.BackendMatchRule.Builder matchRule = BackendCfg.BackendMatchRule.newBuilder();
            BackendCfg.BackendMatchRule.Rabbitmq.Builder builder = BackendCfg.BackendMatchRule.Rabbitmq
                    .newBuilder();
            applyRabbitmqMatchConditions(dc.getDiscoveryConditions(), builder);
            matchRule.setRabbitMQMatchRule(builder);
            rule.setMatchRule(matchRule);
        }

        BackendCfg.BackendNamingRule.Builder namingRule = BackendCfg.BackendNamingRule.newBuilder();
        BackendCfg.BackendNamingRule.Rabbitmq.Builder builder = BackendCfg.BackendNamingRule.Rabbitmq
                .newBuilder();
        applyRabbitmqNamingOptions(dc.getIdentityOptions(), builder);
        namingRule.setRabbitMQNamingRule(builder);
        rule.setNamingRule(namingRule);

        return new BackendRuleHolder(dc.getId(), rule.build());
    }

    /**
     * Module variant, built only for CUSTOM configs whose subtype equals strings[32]; it knows
     * just name (strings[38]) and version (strings[4]).
     */
    private static BackendRuleHolder buildModuleRule(BackendDiscoveryConfig dc) {
        BackendCfg.BackendRule.Builder rule = newRuleBuilder(dc);

        if (dc.getDiscoveryConditions() != null && dc.getDiscoveryConditions().length > 0) {
            BackendCfg.BackendMatchRule.Builder matchRule = BackendCfg.BackendMatchRule.newBuilder();
            BackendCfg.BackendMatchRule.Module.Builder builder = BackendCfg.BackendMatchRule.Module
                    .newBuilder();
            applyModuleMatchConditions(dc.getDiscoveryConditions(), builder);
            matchRule.setModuleMatchRule(builder);
            rule.setMatchRule(matchRule);
        }

        BackendCfg.BackendNamingRule.Builder namingRule = BackendCfg.BackendNamingRule.newBuilder();
        BackendCfg.BackendNamingRule.Module.Builder builder = BackendCfg.BackendNamingRule.Module
                .newBuilder();
        applyModuleNamingOptions(dc.getIdentityOptions(), builder);
        namingRule.setModuleNamingRule(builder);
        rule.setNamingRule(namingRule);

        return new BackendRuleHolder(dc.getId(), rule.build());
    }

    /**
     * Mongodb variant, built only for CUSTOM configs whose subtype equals strings[31]; it maps
     * host, port and database.
     */
    private static BackendRuleHolder buildMongodbRule(BackendDiscoveryConfig dc) {
        BackendCfg.BackendRule.Builder rule = newRuleBuilder(dc);

        if (dc.getDiscoveryConditions() != null && dc.getDiscoveryConditions().length > 0) {
            BackendCfg.BackendMatchRule.Builder matchRule = BackendCfg.BackendMatchRule.newBuilder();
            BackendCfg.BackendMatchRule.Mongodb.Builder builder = BackendCfg.BackendMatchRule.Mongodb
                    .newBuilder();
            applyMongodbMatchConditions(dc.getDiscoveryConditions(), builder);
            matchRule.setMongodbMatchRule(builder);
            rule.setMatchRule(matchRule);
        }

        BackendCfg.BackendNamingRule.Builder namingRule = BackendCfg.BackendNamingRule.newBuilder();
        BackendCfg.BackendNamingRule.Mongodb.Builder builder = BackendCfg.BackendNamingRule.Mongodb
                .newBuilder();
        applyMongodbNamingOptions(dc.getIdentityOptions(), builder);
        namingRule.setMongodbNamingRule(builder);
        rule.setNamingRule(namingRule);

        return new BackendRuleHolder(dc.getId(), rule.build());
    }

    /**
     * Web service variant; it has five recognized names, with vendor and URL sharing indexes with
     * the cache and DB code.
     */
    private static BackendRuleHolder buildWebServiceRule(BackendDiscoveryConfig dc) {
        BackendCfg.BackendRule.Builder rule = newRuleBuilder(dc);

        if (dc.getDiscoveryConditions() != null && dc.getDiscoveryConditions().length > 0) {
            BackendCfg.BackendMatchRule.Builder matchRule = BackendCfg.BackendMatchRule.newBuilder();
            BackendCfg.BackendMatchRule.WebService.Builder builder = BackendCfg.BackendMatchRule.WebService
                    .newBuilder();
            applyWebServiceMatchConditions(dc.getDiscoveryConditions(), builder);
            matchRule.setWebServiceMatchRule(builder);
            rule.setMatchRule(matchRule);
        }

        BackendCfg.BackendNamingRule.Builder namingRule = BackendCfg.BackendNamingRule.newBuilder();
        BackendCfg.BackendNamingRule.WebService.Builder builder = BackendCfg.BackendNamingRule.WebService
                .newBuilder();
        applyWebServiceNamingOptions(dc.getIdentityOptions(), builder);
        namingRule.setWebServiceNamingRule(builder);
        rule.setNamingRule(namingRule);

        return new BackendRuleHolder(dc.getId(), rule.build());
    }

    /**
     * Maps each condition onto a web service match field by identity name. Each condition's match
     * is converted before its name is checked, so an unrecognized name is still converted and then
     * only logged. Two conditions with the same name leave the later one in the field. A null
     * identity name throws, because it is the receiver of equals.
     */
    private static void applyWebServiceMatchConditions(BackendDiscoveryCondition[] discoveryConditions,
            BackendCfg.BackendMatchRule.WebService.Builder builder) {
        boolean ListIterator = AgentFlags.bailOut;
        for (BackendDiscoveryCondition condition : discoveryConditions) {
            Common.StringMatchCondition smcn = toStringMatchCondition(condition.getMatch());

            String identityName = condition.getIdentityName();
            if (identityName.equals(strings[5])) {
                builder.setVendor(smcn);
            } else if (identityName.equals(strings[7])) {
                builder.setSoapAction(smcn);
            } else if (identityName.equals(strings[10])) {
                builder.setOperation(smcn);
            } else if (identityName.equals(strings[3])) {
                builder.setUrl(smcn);
            } else if (identityName.equals(strings[8])) {
                builder.setServiceName(smcn);
            } else {
                log.error(strings[9] + condition.getIdentityName());
            }

            // With ListIterator set, only the first condition is applied.
            if (ListIterator) {
                return;
            }
        }
    }

    /**
     * Unrecognized names log with strings[33], the same prefix the HTTP naming code uses, so match
     * and naming errors for HTTP read alike.
     */
    private static void applyHttpMatchConditions(BackendDiscoveryCondition[] discoveryConditions,
            BackendCfg.BackendMatchRule.HTTP.Builder builder) {
        boolean ListIterator = AgentFlags.bailOut;
        for (BackendDiscoveryCondition condition : discoveryConditions) {
            Common.StringMatchCondition smcn = toStringMatchCondition(condition.getMatch());

            String identityName = condition.getIdentityName();
            if (identityName.equals(strings[2])) {
                builder.setHost(smcn);
            } else if (identityName.equals(strings[1])) {
                builder.setPort(smcn);
            } else if (identityName.equals(strings[3])) {
                builder.setUrl(smcn);
            } else if (identityName.equals(strings[34])) {
                builder.setQueryString(smcn);
            } else {
                log.error(strings[33] + condition.getIdentityName());
            }

            if (ListIterator) {
                return;
            }
        }
    }

    /**
     * Routing for RabbitMQ conditions; the error prefix strings[27] is shared with the RabbitMQ
     * naming method.
     */
    private static void applyRabbitmqMatchConditions(BackendDiscoveryCondition[] discoveryConditions,
            BackendCfg.BackendMatchRule.Rabbitmq.Builder builder) {
        boolean ListIterator = AgentFlags.bailOut;
        for (BackendDiscoveryCondition condition : discoveryConditions) {
            Common.StringMatchCondition smcn = toStringMatchCondition(condition.getMatch());

            String identityName = condition.getIdentityName();
            if (identityName.equals(strings[2])) {
                builder.setHost(smcn);
            } else if (identityName.equals(strings[1])) {
                builder.setPort(smcn);
            } else if (identityName.equals(strings[28])) {
                builder.setExchange(smcn);
            } else if (identityName.equals(strings[29])) {
                builder.setRoutingKey(smcn);
            } else {
                log.error(strings[27] + condition.getIdentityName());
            }

            if (ListIterator) {
                return;
            }
        }
    }

    /**
     * Only two names are accepted for modules; every other condition is logged with strings[39]
     * and dropped.
     */
    private static void applyModuleMatchConditions(BackendDiscoveryCondition[] discoveryConditions,
            BackendCfg.BackendMatchRule.Module.Builder builder) {
        boolean ListIterator = AgentFlags.bailOut;
        for (BackendDiscoveryCondition condition : discoveryConditions) {
            Common.StringMatchCondition smcn = toStringMatchCondition(condition.getMatch());

            String identityName = condition.getIdentityName();
            if (identityName.equals(strings[38])) {
                builder.setName(smcn);
            } else if (identityName.equals(strings[4])) {
                builder.setVersion(smcn);
            } else {
                log.error(strings[39] + condition.getIdentityName());
            }

            if (ListIterator) {
                return;
            }
        }
    }

    /**
     * Mongodb conditions reuse the host, port and database indexes from the DB matcher.
     */
    private static void applyMongodbMatchConditions(BackendDiscoveryCondition[] discoveryConditions,
            BackendCfg.BackendMatchRule.Mongodb.Builder builder) {
        boolean ListIterator = AgentFlags.bailOut;
        for (BackendDiscoveryCondition condition : discoveryConditions) {
            Common.StringMatchCondition smcn = toStringMatchCondition(condition.getMatch());

            String identityName = condition.getIdentityName();
            if (identityName.equals(strings[2])) {
                builder.setHost(smcn);
            } else if (identityName.equals(strings[1])) {
                builder.setPort(smcn);
            } else if (identityName.equals(strings[6])) {
                builder.setDatabase(smcn);
            } else {
                log.error(strings[37] + condition.getIdentityName());
            }

            if (ListIterator) {
                return;
            }
        }
    }

    /**
     * Cache conditions accept vendor (strings[5], shared with DB and web service) and server pool
     * (strings[36]).
     */
    private static void applyCacheMatchConditions(BackendDiscoveryCondition[] discoveryConditions,
            BackendCfg.BackendMatchRule.Cache.Builder builder) {
        boolean ListIterator = AgentFlags.bailOut;
        for (BackendDiscoveryCondition condition : discoveryConditions) {
            Common.StringMatchCondition smcn = toStringMatchCondition(condition.getMatch());

            String identityName = condition.getIdentityName();
            if (identityName.equals(strings[5])) {
                builder.setVendor(smcn);
            } else if (identityName.equals(strings[36])) {
                builder.setServerPool(smcn);
            } else {
                log.error(strings[35] + condition.getIdentityName());
            }

            if (ListIterator) {
                return;
            }
        }
    }

    /**
     * The DB matcher recognizes the widest set of names. strings[0] prefixes the error for any
     * other name, and the same prefix is used by applyDbNamingOptions.
     */
    private static void applyDbMatchConditions(BackendDiscoveryCondition[] conditions,
            BackendCfg.BackendMatchRule.DB.Builder builder) {
        boolean ListIterator = AgentFlags.bailOut;
        for (BackendDiscoveryCondition condition : conditions) {
            Common.StringMatchCondition smcn = toStringMatchCondition(condition.getMatch());

            String identityName = condition.getIdentityName();
            if (identityName.equals(strings[2])) {
                builder.setHost(smcn);
            } else if (identityName.equals(strings[1])) {
                builder.setPort(smcn);
            } else if (identityName.equals(strings[3])) {
                builder.setUrl(smcn);
            } else if (identityName.equals(strings[5])) {
                builder.setVendor(smcn);
            } else if (identityName.equals(strings[4])) {
                builder.setVersion(smcn);
            } else if (identityName.equals(strings[6])) {
                builder.setDatabase(smcn);
            } else {
                log.error(strings[0] + condition.getIdentityName());
            }

            if (ListIterator) {
                return;
            }
        }
    }

    /**
     * For each enabled identity option, builds a naming expression and stores it in the HTTP
     * naming field chosen by the option name. The expression is built before the name is checked,
     * so an unrecognized name still costs a full expression build before it is logged and dropped.
     * Because the property name is the option name uppercased with the default-locale rules of
     * String.toUpperCase(), an option named abc reads the property ABC.
     */
    private static void applyHttpNamingOptions(BackendIdentityOption[] options,
            BackendCfg.BackendNamingRule.HTTP.Builder builder) {
        boolean ListIterator = AgentFlags.bailOut;
        for (BackendIdentityOption option : options) {

            // Disabled options are skipped unless ListIterator is set, in which case the first
            // option is used whatever its state.
            if (!option.isEnabled() && !ListIterator) {
                continue;
            }

            Instrumentation.ExpressionNode expr = buildNamingExpression(option, option.getName().toUpperCase());

            String name = option.getName();
            if (name.equals(strings[2])) {
                builder.setHost(expr);
            } else if (name.equals(strings[1])) {
                builder.setPort(expr);
            } else if (name.equals(strings[3])) {
                builder.setUrl(expr);
            } else if (name.equals(strings[34])) {
                builder.setQueryString(expr);
            } else {
                log.error(strings[33] + option.getName());
            }

            if (ListIterator) {
                return;
            }
        }
    }

    /**
     * RabbitMQ naming follows the HTTP pattern, with exchange and routing key in place of URL and
     * query string.
     */
    private static void applyRabbitmqNamingOptions(BackendIdentityOption[] options,
            BackendCfg.BackendNamingRule.Rabbitmq.Builder builder) {
        boolean ListIterator = AgentFlags.bailOut;
        for (BackendIdentityOption option : options) {

            if (!option.isEnabled() && !ListIterator) {
                continue;
            }

            Instrumentation.ExpressionNode expr = buildNamingExpression(option, option.getName().toUpperCase());

            String name = option.getName();
            if (name.equals(strings[2])) {
                builder.setHost(expr);
            } else if (name.equals(strings[1])) {
                builder.setPort(expr);
            } else if (name.equals(strings[28])) {
                builder.setExchange(expr);
            } else if (name.equals(strings[29])) {
                builder.setRoutingKey(expr);
            } else {
                log.error(strings[27] + option.getName());
            }

            if (ListIterator) {
                return;
            }
        }
    }

    /**
     * Module naming sets only name and version; each enabled option with any other name is logged
     * and discarded.
     */
    private static void applyModuleNamingOptions(BackendIdentityOption[] options,
            BackendCfg.BackendNamingRule.Module.Builder builder) {
        boolean ListIterator = AgentFlags.bailOut;
        for (BackendIdentityOption option : options) {

            if (!option.isEnabled() && !ListIterator) {
                continue;
            }

            Instrumentation.ExpressionNode expr = buildNamingExpression(option, option.getName().toUpperCase());

            String name = option.getName();
            if (name.equals(strings[38])) {
                builder.setName(expr);
            } else if (name.equals(strings[4])) {
                builder.setVersion(expr);
            } else {
                log.error(strings[39] + option.getName());
            }

            if (ListIterator) {
                return;
            }
        }
    }

    /**
     * Mongodb naming fills host, port and database from enabled options; a repeated name
     * overwrites the earlier expression.
     */
    private static void applyMongodbNamingOptions(BackendIdentityOption[] options,
            BackendCfg.BackendNamingRule.Mongodb.Builder builder) {
        boolean ListIterator = AgentFlags.bailOut;
        for (BackendIdentityOption option : options) {

            if (!option.isEnabled() && !ListIterator) {
                continue;
            }

            Instrumentation.ExpressionNode expr = buildNamingExpression(option, option.getName().toUpperCase());

            String name = option.getName();
            if (name.equals(strings[2])) {
                builder.setHost(expr);
            } else if (name.equals(strings[1])) {
                builder.setPort(expr);
            } else if (name.equals(strings[6])) {
                builder.setDatabase(expr);
            } else {
                log.error(strings[37] + option.getName());
            }

            if (ListIterator) {
                return;
            }
        }
    }

    /**
     * Web service naming accepts the same five names as its matcher and shares the strings[9]
     * error prefix with it.
     */
    private static void applyWebServiceNamingOptions(BackendIdentityOption[] options,
            BackendCfg.BackendNamingRule.WebService.Builder builder) {
        boolean ListIterator = AgentFlags.bailOut;
        for (BackendIdentityOption option : options) {

            if (!option.isEnabled() && !ListIterator) {
                continue;
            }

            Instrumentation.ExpressionNode expr = buildNamingExpression(option, option.getName().toUpperCase());

            String name = option.getName();
            if (name.equals(strings[5])) {
                builder.setVendor(expr);
            } else if (name.equals(strings[7])) {
                builder.setSoapAction(expr);
            } else if (name.equals(strings[10])) {
                builder.setOperation(expr);
            } else if (name.equals(strings[3])) {
                builder.setUrl(expr);
            } else if (name.equals(strings[8])) {
                builder.setServiceName(expr);
            } else {
                log.error(strings[9] + option.getName());
            }

            if (ListIterator) {
                return;
            }
        }
    }

    /**
     * Cache naming sets vendor or server pool. When no enabled option matches, the naming builder
     * stays empty, and buildCacheRule still attaches it.
     */
    private static void applyCacheNamingOptions(BackendIdentityOption[] identityOptions,
            BackendCfg.BackendNamingRule.Cache.Builder builder) {
        boolean ListIterator = AgentFlags.bailOut;
        for (BackendIdentityOption option : identityOptions) {

            if (!option.isEnabled() && !ListIterator) {
                continue;
            }

            Instrumentation.ExpressionNode expr = buildNamingExpression(option, option.getName().toUpperCase());

            String name = option.getName();
            if (name.equals(strings[5])) {
                builder.setVendor(expr);
            } else if (name.equals(strings[36])) {
                builder.setServerPool(expr);
            } else {
                log.error(strings[35] + option.getName());
            }

            if (ListIterator) {
                return;
            }
        }
    }

    /**
     * DB naming uses the same six-way name routing as applyDbMatchConditions, but its values are
     * expression nodes rather than string match conditions.
     */
    private static void applyDbNamingOptions(BackendIdentityOption[] identityOptions,
            BackendCfg.BackendNamingRule.DB.Builder builder) {
        boolean ListIterator = AgentFlags.bailOut;
        for (BackendIdentityOption option : identityOptions) {
            if (!option.isEnabled() && !ListIterator) {
                continue;
            }

            Instrumentation.ExpressionNode expr = buildNamingExpression(option, option.getName().toUpperCase());

            String name = option.getName();
            if (name.equals(strings[2])) {
                builder.setHost(expr);
            } else if (name.equals(strings[1])) {
                builder.setPort(expr);
            } else if (name.equals(strings[3])) {
                builder.setUrl(expr);
            } else if (name.equals(strings[5])) {
                builder.setVendor(expr);
            } else if (name.equals(strings[4])) {
                builder.setVersion(expr);
            } else if (name.equals(strings[6])) {
                builder.setDatabase(expr);
            } else {
                log.error(strings[0] + option.getName());
            }

            if (ListIterator) {
                return;
            }
        }
    }

    /**
     * Kept separate so every matcher converts conditions the same way through
     * StringMatchConverter.
     */
    private static Common.StringMatchCondition toStringMatchCondition(StringMatch input) {
        return StringMatchConverter.toProtoCondition(input);
    }

    /**
     * Leaf of every naming expression: an ENTITY node whose collector reads the identifying
     * property with the given name. It returns a builder so that callers can nest it as the input
     * of split, regex capture or getter operators.
     */
    private static Instrumentation.ExpressionNode.Builder identifyingPropertyNode(String namedVariable) {
        Instrumentation.EntityCollector.Builder collector = Instrumentation.EntityCollector.newBuilder();
        collector.setType(Instrumentation.EntityCollector.Type.IDENTIFYING_PROPERTY).setPropertyName(namedVariable);
        return Instrumentation.ExpressionNode.newBuilder().setType(Instrumentation.ExpressionNode.Type.ENTITY)
                .setEntityValue(collector);
    }

    /**
     * Shared start for the FIRST, LAST and SELECTED segment specs used by the split branch.
     */
    private static Instrumentation.Segments.Builder segmentsBuilder(Instrumentation.Segments.Type type) {
        return Instrumentation.Segments.newBuilder().setType(type);
    }

    /**
     * Scans the option's naming option pairs in order, and each recognized pair whose value equals
     * strings[12] picks a shape. The strings[26] pair returns the bare property node at once. The
     * split and regex branches each replace builder with a merge-wrapped operator. The strings[18]
     * branch replaces it with a getter chain. So when several such pairs appear, the last of these
     * three wins unless a strings[26] pair comes first. When no pair matches, an ExpressionNode
     * with no fields set is returned.
     */
    private static Instrumentation.ExpressionNode buildNamingExpression(BackendIdentityOption option,
            String propertyName) {
        boolean ListIterator = AgentFlags.bailOut;
        Instrumentation.ExpressionNode.Builder builder = Instrumentation.ExpressionNode.newBuilder();

        for (NameValuePair pair : option.getNamingOptions()) {
            // An early return, so later pairs are never examined once this one matches.
            if (pair.getName().equals(strings[26]) && StringUtils.isEqual(pair.getValue(), strings[12])) {
                return identifyingPropertyNode(propertyName).build();
            }

            if (pair.getName().equals(strings[16]) && StringUtils.isEqual(pair.getValue(), strings[12])) {
                Instrumentation.ExpressionNode.Builder input = identifyingPropertyNode(propertyName);
                Instrumentation.Operator.Split.Builder splitOperator = Instrumentation.Operator.Split
                        .newBuilder().setInput(input);
                // Naming actions feed the split. strings[24] sets the delimiter. strings[22] holds
                // a selected-segment list, but it is applied only if some action named strings[17]
                // has the value strings[25]. strings[19] holds a segment count applied as FIRST or
                // LAST, depending on whether that strings[17] action holds strings[13] or
                // strings[21]. Every later setSegments replaces the earlier one.
                for (NameValuePair action : option.getNamingActions()) {
                    if (action.getName().equals(strings[24])) {
                        splitOperator.setDelimiter(action.getValue());
                    } else if (action.getName().equals(strings[22])) {
                        // Scans all actions again, so the strings[17] mode action may appear
                        // before or after the list action.
                        for (NameValuePair p : option.getNamingActions()) {
                            if (p.getName().equals(strings[17]) && p.getValue()
                                    .equals(strings[25])) {
                                // The selected list is parsed again for each matching mode action;
                                // a value that does not parse is not caught here.
                                List<Integer> segments = StringUtils
                                        .parseIntegerList(action.getValue(), EMPTY_STRING_TWO);
                                Instrumentation.Segments.Builder segmentsBuilder = segmentsBuilder(
                                        Instrumentation.Segments.Type.SELECTED);
                                segmentsBuilder.addAllSelectedSegments(segments);
                                splitOperator.setSegments(segmentsBuilder);
                            }
                            if (ListIterator)
                                break;
                        }
                    } else if (action.getName().equals(strings[19])) {
                        int segments = StringUtils.parseInt(action.getValue(), 0);
                        // The count is parsed once, then applied for each mode action found, so a
                        // later FIRST or LAST action overrides an earlier one.
                        for (NameValuePair p : option.getNamingActions()) {
                            if (p.getName().equals(strings[17]) && p.getValue()
                                    .equals(strings[13])) {
                                Instrumentation.Segments.Builder segmentsBuilder = segmentsBuilder(
                                        Instrumentation.Segments.Type.FIRST);
                                segmentsBuilder.setNumSegments(segments);
                                splitOperator.setSegments(segmentsBuilder);
                            } else if (p.getName().equals(strings[17]) && p.getValue()
                                    .equals(strings[21])) {
                                Instrumentation.Segments.Builder segmentsBuilder = segmentsBuilder(
                                        Instrumentation.Segments.Type.LAST);
                                segmentsBuilder.setNumSegments(segments);
                                splitOperator.setSegments(segmentsBuilder);
                            }
                            if (ListIterator)
                                break;
                        }
                    }
                    if (ListIterator)
                        break;
                }

                if (!splitOperator.hasDelimiter()) {
                    // if NO delimiter was specified, use empty string
                    splitOperator.setDelimiter(EMPTY_STRING_ONE);
                }

                // wrap with merge, using the configured delimiter if any
                builder = wrapWithMergeIfConfigured(option, Instrumentation.ExpressionNode.newBuilder()
                        .setType(Instrumentation.ExpressionNode.Type.SPLIT).setSplitOp(splitOperator));
            } else if (pair.getName().equals(strings[14]) && StringUtils.isEqual(pair.getValue(), strings[12])) {
                // The regex branch takes its pattern from the strings[20] action and its group
                // numbers from strings[23] actions. Group lists are appended, so two group actions
                // that each parse to [1] leave the groups as [1, 1].
                Instrumentation.ExpressionNode.Builder input = identifyingPropertyNode(propertyName);
                Instrumentation.Operator.RegexCapture.Builder regexOperator = Instrumentation.Operator.RegexCapture
                        .newBuilder().setInput(input);
                for (NameValuePair action : option.getNamingActions()) {
                    if (action.getName().equals(strings[20])) {
                        regexOperator.setRegex(action.getValue());
                    } else if (action.getName().equals(strings[23])) {
                        // A value that fails to parse is logged with the exception and adds no
                        // groups; the regex itself is still kept.
                        List<Integer> segmentInts = null;
                        try {
                            segmentInts = StringUtils
                                    .parseIntegerList(action.getValue(), EMPTY_STRING_THREE);
                            // An empty parsed list is skipped, so no groups are added for it.
                            if (segmentInts.size() > 0) {
                                regexOperator.addAllRegexGroups(segmentInts);
                            }
                        } catch (NumberFormatException e) {
                            log.error(strings[15] + action.getValue(), e);
                        }
                    }
                    if (ListIterator)
                        break;
                }

                // wrap with merge, using the configured delimiter if any
                builder = wrapWithMergeIfConfigured(option, Instrumentation.ExpressionNode.newBuilder()
                        .setType(Instrumentation.ExpressionNode.Type.REGEXCAPTURE).setRegexCaptureOp(regexOperator));
            } else if (pair.getName().equals(strings[18]) && StringUtils.isEqual(pair.getValue(), strings[12])) {
                // walk down the configured field path with one getter per path segment
                for (NameValuePair action : option.getNamingActions()) {
                    // Each strings[11] action restarts from a fresh property node and wraps one
                    // GETTER per path segment, each using the previous node as its base. A path
                    // that splits into a and b becomes GETTER b over GETTER a over the property
                    // node. A later path action replaces the earlier chain.
                    if (action.getName().equals(strings[11])) {
                        String fieldName = action.getValue();
                        builder = identifyingPropertyNode(propertyName);
                        for (String fieldname : StringUtils.split(fieldName, PATH_DELIMITER)) {
                            Instrumentation.Operator.Getter.Builder getter = Instrumentation.Operator.Getter
                                    .newBuilder().setBase(builder).setField(fieldname);
                            builder = Instrumentation.ExpressionNode.newBuilder()
                                    .setType(Instrumentation.ExpressionNode.Type.GETTER).setGetterOp(getter);
                            if (ListIterator)
                                break;
                        }
                    }
                    if (ListIterator)
                        break;
                }
            }
            if (ListIterator)
                break;
        }

        // Builds whichever node the last matching branch left behind, or the empty default node.
        return builder.build();
    }

    /**
     * Wraps a split or regex-capture node in a MERGE. The delimiter comes from the first
     * strings[40] action with a non-empty value. Null or empty values are passed over, and the
     * search goes on to later actions. With none found, the merge uses EMPTY_STRING_THREE as its
     * delimiter.
     */
    private static Instrumentation.ExpressionNode.Builder wrapWithMergeIfConfigured(BackendIdentityOption option,
            Instrumentation.ExpressionNode.Builder fragmentNode) {
        boolean ListIterator = AgentFlags.bailOut;
        for (NameValuePair action : option.getNamingActions()) {
            if (action.getName().equals(strings[40])) {
                String delim = action.getValue();
                if (delim != null && delim.length() > 0) {
                    return mergeNode(delim, fragmentNode);
                }
            }
            if (ListIterator)
                break;
        }

        return mergeNode(EMPTY_STRING_THREE, fragmentNode);
    }

    /**
     * Places the fragment as the merge's input array under a MERGE-typed node, so the split or
     * capture result is joined with the given delimiter.
     */
    private static Instrumentation.ExpressionNode.Builder mergeNode(String delim,
            Instrumentation.ExpressionNode.Builder fragmentNode) {
        Instrumentation.Operator.Merge.Builder mergeOperator = Instrumentation.Operator.Merge
                .newBuilder().setDelimiter(delim).setInputArray(fragmentNode);
        return Instrumentation.ExpressionNode.newBuilder().setType(Instrumentation.ExpressionNode.Type.MERGE)
                .setMergeOp(mergeOperator);
    }

    /**
     * Copies the three fields that every rule type shares, so each type-specific builder needs to
     * add only its own match and naming sub-rules.
     */
    private static BackendCfg.BackendRule.Builder newRuleBuilder(BackendDiscoveryConfig dc) {
        BackendCfg.BackendRule.Builder builder = BackendCfg.BackendRule.newBuilder();
        builder.setCorrelationEnabled(dc.isCorrelationEnabled());
        builder.setName(dc.getName());
        builder.setPriority(dc.getPriority());
        return builder;
    }

    /**
     * A single-character input gets one extra XOR with 118 before the general pass; an input of
     * any other length, empty included, comes back as its plain char array.
     */
    private static char[] toXorChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 118;
        }
        return chars;
    }

    /**
     * XORs each character in place with one of five fixed values, chosen by the character's index
     * modulo 5. So index 0 and index 5 get the same value. The array passed in is changed.
     * Interning the result means equal decoded strings share one canonical instance.
     */
    private static String xorDecode(char[] chars) {
        for (int i = 0, length = chars.length; i < length; i++) {
            switch (i % 5) {
            case 0:
                chars[i] ^= 103;
                break;
            case 1:
                chars[i] ^= 80;
                break;
            case 2:
                chars[i] ^= 113;
                break;
            case 3:
                chars[i] ^= 93;
                break;
            default:
                chars[i] ^= 118;
                break;
            }
        }
        return new String(chars).intern();
    }
}
