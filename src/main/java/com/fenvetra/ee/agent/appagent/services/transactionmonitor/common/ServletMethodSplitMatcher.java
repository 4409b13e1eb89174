/*
 * Decides, for servlet and ASP.NET entry points, whether a call should start a sub-transaction and
 * what it is named. matchEntryPoint first checks the rule's method split config against the
 * invoked method. It then lets allowsNewSplit veto the split for each config-sourced interceptor
 * bound to the entry point. Last, it appends a value to the current transaction name: one read
 * from an argument at method start, or from the return value at method end, through
 * buildRecursiveGetterValue. allowsNewSplit reads field value matchers from the interceptor's XML
 * config once per thread and config source, and keeps them in a thread-local map. Any exception is
 * logged and treated as no split.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.ConfigSource;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.Interceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorBootstrap2;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodTransactionSplitConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Interceptor that splits servlet and ASP.NET business transactions by a method argument
 * or by a method return value.
 */
public class ServletMethodSplitMatcher 
		extends TransactionEntryPointInterceptor {

	/**
	 * Registry ordinal for generic method splitting, fixed at class load and returned by
	 * getInterceptorId.
	 */
	private static final int interceptorId = FastInterceptorClassRegistry.Id.GenericTransactionMethodSplitter.ordinal();
	/**
	 * Log message fragments and XML tag and attribute names, used below by index.
	 */
	private static final String strings[] = {  decodeString(toXorChars("")), 
		decodeString(toXorChars("")), 
		decodeString(toXorChars("")), 
		decodeString(toXorChars("")), 
		decodeString(toXorChars("")), 
		decodeString(toXorChars("")), 
		decodeString(toXorChars("")), 
		decodeString(toXorChars("")), 
		decodeString(toXorChars("")), 
		decodeString(toXorChars("")), 
		decodeString(toXorChars("")), 
		decodeString(toXorChars("")), 
		decodeString(toXorChars("")), 
		decodeString(toXorChars("")), 
		decodeString(toXorChars("")), 
		decodeString(toXorChars("")), 
		decodeString(toXorChars("")), 
		decodeString(toXorChars("")), 
		decodeString(toXorChars("")), 
		decodeString(toXorChars("")), 
		decodeString(toXorChars("")), 
		decodeString(toXorChars("")), 
		decodeString(toXorChars("")) };
	private static final Logger LOG = Logger.getLogger(decodeString(toXorChars("")));
	
	/** Per-thread cache of the field value matchers of each config source. */
	private static final ThreadLocal<Map<ConfigSource, Set<FieldValueMatcher>>> threadSplitCache = new ThreadLocal<Map<ConfigSource, Set<FieldValueMatcher>>>();
	private static final String NO_ARGS[] = new String[0];
	private static final String name = decodeString(toXorChars(""));
	private static final String description	= decodeString(toXorChars(""));
	
	public int getInterceptorId() {
		return interceptorId;
	}

	/**
	 * We want to return the parameter values from this interceptor.
	 */
	@Override
	protected boolean wantsParameters() {				
		return true;
	}

	/** 
	 * @return true
	 */
	@Override
	protected boolean isEndTrackingEnabled() {		
		return true;
	}

	/**
	 * @return true
	 */
	@Override
	protected boolean isBeginTrackingEnabled() {
		return true;
	}

	/**
	 * @param splitBT A "split" is a "sub-transaction"; this is the current transaction name that the split extends
	 */
	@Override
	protected String matchEntryPoint(final Object invokedObject, final String invokedClassName, final String methodName, final Object[] parameters, 
			final Object returnValue, final int entryPointId, final TransactionEntryPointType expectedEntryType, final IMatchPointRule matchRule, 
			final String splitBT, final boolean isStart, final TransactionContext4 context) {
    	boolean b1=AgentFlags.controlFlag;
		try {					
			// Any other entry type returns null at once, so the cast below is only done for
			// servlet and ASP.NET rules.
			if ((expectedEntryType == TransactionEntryPointType.SERVLET) ||
			    (expectedEntryType == TransactionEntryPointType.ASP_DOTNET)) {
					// We know we are a servlet here. We check the rules apply to this method.
				final ServletMatchRule servletRule = (ServletMatchRule)matchRule;
				MethodTransactionSplitConfig splitRule = servletRule.getMethodSplitConfig();					
				
				// If we do not have a split rule return null.
				if (splitRule == null) {
					return null;
				}				
				
				// The configured name may carry an argument suffix, so it is tested with
				// startsWith: a configured "getParameter(<id>)" accepts an invoked "getParameter".
				if (!splitRule.getMethodName().startsWith(methodName)) {
					return null;
				}
				
				// No split when a field value matcher of a config-sourced interceptor of this entry point matches the arguments.
				final TransactionMonitor svc = TransactionMonitorAgentService.getTransactionMonitor();
				// The entry point found for this id is used without a null check; a failure here
				// ends in the catch below and gives no split.
				final InterceptorBinding[] bindings = TransactionMonitorBootstrap2.findEntryPoint(entryPointId).getInterceptorBindings();
				for (InterceptorBinding binding : bindings) {
					Interceptor interceptor = binding.getInterceptor();
	                if (interceptor instanceof ConfigSource) {
	                    ConfigSource camp = (ConfigSource) interceptor;
	                    // One matching field value matcher on any config-sourced interceptor is
	                    // enough to veto the split.
	                    if (!allowsNewSplit(camp, parameters)) {
	                        return null;
	                    }
	                }
	                if (b1) {
	                    break;
	                }
				}
				
				// Build the split rule. Servlet rule + 'other components'
				StringBuilder splitRuleStringBuilder = new StringBuilder();
				// The new name is the parent name with the split value appended and no separator:
				// parent "/checkout" and value "gold" give "/checkoutgold".
				splitRuleStringBuilder.append(splitBT);
									
				boolean useReturnType = splitRule.isReturnType();
				// On method start split by an argument, unless the rule uses the return type.
				if (isStart || useReturnType) {										
					if (!useReturnType) {
						final int argIndex = splitRule.getArgumentIndex();
						// The argument count must equal the configured length exactly, so
						// overloads with a different number of arguments never split.
						if (splitRule.getArgumentLength() != parameters.length) {
							return null;
						}
						
						if (parameters.length < argIndex) {
							return null;
						}
						
						final Object parameterObject = parameters[argIndex];
						if (parameterObject == null) {
						    return null;
						}						
						
						// A getter that fails throws ReflectionException2, which the catch below
						// turns into no split.
						final String recursiveGetterValue = buildRecursiveGetterValue(parameterObject, splitRule.getRecursiveGetter());	
						splitRuleStringBuilder.append(recursiveGetterValue);
					}
				}				
								
				// Now onto the return type rule, applied when the method ends.
				if (!isStart && useReturnType) {
					// A single String argument must equal the value given in the configured method name.
					if ((parameters.length == 1) && (parameters[0] instanceof String)) {
						String value = (String)parameters[0];									
						
						// For a configured "getParameter(<id>)" the extracted value is "id", and
						// only a call whose single String argument is "id" goes on.
						final String methodNameMatch = splitRule.getMethodName();
						// Take the value between the parentheses.
						final String methodValue = extractMethodArgument(methodNameMatch);
						if (methodValue != null) {
							String debugString = strings[0] + methodValue + strings[5] + value;							
							
							// On a mismatch the method logs and returns null, so no split is made.
							if (!methodValue.equals(value)) {
								debugString = strings[4] + methodValue + strings[6] + value;
								LOG.debug(debugString);
								return null;
							}
							else {
								LOG.debug(debugString);
							}
						}
						else {
							// A configured name without usable parentheses cannot be compared, so
							// the split is refused.
							LOG.debug(strings[7] + methodNameMatch);
							return null;
						}						
					}					

					// A null return value adds nothing, so the name equals the parent name and the
					// comparison below returns null.
					if (returnValue != null) {
						final String recursiveGetterValue = buildRecursiveGetterValue(returnValue, splitRule.getRecursiveGetter());
						splitRuleStringBuilder.append(recursiveGetterValue);
					}						
				}
																	
				// If the current split rule is the same as the parent rule we do not need to create
				// make a new sub split. Otherwise we return the split rule.
				if (!splitBT.equals(splitRuleStringBuilder.toString())) {
					LOG.debug(strings[3] + splitBT + strings[2] + splitRuleStringBuilder.toString());
					return splitRuleStringBuilder.toString();
				}
				else {					
					return null;
				}
			}
			else {
				return null;
			}
					
		} catch (Exception e) {
			// This is an internal method call. We need to trap all exceptions										
			LOG.error(strings[1] + MethodExecutionEnvironment.toString(invokedObject, invokedClassName, 
					methodName, parameters, null, returnValue), e);					
		}
		// Reached after an exception has been logged; the caller reads null as no split.
		return null;
	}	

    /**
     * Builds (once per thread and config source) the field value matchers of the config source.
     * @return false if one of the matchers matches the arguments, else true
     */
    private boolean allowsNewSplit(ConfigSource camp, Object[] args) {
    	boolean b1=AgentFlags.controlFlag;
        String matcherTagName = strings[10];
        String indexAttrName = strings[15];
        String fieldAttrName = strings[20];
        String valueAttrName = strings[14];
        
        // Each thread creates its own map lazily, so the map needs no locking; this class never
        // removes entries from it.
        Map<ConfigSource, Set<FieldValueMatcher>> threadSplitCache = ServletMethodSplitMatcher.threadSplitCache.get();
        if (threadSplitCache == null) {
            threadSplitCache = new HashMap<ConfigSource, Set<FieldValueMatcher>>();
            ServletMethodSplitMatcher.threadSplitCache.set(threadSplitCache);
        }
        
        Set<FieldValueMatcher> fieldValueMatchers = threadSplitCache.get(camp);
        if (fieldValueMatchers == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(strings[22] + camp + strings[18] + Thread.currentThread().getName() + strings[16]);
                            
            }
            // The empty set is cached before parsing. A source first seen with no arguments, or
            // whose config gives no matchers, is therefore never parsed again on this thread and
            // always allows a split.
            fieldValueMatchers = new HashSet<FieldValueMatcher>();
            threadSplitCache.put(camp, fieldValueMatchers);
            
            if (args != null && args.length > 0) {
                Element cfg = camp.getConfigElement();
                if (cfg != null) {
                    // Traversal locks the shared config element, since DOM implementations give no
                    // thread-safety guarantee and other threads may read the same element.
                    synchronized (cfg) {
                        NodeList fieldValueMatcherTags = cfg.getElementsByTagName(matcherTagName);
                        if (fieldValueMatcherTags != null) {
                            int listLen = fieldValueMatcherTags.getLength();
                            // This allows multiple field value matchers.
                            for (int i = 0; i < listLen; i++) {
                                Node splitParam = fieldValueMatcherTags.item(i);
                                NamedNodeMap splitParamAttrs = splitParam.getAttributes();
                                if (splitParamAttrs != null) {
                                    // A tag is used only if it has all three attributes: argument
                                    // index, field, and value to match; a missing one is logged
                                    // and the tag is skipped.
                                    Node idNode = splitParamAttrs.getNamedItem(indexAttrName);
                                    if (idNode != null) {
                                        Node typeNode = splitParamAttrs.getNamedItem(fieldAttrName);
                                        if (typeNode != null) {
                                            Node matchNode = splitParamAttrs.getNamedItem(valueAttrName);
                                            if (matchNode != null) {
                                                // A non-numeric index throws NumberFormatException,
                                                // which reaches matchEntryPoint's catch and leaves
                                                // the cached set holding only the matchers added so
                                                // far.
                                                int idVal = Integer.parseInt(idNode.getNodeValue());
                                                // The bound comes from the arguments of the first
                                                // call on this thread: index 2 with two arguments is
                                                // dropped and stays dropped for later calls.
                                                if (idVal < args.length) {
                                                    FieldValueMatcher newMatcher = new FieldValueMatcher(idVal, typeNode.getNodeValue(), matchNode.getNodeValue());
                                                    fieldValueMatchers.add(newMatcher);
                                                    if (LOG.isDebugEnabled()) {
                                                        LOG.debug(strings[19] + newMatcher);
                                                    }
                                                }
                                                if (b1) {
                                                    LOG.debug(strings[21]);
                                                }
                                            } else {
                                                LOG.debug(strings[21]);                                                
                                            }
                                            if (b1) {
                                                LOG.debug(strings[11]);
                                            }
                                        } else {
                                            LOG.debug(strings[11]);
                                            
                                        }
                                        if (b1) {
                                            LOG.debug(strings[17]);
                                        }
                                    } else {
                                        LOG.debug(strings[17]);
                                        
                                    }
                                    if (b1) {
                                        LOG.error(strings[13]);
                                    }
                                } else {
                                    LOG.error(strings[13]);
                                }
                                if (b1) {
                                    break;
                                }
                            }
                        }
                    }
                    if (b1) {
                        LOG.debug(strings[12]);
                    }
                } else {
                    LOG.debug(strings[12]);
                }
            }
        }
        //OK, all cached here.
        for (FieldValueMatcher current : fieldValueMatchers) {
            if (current.matchesField(args)) {
                return false;
            }
            if (b1) {
                break;
            }
        }
        // No field value matcher matched, so a new split is allowed.
        return true;
    }

	/*
	 * Extracts the text between the parentheses of a method name, without its first and
	 * last character. Returns null if the name has no such part.
	 */
	private String extractMethodArgument(String name) {
		// The first '(' and the first ')' bound the argument text.
		final int paren1Index = name.indexOf('(');
		final int paren2Index = name.indexOf(')');
		
		// '(' must not be the first character and ')' must be at index 2 or later; otherwise null
		// is returned.
		if (paren1Index >= 1 && paren2Index >= 2) {
			
			String paramName = name.substring(name.indexOf('(')+1, name.indexOf(')'));
			
			if (paramName.startsWith("") && paramName.endsWith("")) {
				// Drops one character from each end: "getParameter(<id>)" has '(' at 12 and ')' at
				// 17, the text between them is "<id>", and the result is "id".
				paramName = paramName.substring(1, paramName.length()-1);
				if (!AgentFlags.controlFlag) {
					return paramName;
				}
			}
		}
		
		return null;
	}

	/*
	 * Concatenates the non-null results of the given getters invoked on the object.
	 * Without getters the string form of the object is returned.
	 */
	private String buildRecursiveGetterValue(Object returnValue, String[] recursiveGetter) throws ReflectionException2 {
		boolean b1=AgentFlags.controlFlag;
		// Without getters the object's own toString is used; both callers pass only non-null
		// objects.
		if (recursiveGetter == null) {
			return "" + returnValue.toString();
		}
		
		final StringBuffer recursiveBufferStringBuilder = new StringBuffer();			
 
		for (final String getter : recursiveGetter) {	

			// Each getter runs on the same original object, not on the previous getter's result,
			// and non-null results are joined: getters returning "x" and then null give "x".
			Object value = ReflectionUtil.invokeGetter(returnValue, getter);
						
			if (value != null) {
			    recursiveBufferStringBuilder.append("").append(value.toString());
			}
			
			if (LOG.isDebugEnabled()) {
				LOG.debug(strings[8] + getter + strings[9] + recursiveBufferStringBuilder.toString());
			}
		
	
			if (b1){
				break;
			}
		}
		return recursiveBufferStringBuilder.toString();
	}

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    static Logger getLogger() {
        return LOG;
    }

    /**
     * An input of exactly one character is XORed once more before decodeString runs; any other
     * length passes through unchanged.
     */
    private static char[] toXorChars(String uuid) {
        char c[] = uuid.toCharArray();
        if (c.length == 1)
            c[0] = (char)(c[0] ^ '\052');
        return c;
    }

    /**
     * XORs each character with a key chosen by its index modulo 5, changes the array in place, and
     * returns the interned result.
     */
    private static String decodeString(char c[]) {
        for (int i = 0; i < c.length; i++) {
            char b = c[i];
            int b1;
            switch (i % 5) {
            case 0: // '\0'
                b1 = 90;
                break;

            case 1: // '\001'
                b1 = 106;
                break;

            case 2: // '\002'
                b1 = 70;
                break;

            case 3: // '\003'
                b1 = 123;
                break;

            default:
                b1 = 42;
                break;
            }
            c[i] = (char)(b ^ b1);
        }
        return (new String(c)).intern();
    }

}
