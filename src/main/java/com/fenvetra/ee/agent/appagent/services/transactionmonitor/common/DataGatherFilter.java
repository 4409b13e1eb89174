/*
 * Pulls one value out of an intercepted method call (the invoked object, a positional argument or
 * the return value, chosen by the gatherer config's type) and then reshapes it through the
 * config's ObjectDataTransformer: a field read, a getter chain, the class name, the value as is,
 * or a fixed user-defined name. gatherRaw does the picking, while transformValue and extractValue
 * do the reshaping. The gatherString, gatherValue and gatherTransformedValue overloads chain the
 * two, and asString turns non-string results into text. matchesConditions and matchesRules build
 * on these to test a call against string match conditions or type rules, giving false on the first
 * miss. Lookup and reflection failures are reported through an optional ReflectionStatus and the
 * logger instead of being thrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.SpiException;
import com.fenvetra.ee.agent.util.ControlFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionStatus;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ActivityMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.collections.ArrayFormatter;
import com.fenvetra.ee.util.collections.ArrayFormatter;
import com.fenvetra.ee.util.reflect.ClassNameUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class DataGatherFilter {

    /**
     * Both loggers take their names from the same decode routine as the message table; traceLogger
     * carries only the trace and debug output of gatherValue.
     */
    private static final Logger logger = Logger.getLogger(xorDecode(toCharArrayXor("")));
    private static final Logger traceLogger = Logger.getLogger(xorDecode(toCharArrayXor("")));
    /**
     * Filled once by the static block below. Indexes 0, 5, 7, 8 and 9 are compared with
     * transformer types, and 15, 16 and 22 with gatherer types. The other entries are log or
     * status message fragments; 17 and 20 are used as String.format patterns.
     */
    private static final String[] strings;
    static {
        // All 28 slots are filled during class initialization, before any static method of this
        // class can run; an index outside 0 to 27 would throw ArrayIndexOutOfBoundsException.
        strings = new String[28];
        strings[0] = xorDecode(toCharArrayXor(""));
        strings[1] = xorDecode(toCharArrayXor(""));
        strings[2] = xorDecode(toCharArrayXor(""));
        strings[3] = xorDecode(toCharArrayXor(""));
        strings[4] = xorDecode(toCharArrayXor(""));
        strings[5] = xorDecode(toCharArrayXor(""));
        strings[6] = xorDecode(toCharArrayXor(""));
        strings[7] = xorDecode(toCharArrayXor(""));
        strings[8] = xorDecode(toCharArrayXor(""));
        strings[9] = xorDecode(toCharArrayXor(""));
        strings[10] = xorDecode(toCharArrayXor(""));
        strings[11] = xorDecode(toCharArrayXor(""));
        strings[12] = xorDecode(toCharArrayXor(""));
        strings[13] = xorDecode(toCharArrayXor(""));
        strings[14] = xorDecode(toCharArrayXor(""));
        strings[15] = xorDecode(toCharArrayXor(""));
        strings[16] = xorDecode(toCharArrayXor(""));
        strings[17] = xorDecode(toCharArrayXor(""));
        strings[18] = xorDecode(toCharArrayXor(""));
        strings[19] = xorDecode(toCharArrayXor(""));
        strings[20] = xorDecode(toCharArrayXor(""));
        strings[21] = xorDecode(toCharArrayXor(""));
        strings[22] = xorDecode(toCharArrayXor(""));
        strings[23] = xorDecode(toCharArrayXor(""));
        strings[24] = xorDecode(toCharArrayXor(""));
        strings[25] = xorDecode(toCharArrayXor(""));
        strings[26] = xorDecode(toCharArrayXor(""));
        strings[27] = xorDecode(toCharArrayXor(""));
    }

    /**
     * Shortest overload, with no status object to report failures into and Boolean results left as
     * they are; it delegates to the full eight-argument form.
     */
    public static String gatherString(Object paramThis, String paramClassName, String paramMethodName, Object[] paramParamValues, Object paramReturnValue, MethodInvocationDataGathererConfig gathererConfig) {
        return gatherString(paramThis, paramClassName, paramMethodName, paramParamValues, paramReturnValue, gathererConfig, null, false);
    }

    /**
     * Same as the shortest overload, but the caller chooses whether a Boolean result is swapped
     * for a constant string.
     */
    public static String gatherString(Object paramThis, String paramClassName, String paramMethodName, Object[] paramParamValues, Object paramReturnValue, MethodInvocationDataGathererConfig gathererConfig, boolean convertBooleans) {
        return gatherString(paramThis, paramClassName, paramMethodName, paramParamValues, paramReturnValue, gathererConfig, null, convertBooleans);
    }

    /**
     * Lets the caller collect failures in a ReflectionStatus while keeping Boolean results
     * unconverted.
     */
    public static String gatherString(Object paramThis, String paramClassName, String paramMethodName, Object[] paramParamValues, Object paramReturnValue, MethodInvocationDataGathererConfig gathererConfig, ReflectionStatus transactionErrorMessage) {
        return gatherString(paramThis, paramClassName, paramMethodName, paramParamValues, paramReturnValue, gathererConfig, transactionErrorMessage, false);
                
    }

    /**
     * Gathers with gatherRaw, reshapes with the config's transformer, optionally replaces a
     * Boolean result with a constant string chosen by its value, and renders the result with
     * asString. A null raw value returns null without touching the transformer, so the transformer
     * is only needed once something was gathered.
     */
    public static String gatherString(Object paramThis, String paramClassName, String paramMethodName, Object[] paramParamValues, Object paramReturnValue, MethodInvocationDataGathererConfig gathererConfig, ReflectionStatus transactionErrorMessage, boolean convertBooleans) {
        Object toReturn = gatherRaw(paramThis, paramClassName, paramMethodName, paramParamValues, paramReturnValue, gathererConfig, transactionErrorMessage);
        if (toReturn != null) {
            ObjectDataTransformer transformer = gathererConfig.getObjectDataTransformer();
            toReturn = transformValue(toReturn, transformer, transactionErrorMessage);
            if (convertBooleans && toReturn instanceof Boolean) {
                toReturn = ((Boolean) toReturn) ? "" : "";
            }
            return asString(toReturn);
        }
        return null;
    }

    /**
     * This is just like {@link #gatherString(Object, String, String, Object[], Object, MethodInvocationDataGathererConfig, ReflectionStatus)}
     * but with return as an Object, not a String. */
    public static Object gatherTransformedValue(Object paramThis, String paramClassName, String paramMethodName, Object[] paramParamValues, Object paramReturnValue, MethodInvocationDataGathererConfig gathererConfig, ReflectionStatus transactionErrorMessage) {
        // Unlike gatherString, there is no Boolean conversion or string rendering here, so a field
        // or getter result keeps its own type.
        Object toReturn = gatherRaw(paramThis, paramClassName, paramMethodName, paramParamValues, paramReturnValue, gathererConfig, transactionErrorMessage);
        if (toReturn != null) {
            ObjectDataTransformer transformer = gathererConfig.getObjectDataTransformer();
            toReturn = transformValue(toReturn, transformer, transactionErrorMessage);
        }
        return toReturn;
    }

    /**
     * Strings pass through untouched; any other value is handed to ArrayFormatter.format for its
     * text form.
     */
    private static String asString(Object toReturn) {
        if (toReturn instanceof String) {
            return (String) toReturn;
        }
        return ArrayFormatter.format(toReturn);
    }

    /**
     * The environment-based variant unpacks the call through gatherRaw(env, ...) and has no status
     * object, so transformer failures show up only in the log and as the transformer's fallback
     * value.
     */
    public static String gatherString(MethodExecutionEnvironment env, MethodInvocationDataGathererConfig gathererConfig) {
        Object toReturn = gatherRaw(env, gathererConfig);
        if (toReturn == null) {
            return null;
        } else {
            return transformToString(toReturn, gathererConfig.getObjectDataTransformer());
        }
    }

    /**
     * Passes a null type restriction, so any non-null gathered value goes on to extractValue.
     */
    public static Object gatherValue(Object paramThis, String paramClassName, String paramMethodName, Object[] paramParamValues, Object paramReturnValue, MethodInvocationDataGathererConfig gathererConfig) {
        return gatherValue(paramThis, paramClassName, paramMethodName, paramParamValues, paramReturnValue, gathererConfig, (String) null);
    }

    /**
     * Receives a {@link MethodInvocationDataGathererConfig} and, using the particular gatherer config type, fetches a piece
     * of data from the detected POJO, then applies its {@link ObjectDataTransformer} to fetch one of its fields/etc
     * 
     * @param restrictToReturnOrFirstThisType If not null, the gathered value's type must match it, otherwise null is returned.
     */
    public static Object gatherValue(Object paramThis, String paramClassName, String paramMethodName, Object[] paramParamValues, Object paramReturnValue, MethodInvocationDataGathererConfig gathererConfig, String restrictToReturnOrFirstThisType) {
        // Gathered without a status object, so a missing invoked object or an out-of-range
        // argument only logs a warning and yields null here.
        Object toReturn = gatherRaw(paramThis, paramClassName, paramMethodName, paramParamValues, paramReturnValue, gathererConfig);
        if (traceLogger.isTraceEnabled())
            traceLogger.trace(strings[27] + toReturn + strings[26] + restrictToReturnOrFirstThisType);
        if (toReturn != null) {
            // The type check compares ClassNameUtil's type name for the value's runtime class
            // against the expected string exactly; a mismatch skips extraction and ends in null.
            if (restrictToReturnOrFirstThisType == null || ClassNameUtil.getTypeName(toReturn.getClass()).equals(restrictToReturnOrFirstThisType)) {
                // extractValue gives back the original value when the field or getter chain cannot
                // be read, so a non-null result here is not necessarily the transformed one.
                return extractValue(toReturn, gathererConfig.getObjectDataTransformer());
            }
            // A type mismatch is reported only at debug level, with the value, the expected type
            // and the actual class.
            if (restrictToReturnOrFirstThisType != null)
                if (traceLogger.isDebugEnabled())
                    traceLogger.debug(strings[25] + toReturn + strings[24] + restrictToReturnOrFirstThisType + strings[23]
                            + toReturn.getClass());
        }
        return null;
    }
    
    /**
     * Receives a {@link MethodInvocationDataGathererConfig} and, using the particular gatherer config type,
     * fetches a piece of data from the detected POJO.
     * 
     * This is without passing any type restrictions like {@link #gatherValue(Object, String, String, Object[], Object, MethodInvocationDataGathererConfig, String)}
     * 
     * If it cannot find the data then it simply returns null.
     */
     public static Object gatherRaw(Object paramThis, String paramClassName, String paramMethodName, Object[] paramParamValues, Object paramReturnValue, MethodInvocationDataGathererConfig gathererConfig) {
        // Delegates with a null status, so failures are reported only through the logger.
        return gatherRaw(paramThis, paramClassName, paramMethodName, paramParamValues, paramReturnValue, gathererConfig, null);
    }
    
    /**
     * Selects the source by comparing the gatherer type with three table keys. An unrecognised
     * type falls through every branch and yields null with no warning and no status change. A null
     * gatherer type raises NullPointerException at the first comparison.
     */
    public static Object gatherRaw(Object paramThis, String paramClassName, String paramMethodName, Object[] paramParamValues, Object paramReturnValue, MethodInvocationDataGathererConfig gathererConfig, ReflectionStatus gatherProblem) {
        Object toReturn = null;
            // Determine which data type the user's picking
            String gathererType = gathererConfig.getGathererType();
            if (gathererType.equals(strings[16])) {
                // If using the this object for the current scope of this POJO rule detector and fetching data from it
                toReturn = paramThis;
                // A missing invoked object counts as a failure. A null argument or return value,
                // by contrast, is returned as null without marking the status.
                if (toReturn == null) {
                    if (gatherProblem != null) {
                        gatherProblem.setSuccessful(false);
                        gatherProblem.setMessage(strings[19]);
                    }
                    // The warning is logged with a new SpiException, which puts a stack trace of
                    // the gathering call into the log; nothing is thrown.
                    String msg = String.format(strings[20], paramClassName, paramMethodName);
                    logger.warn(msg, new SpiException(msg));
                    return null;
                }
            } else if (gathererType.equals(strings[22])) {
                // If using a method argument on the scope of this POJO rule detector for looking data from
                // But first check that the specified index actually does exist in the current wrapped method's
                // parameters, so we don't produce Arrays Out Of Bounds Exceptions.
                int pos = gathererConfig.getPosition();
                // Example: with two argument values, position 1 reads the second one, while
                // position 2 fails this check and lands in the else branch.
                if (paramParamValues != null && paramParamValues.length > pos) {
                    // An argument whose value is null is returned as null without marking the
                    // status as failed.
                    toReturn = paramParamValues[gathererConfig.getPosition()];
                } else {
                    if (gatherProblem != null) {
                        gatherProblem.setSuccessful(false);
                        gatherProblem.setMessage(strings[18]);
                    }
                    // The number of args this method has (zero when there are no parameter values)
                    int scopedMethodArgsLength = paramParamValues != null ? paramParamValues.length : 0;
                    // The format arguments are the requested position, the method name and the
                    // actual argument count, in that order.
                    String msg = String.format(strings[17], pos, paramMethodName, scopedMethodArgsLength);
                    logger.warn(msg, new SpiException(msg));
                    return null;
                }
            } else if (gathererType.equals(strings[15])) {
                // Gathering the return value never marks a failure; a null return value is passed
                // back as null, which gatherString and gatherValue in turn return as null.
                if (logger.isDebugEnabled())
                    logger.debug(strings[21] + paramReturnValue);
                toReturn = paramReturnValue;
            }
        return toReturn;
    }
    
    /**
     * Unpacks the invoked object, class name, method name, argument values and return value from
     * the environment; the thrown exception plays no part in gathering.
     */
    public static Object gatherRaw(MethodExecutionEnvironment env, MethodInvocationDataGathererConfig gathererConfig) {
        return gatherRaw(env.getInvokedObject(), env.getClassName(), env.getMethodName(), env.getParamValues(), env.getReturnValue(), gathererConfig);
    }

    /**
     * The object member has now been extracted, perform any transformations which are requested before returning.
     * 
     * @return the transformed value as a String
     */
    public static String transformToString(Object toTransform, ObjectDataTransformer transformer) {
        // No status object is passed, so failed field reads or getter calls come back as the
        // fallback string and are only logged.
        Object toReturn = transformValue(toTransform, transformer, null);
        return asString(toReturn);
    }

    /**
     * If there's a need to do something further on the data extracted such as reach into a field of the object, do that next.
     * 
     * @return an {@link Object} which was either unchanged or transformed into one of its fields or by being part of an object graph
     */
    public static Object transformValue(Object toTransform, ObjectDataTransformer transformer, ReflectionStatus transactionErrorMessage) {
        // Each transformer type is tested in turn against a table key. The field and getter
        // branches catch every exception, mark the status if one was given, and return a fallback
        // string in place of the value.
        if (transformer.getTransformerType().equals(strings[5])) {
            try {
                toTransform = ReflectionUtil.getFieldValue(toTransform, transformer.getFieldName(), true);
            } catch (ReflectionException rde) {
                if (transactionErrorMessage != null) {
                    transactionErrorMessage.setSuccessful(false);
                    transactionErrorMessage.setMessage(strings[6] + transformer.getFieldName()
                            + "");
                }
                // A ReflectionException can record that it was already logged further down, so
                // only unlogged ones are warned about here, which avoids a duplicate log entry.
                if (!rde.isAlreadyLogged()) {
                    logger.warn(strings[1] + transformer.getFieldName() + "", rde);
                }
                toTransform = "";
            } catch (Exception e) {
                // Any other exception carries no such flag and is always logged.
                if (transactionErrorMessage != null) {
                    transactionErrorMessage.setSuccessful(false);
                    transactionErrorMessage.setMessage(strings[6] + transformer.getFieldName()
                            + "");
                }
                logger.warn(strings[1] + transformer.getFieldName() + "", e);
                toTransform = "";
            }
            return toTransform;
        }
        if (transformer.getTransformerType().equals(strings[0])) {
            try {
                // On success the invokeGetters result is returned directly, and the status object
                // is also handed to invokeGetters.
                return ReflectionUtil.invokeGetters(toTransform, transformer.getObjectStateGetterMethods(), transactionErrorMessage);
            } catch (ReflectionException rde) {
                if (transactionErrorMessage != null) {
                    transactionErrorMessage.setSuccessful(false);
                    transactionErrorMessage.setMessage(strings[10]);
                }
                if (!rde.isAlreadyLogged()) {
                    logger.warn(strings[3]
                            + ArrayFormatter.format(transformer.getObjectStateGetterMethods()) + strings[2]
                            + strings[4] + ReflectionUtil.describeClass(toTransform.getClass()), rde);
                }
                toTransform = "";
            } catch (Exception e) {
                if (transactionErrorMessage != null) {
                    transactionErrorMessage.setSuccessful(false);
                    transactionErrorMessage.setMessage(strings[10]);
                }
                logger.warn(strings[3] + ArrayFormatter.format(transformer.getObjectStateGetterMethods())
                        + strings[2] + strings[4] + ReflectionUtil.describeClass(toTransform.getClass()), e);
                toTransform = "";
            }
            return toTransform;
        }
        if (transformer.getTransformerType().equals(strings[9])) {
            // Replaces the value with ClassNameUtil's name for its runtime class, which requires a
            // non-null value; every path through gatherString and gatherTransformedValue
            // guarantees that.
            toTransform = ClassNameUtil.getClassName(toTransform.getClass());
            return toTransform;
        }
        // This type leaves the gathered value unchanged.
        if (transformer.getTransformerType().equals(strings[7])) {
            return toTransform;
        }
        // This type ignores the gathered value and returns the configured user-defined name
        // instead.
        if (transformer.getTransformerType().equals(strings[8])) {
            return transformer.getUserDefinedName();
        }
        // Any other transformer type yields the same literal that the reflection branches use as
        // their fallback.
        return "";
    }

    /** The value of a call that a POJO rule's split names (a parameter, a getter of it, the invoked object...), as the POJO name resolver takes it. */
    public static String extractValue(Object invoked, String className, String methodName, Object[] params, Object returnValue,
                                      com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.SplitConfig split) {
        // Delegates to PojoValueExtractor with the split's operation type and operation. The
        // return value parameter is not forwarded, and the last argument is null.
        return com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoValueExtractor.extract(invoked, className, methodName,
                params, split.getSplitOperationType(), split.getSplitOperation(), null);
    }

    /**
     * Reaches into a field or getter chain of the value; on failure the value is returned unchanged.
     */
    public static Object extractValue(Object toTransform, ObjectDataTransformer transformer) {
        // Unlike transformValue, this reads through ReflectionUtil.readField and, on failure,
        // gives back the original value instead of a fallback string. Only the field and
        // getter-chain types change anything; every other type returns the value as it is.
        if (transformer.getTransformerType().equals(strings[5])) {
            try {
                return ReflectionUtil.readField(toTransform, transformer.getFieldName());
            } catch (ReflectionException rde) {
                if (!rde.isAlreadyLogged()) {
                    logger.warn(strings[1] + transformer.getFieldName() + "", rde);
                }
                return toTransform;
            } catch (Exception e) {
                logger.warn(strings[1] + transformer.getFieldName() + "", e);
                // When ControlFlags.SHORT_CIRCUIT is set, control skips this return and falls
                // through to the checks below, which end at the final return of the unchanged
                // value unless the getter-chain key also matches.
                if (!ControlFlags.SHORT_CIRCUIT) {
                    return toTransform;
                }
            }
        }
        if (transformer.getTransformerType().equals(strings[0])) {
            try {
                // The getter names are wrapped by Arrays.asList as a fixed-size list view for
                // invokeGetterChain.
                return ReflectionUtil.invokeGetterChain(toTransform, java.util.Arrays.asList(transformer.getObjectStateGetterMethods()));
            } catch (ReflectionException rde) {
                if (!rde.isAlreadyLogged()) {
                    logger.warn(strings[3]
                            + ArrayFormatter.format(transformer.getObjectStateGetterMethods()) + strings[2]
                            + strings[4] + ReflectionUtil.describeClass(toTransform.getClass()), rde);
                }
                return toTransform;
            } catch (Exception e) {
                logger.warn(strings[3] + ArrayFormatter.format(transformer.getObjectStateGetterMethods())
                        + strings[2] + strings[4] + ReflectionUtil.describeClass(toTransform.getClass()), e);
                return toTransform;
            }
        }
        return toTransform;
    }

    /**
     * Unpacks the environment, including the thrown exception and the return value, into the full
     * matchesDefinition overload.
     */
    public static boolean matchesDefinition(POJOMethodDefinition definition, MethodExecutionEnvironment env) {
        return matchesDefinition(definition, env.getInvokedObject(), env.getClassName(), env.getMethodName(), env.getParamValues(), env.getThrownException(), env.getReturnValue());
    }

    /**
     * No thrown exception or return value is supplied, so a condition that gathers the return
     * value sees null.
     */
    public static boolean matchesDefinition(POJOMethodDefinition definition, Object paramThis, String paramClassName, String paramMethodName, Object[] paramParamValues ){
        return matchesDefinition(definition, paramThis, paramClassName, paramMethodName, paramParamValues, null, null);
    }
    
    /**
     * Only the definition's match conditions are consulted; the thrown exception is carried along,
     * but matchesConditions does not use it when gathering.
     */
    public static boolean matchesDefinition(POJOMethodDefinition definition, Object paramThis, String paramClassName, String paramMethodName, Object[] paramParamValues, Throwable exceptionThrown, Object paramReturnValue) {
        // Empty match conditions match everything
        return matchesConditions(definition.getMatchConditions(), paramThis, paramClassName, paramMethodName, paramParamValues, exceptionThrown, paramReturnValue);

    }

    /**
     * This iterates over a group of match rules and returns true only if they ALL are true (treated as boolean AND operators between each)
     */
    public static boolean matchesRules(ActivityMatchRule[] rules, Object paramThis, String paramClassName, String paramMethodName, Object[] paramParamValues, Throwable exceptionThrown, Object paramReturnValue) {
        // The flag is read once per call, so the whole loop sees one setting. A null array
        // matches, and an empty array matches too because the loop never runs.
        boolean shortCircuit = ControlFlags.SHORT_CIRCUIT;
        if (null == rules)
            return true;
        
        // For each rule
        for (ActivityMatchRule rule : rules) {
            // Values come from gatherValue with no type restriction, so each rule's transformer is
            // applied through extractValue before the type test.
            Object value = gatherValue(paramThis, paramClassName, paramMethodName, paramParamValues, paramReturnValue, rule.getGathererConfig());
            // A null gathered value fails the rule outright, which also keeps matchesRule from
            // calling getClass on null.
            if (null == value || !matchesRule(rule, value))
                return false;
            // Only the first rule is checked when the flag is set
            if (shortCircuit)
                break;
        }
        // If we're still here, all rules matched
        return true;
    }

    /**
     * Dispatches on the rule's match type to one ReflectionUtil check against the rule's type
     * name. An unknown or null match type gives false, and any exception from a check is logged at
     * error level and also gives false.
     */
    public static boolean matchesRule(ActivityMatchRule rule, Object value) {
        try {
            if (POJOMatchType.IMPLEMENTS_INTERFACE.equals(rule.getMatchType())) {
                return ReflectionUtil.implementsInterface(value.getClass(), rule.getTypeName());
            } else if (POJOMatchType.MATCHES_CLASS.equals(rule.getMatchType())) {
                return ReflectionUtil.matchesClass(rule.getTypeName(), value);
            } else if (POJOMatchType.INHERITS_FROM_CLASS.equals(rule.getMatchType())) {
                return ReflectionUtil.inheritsFromClass(value.getClass(), rule.getTypeName());
            } else if (POJOMatchType.HAS_CLASS_ANNOTATION.equals(rule.getMatchType())) {
                return ReflectionUtil.hasClassAnnotation(value.getClass(), rule.getTypeName());
            } else
                // Return early to indicate this does not match
                return false;
        } catch (Exception e1) {
            logger.error(strings[13] + rule + strings[14] + value + strings[2], e1);
            return false;
        }
    }

    public static boolean matchesConditions(MethodInvocationDataMatchCondition[] conditions, Object paramThis, String paramClassName, String paramMethodName, Object[] paramParamValues , Throwable exceptionThrown, Object paramReturnValue)
    {
        // Example: with two conditions and the flag off, both must gather without a problem and
        // match; with the flag on, the second condition is never looked at.
        boolean shortCircuit = ControlFlags.SHORT_CIRCUIT;
        if( conditions == null)
            return true;
        
        // One status object is shared by all conditions and reset to successful before each
        // gather, so a failure recorded for an earlier condition cannot leak into the next one's
        // check.
        ReflectionStatus gatherProblem = new ReflectionStatus();
        for(MethodInvocationDataMatchCondition miDMCon : conditions)
        {
            StringMatch strMatch = miDMCon.getMatch();
            // Find the MethodInvocationDataGatherer
            MethodInvocationDataGathererConfig gathererConf = miDMCon.getMethodDataGathererConfig();
            
            // Now try to gather the datapoint based on the Gatherer
            gatherProblem.setSuccessful(true);
            // gatherString marks this status false when the invoked object or the argument is
            // missing, or when a field or getter transform fails; the loop then returns false.
            String gatheredString = gatherString( paramThis, paramClassName, paramMethodName, paramParamValues, paramReturnValue, gathererConf, gatherProblem);
              
            if( logger.isDebugEnabled() )
            	logger.debug(DataGatherFilter.strings[11] + gatheredString + DataGatherFilter.strings[12] + strMatch + "");
            // If no data could be gathered or it does not match, fail the whole match
            if( !gatherProblem.isSuccessful() || !strMatch.matchString(gatheredString))
            	return false;
            // Only the first condition is checked when the flag is set
            if (shortCircuit)
                break;
                       
        }
        
        // if we are here, so the data match was successful
        return true;               
    }    
    

    
    /**
     * Flips the single character of a one-character input with a fixed key and returns empty or
     * longer input untouched; the result is then passed to xorDecode.
     */
    private static char[] toCharArrayXor(final String censored)
    {
        final char[] chars = censored.toCharArray();
        if(chars.length == 1)
            chars[0] ^= 0x29;
        
        return chars;       
    }
    
    
    /**
     * XORs each character with one of five keys chosen by its index modulo 5, changes the given
     * array in place, and interns the result so equal strings share one instance.
     */
    private static String xorDecode(final char[] strings)
    {
        char[] chars = strings;
        char key;

        for(int i = 0, length = chars.length; i < length; i++)
        	{
            // Example: index 7 gives 7 % 5 = 2 and so uses the third key; index 10 wraps back to
            // the first.
            switch(i % 5)
			            {
			            case 0: key = 'Z'; break;
			            case 1: key = 'u'; break;
			            case 2: key = '7'; break;
			            case 3: key = 0x06; break;
			            default: key = 0x29; break;
            }
            
            chars[i] ^= key;
        }

        return new String(chars).intern();
    }
    
    
}
