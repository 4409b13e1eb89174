/*
 * Keeps a per-thread stack of call keys, each the class name joined to the method name, and when a
 * traced call ends turns the bindings of that call's probe set into rules in a shared
 * JdbcRulesConfig. onMethodBeginTracked pushes the key onto a thread-local CallStackTracker.
 * onMethodEndTracked either prints and discards that tracker, or, the first time it finds the
 * tracker incomplete, calls applyPolicies and marks it complete. applyPolicies records each
 * binding key and class pair in a static map, so a pair gets its key-specific rule only once and
 * later passes go to addRule. initialize must run before any end callback reaches applyPolicies,
 * because policies stays null until then.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All state is static, so every instance shares the rule config, the thread-local stack and the
 * mapping table.
 */
@Deprecated
public class JdbcIdentificationInterceptor extends AbstractInterceptor
{
  private static final Logger log;
  /**
   * Each initialize call replaces this with a fresh config, and rules added to the old one can no
   * longer be reached from here.
   */
  private static JdbcRulesConfig policies;
  /**
   * Holds one tracker per thread. pushSegment creates it lazily, and remove() drops it once its
   * stack is printed, so the next call on that thread starts fresh.
   */
  static ThreadLocal<CallStackTracker> currentContext;
  public static final String bindKey;
  public static final String bindExecuteKey;
  public static final String bindCloseKey;
  public static final String bindPrepareKey;
  private static final int interceptorId;
  private static final String description;
  /**
   * Maps a binding key to the class names that have already received their key-specific rule.
   * isMapped reads it and recordMapping fills it.
   */
  private static Map<String, Set<String>> mappedTargets;
  /**
   * Decoded messages addressed by index: 0 is printed at the end of onMethodEndTracked, 1 and 2 go
   * around the class name in applyPolicies, 3 and 4 go around the binding in the warning, 5 is the
   * name and 6 is logged by initialize. Reordering the array changes which text each use gets.
   */
  private static final String[] texts;

  public JdbcIdentificationInterceptor()
  {
  }

  /**
   * The thread's tracker is created and installed on first use, and later pushes on the same
   * thread go to it until onMethodEndTracked removes it.
   */
  public static void pushSegment(String paramString)
  {
    CallStackTracker localCallStackTracker = currentContext.get();
    if (localCallStackTracker == null)
    {
      localCallStackTracker = new CallStackTracker();
      currentContext.set(localCallStackTracker);
    }
    localCallStackTracker.push(paramString);
  }

  public Object onMethodBeginTracked(Object paramObject, String paramString1, String paramString2, Object[] paramArrayOfObject, int paramInt)
  {
    // A null target pushes nothing and returns null. Otherwise the pushed key is also the return
    // value, so class "A" with method "run" pushes and returns "Arun".
    if (paramObject == null) {
      return null;
    }
    pushSegment(paramString1 + "" + paramString2);

    return paramString1 + "" + paramString2;
  }

  /**
   * Expects the thread's tracker to exist, which holds only when the matching begin callback ran
   * on this thread with a non-null target. With the flag clear there are three outcomes. A
   * complete tracker whose top equals this call's key is printed and discarded. An incomplete
   * tracker has policies applied and is marked complete, then is printed and discarded only at
   * depth 1. Any other case prints texts[0] and keeps the tracker.
   */
  public void onMethodEndTracked(Object paramObject1, Object paramObject2, String paramString1, String paramString2, Object[] paramArrayOfObject, Throwable paramThrowable, Object paramObject3, int paramInt)
  {
    // when the shared flag is non-zero the early returns below fall through
    int flag = AgentFlags.flowFlag ? 1 : 0;
    if (paramObject1 == null) {
      return;
    }
    CallStackTracker localCallStackTracker = currentContext.get();

    if ((localCallStackTracker.isComplete()) && (localCallStackTracker.isTopOf(paramString1 + "" + paramString2)))
    {
      localCallStackTracker.printStack();
      currentContext.remove();

      if (flag == 0) {
        return;
      }
    }
    // Only the first end seen while the tracker is incomplete applies policies, and markComplete
    // keeps later ends on this thread from applying them again until the tracker is removed.
    if (!localCallStackTracker.isComplete())
    {
      applyPolicies(paramString1, paramInt);
      localCallStackTracker.markComplete();

      // A deeper stack is kept, so the end of an outer call can still match it through the branch
      // above.
      if (localCallStackTracker.depth() != 1) {
        return;
      }

      localCallStackTracker.printStack();
      currentContext.remove();

      if (flag == 0) {
        return;
      }
    }
    System.out.println(texts[0]);
  }

