/*
 * Builds a refined servlet transaction name from the object an intercepted method returns, by
 * calling configured getter chains on it and appending their results. Only end tracking is
 * enabled, so matchEntryPoint inspects the return value and returns the extended name only when it
 * differs from entryPointName. All log text, the logger name, and the name and description come
 * from a private XOR routine run at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionEntryPointInterceptor;
import com.fenvetra.ee.agent.util.ControlFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This is the ordinal of the BindingUnmarshalInterceptor registry constant, computed once at class
 * load and reported by getInterceptorId.
 */
public class ServletBindingCaptureInterceptor extends TransactionEntryPointInterceptor { private static final int interceptorId = FastInterceptorClassRegistry.Id.BindingUnmarshalInterceptor.ordinal();
  @Override
  protected boolean isBeginTrackingEnabled() { return false; }
  @Override
  protected boolean isEndTrackingEnabled() { return true; }
  public int getInterceptorId() { return interceptorId; }

  private static final Logger log;

  @Override
  protected boolean wantsParameters() { return false; }
  /**
   * Returns null when the type is not SERVLET, the return value is null, the rule has no binding
   * config, the name is unchanged, or any exception is caught and logged.
   */
  @Override
  protected String matchEntryPoint(Object invokedObject, String invokedClass, String invokedMethod, Object[] parameterValues, Object methodReturnValue, int startOrEnd, TransactionEntryPointType entryPointType, IMatchPointRule rule, String entryPointName, boolean reversedEntryPointOrder, TransactionContext4 existingTxContext4) {
    // Shared control flag: when set, the token and getter loops stop after one pass.
    boolean breakLoops = ControlFlags.breakLoops;
    try
    {
      Object uri = methodReturnValue;

      if (log.isDebugEnabled()) {
        log.debug(strings[7] + entryPointType + strings[3] + entryPointName + "");
        log.debug(strings[4] + MethodExecutionEnvironment.toString(invokedObject, invokedClass, invokedMethod, parameterValues, null, methodReturnValue) + strings[8] + uri);
      }

      if ((entryPointType == TransactionEntryPointType.SERVLET) &&
        (uri != null)) {
        ServletMatchRule servletRule = (ServletMatchRule)rule;

        if (servletRule.getXmlJavaBindingConfig() == null) { return null;
        }
        String bindingClass = servletRule.getXmlJavaBindingConfig().getBindingClassName();

        StringBuilder sb = new StringBuilder();
        sb.append(entryPointName);

        // The return value qualifies when its class name equals the binding class or
        // ReflectionUtil reports it as assignable to that class; otherwise no getter runs, the
        // name stays unchanged and null is returned.
        if ((bindingClass.equals(uri.getClass().getName())) ||
          (ReflectionUtil.isAssignableTo(uri.getClass(), bindingClass)))
        {
          for (String binding : servletRule.getXmlJavaBindingConfig().getChainedGetter())
          {
            // Each binding string is tokenized, and each token is cut with substring before being
            // added, giving the method names that invokeGetterChain calls in order on the return
            // value.
            List<String> getterMethodChain = new ArrayList();

            StringTokenizer st = new StringTokenizer(binding, "");

            while (st.hasMoreTokens()) {
              String nextToken = st.nextToken();
              getterMethodChain.add(nextToken.substring(0, nextToken.indexOf("")));
              if (breakLoops) {
                break;
              }
            }

            log.debug(strings[9] + getterMethodChain);

            Object value = ReflectionUtil.invokeGetterChain(uri, getterMethodChain);
            log.debug(strings[6] + value);

            if (value != null) {
              sb.append("");
              sb.append(value.toString());
            }
            if (breakLoops) {
              break;
            }
          }
        }

        if (!entryPointName.equals(sb.toString())) {
          if (log.isDebugEnabled()) {
            log.debug(strings[2] + sb.toString());
          }
          return sb.toString();
        }
      }
    } catch (Exception e) {
      log.warn(strings[5] + MethodExecutionEnvironment.toString(invokedObject, invokedClass, invokedMethod, parameterValues, null, methodReturnValue), e); }

    // This runs on every path that does not return a new name; when ControlFlags.passCount is
    // non-zero, the shared breakLoops flag is set to the opposite of the value read at entry,
    // which changes how many passes the next call's loops make.
    if (ControlFlags.passCount != 0) {
      ControlFlags.breakLoops = !breakLoops;
    }
    return null;
  }

  /**
   * Prints each token of one static string with a prefix and its cut form; when breakLoops is set,
   * it increments ControlFlags.passCount and stops after the first token.
   */
  public static void printBanner(String[] args) {
    boolean breakLoops = ControlFlags.breakLoops;
    String str = strings[1];
    StringTokenizer st = new StringTokenizer(str, "");

    while (st.hasMoreTokens()) {
      String next = st.nextToken();
      System.out.println(strings[0] + next);
      String end = next.substring(0, next.indexOf(""));
      System.out.println("" + end);
      if (breakLoops) {
        int passCount = ControlFlags.passCount;
        passCount++;
        ControlFlags.passCount = passCount;
        break;
      }
    }

    return;
  }

  public String getName()
  {
    return name;
  }

  public String getDescription() {
    return description;
  }

  private static final String description = xorDecode(toCharArrayXor(""));

  private static final String name = xorDecode(toCharArrayXor(""));

  /**
   * matchEntryPoint uses indexes 2 to 9 as log message prefixes, and printBanner uses 0 and 1.
   */
  private static final String[] strings = { xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")) };

  static {
    log = Logger.getLogger(xorDecode(toCharArrayXor("")));
  }

  private static char[] toCharArrayXor(String value) { char[] cA = value.toCharArray();
    if (cA.length == 1) {
      cA[0] ^= 0x40;
    }
    return cA; }

  /**
   * Each char is XORed in place with a key that cycles by position through 35, 33, 35, 122, 64;
   * for example, index 8 uses 122 because 8 % 5 is 3. The result is then interned.
   */
  private static String xorDecode(char[] bytes) {
    int keyIndex = 0;int l = bytes.length;
    for (int i = 0; l > i; i++) {
      char b = bytes[i];

      switch (i % 5) { case 0:
        keyIndex = 35; break;
      case 1:
        keyIndex = 33; break;
      case 2:
        keyIndex = 35; break;
      case 3:
        keyIndex = 122; break;
      default:
        keyIndex = 64;
      }

      b = (char)(b ^ keyIndex);
      bytes[i] = b; }
    return new String(bytes).intern();
  }
}