  /**
   * paramInt selects the probe set whose bindings are processed, and paramString is the class name
   * recorded under each binding key.
   */
  private void applyPolicies(String paramString, int paramInt)
  {
    int flag = AgentFlags.flowFlag ? 1 : 0;

    // Bindings are looked up through the service singleton on every call, so this relies on the
    // service and its instrumentation site being set up.
    InterceptorBinding[] arrayOfInterceptorBinding = TransactionMonitorAgentService.getInstance().getInstrumentationSite().getProbeSet(paramInt).getBindings();
    int i = 0; for (int j = arrayOfInterceptorBinding.length; i < j; i++)
    {
      InterceptorBinding localInterceptorBinding = arrayOfInterceptorBinding[i];
      processBinding:
      {
        // With the flag clear, a binding without a key is logged and skipped, because the map
        // lookup and equals calls below would throw on a null key.
        if (localInterceptorBinding.getBindingKey() == null)
        {
          log.warn(texts[4] + localInterceptorBinding + texts[3]);

          if (flag == 0) {
            break processBinding;
          }
        }
        // On the first sighting of this key for this class, at most one key-specific rule is
        // added, the first matching key wins, and the pair is recorded even if no key matches. For
        // example, a key equal to bindExecuteKey for class C calls addMethodRule(C, binding) and
        // stores C under that key, so a later pass for C with that key goes to addRule instead.
        if (!isMapped(localInterceptorBinding.getBindingKey(), paramString))
        {
          addKeyRule:
          {
            if (localInterceptorBinding.getBindingKey().equals(bindKey))
            {
              policies.addEqualsRules(paramString, localInterceptorBinding);

              if (flag == 0) {
                break addKeyRule;
              }
            }
            if (localInterceptorBinding.getBindingKey().equals(bindExecuteKey))
            {
              policies.addMethodRule(paramString, localInterceptorBinding);

              if (flag == 0) {
                break addKeyRule;
              }
            }
            if (localInterceptorBinding.getBindingKey().equals(bindPrepareKey))
            {
              policies.addTargetRule(paramString, localInterceptorBinding);

              if (flag == 0) {
                break addKeyRule;
              }
            }
            if (localInterceptorBinding.getBindingKey().equals(bindCloseKey))
            {
            }
          }
          recordMapping(localInterceptorBinding.getBindingKey(), paramString);

          if (flag == 0) {
            break processBinding;
          }
        }
        // With the flag clear, this is reached only for a pair that is already recorded.
        System.out.println(texts[2] + paramString + texts[1] + localInterceptorBinding.getBindingKey());
        policies.addRule(localInterceptorBinding);
      }
      // With the flag set, the loop stops after the first binding.
      if (flag != 0) {
        break;
      }
    }
  }

  /**
   * Returns false when the key has no set yet, so an unseen key always counts as unmapped.
   */
  private boolean isMapped(String paramString1, String paramString2)
  {
    Set localSet = mappedTargets.get(paramString1);
    return (localSet != null) && (localSet.contains(paramString2));
  }

  /**
   * The key's set is created lazily, and adding a class name that is already present changes
   * nothing.
   */
  private void recordMapping(String paramString1, String paramString2)
  {
    Set localSet = mappedTargets.get(paramString1);
    if (localSet == null)
    {
      localSet = new HashSet();
      mappedTargets.put(paramString1, localSet);
    }
    localSet.add(paramString2);
  }

  public boolean shouldPassParamsToOnMethodBegin()
  {
    return true;
  }

  public boolean shouldCallOnMethodEnd()
  {
    return true;
  }

  public boolean shouldPassReturnValueToOnMethodEnd()
  {
    return true;
  }

  public int getInterceptorId()
  {
    return interceptorId;
  }

  public String getName()
  {
    return texts[5];
  }

  public String getDescription()
  {
    return description;
  }

  public static void initialize()
  {
    policies = new JdbcRulesConfig();
    policies.registerInterceptors();

    log.info(texts[6]);
  }

  /**
   * A single-character input gets an extra XOR with 'w' before decodeString applies its positional
   * XOR, while longer inputs pass through unchanged.
   */
  private static char[] prepareChars(String paramString)
  {
    char[] arrayOfChar = paramString.toCharArray();

    if (arrayOfChar.length == 1)
      arrayOfChar[0] = ((char)(arrayOfChar[0] ^ 'w'));
    return arrayOfChar;
  }

  // strings are stored XOR-encoded with a five-character key
  private static String decodeString(char[] paramArrayOfChar) {
    // The key character cycles with index mod 5, so indexes 0 and 5 use the same one. The array is
    // changed in place and the result is interned.
    int i = paramArrayOfChar.length; for (int j = 0; i > j; j++) {
      paramArrayOfChar[j] = ((char)(paramArrayOfChar[j] ^ (j % 5 == 0 ? 'a' : j % 5 == 1 ? '\024' : j % 5 == 2 ? '\035' : j % 5 == 3 ? 'B' : 'w')));
    }

    return new String(paramArrayOfChar).intern();
  }

  /**
   * None of these decoding steps uses log, so assigning the logger after them does not affect
   * them.
   */
  static
  {
    char[] arrayOfChar2 = prepareChars("");
    bindExecuteKey = decodeString(arrayOfChar2);

    arrayOfChar2 = prepareChars("");
    bindKey = decodeString(arrayOfChar2);

    description = decodeString(prepareChars(""));

    arrayOfChar2 = prepareChars("");
    bindPrepareKey = decodeString(arrayOfChar2);

    arrayOfChar2 = prepareChars("");
    bindCloseKey = decodeString(arrayOfChar2);

    texts = new String[] {
      decodeString(prepareChars("")),
      decodeString(prepareChars("")),
      decodeString(prepareChars("")),
      decodeString(prepareChars("")),
      decodeString(prepareChars("")),
      decodeString(prepareChars("")),
      decodeString(prepareChars(""))
    };

    log = Logger.getLogger(decodeString(prepareChars("")));

    currentContext = new ThreadLocal();

    // This is the ordinal of the registry enum constant, so it shifts if that enum's constants are
    // reordered.
    interceptorId = FastInterceptorClassRegistry.Id.JDBCIdentificationInterceptor.ordinal();
    mappedTargets = new ConcurrentHashMap();
  }
}
