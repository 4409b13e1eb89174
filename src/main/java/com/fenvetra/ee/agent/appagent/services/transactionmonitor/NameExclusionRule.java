/*
 * Rejects two fixed class names before falling back to the name-based matching of NamedMatchRule.
 * The two names are built once in the static initializer and shared by every instance, and all
 * instances compare equal to one another.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.NamedMatchRule;

class NameExclusionRule extends NamedMatchRule { final TransactionMonitorConfigurer owner;
  private static final String[] strings;

  @Override
  public boolean accepts(ClassEvent classEvent, CallInfo callInfo, MethodDescriptor methodEvent) {
    // If the class name equals either static entry, accepts returns false at once; any other class
    // is judged by the inherited matching.
    String className = classEvent.getClassName();
    if ((className.equals(strings[1])) ||
      (className.equals(strings[0]))) {
      return false;
    }
    return super.accepts(classEvent, callInfo, methodEvent);
  }

  @Override
  public int hashCode() {
    return NameExclusionRule.class.hashCode();
  }

  /**
   * Equality depends only on the type, not on the name or owner, and hashCode returns the class
   * hash so that equal rules share one hash code.
   */
  @Override
  public boolean equals(Object o) {
    if ((o instanceof NameExclusionRule)) {
      return true;
    }
    return false;
  }

  public NameExclusionRule(TransactionMonitorConfigurer multiSafeTransactionConfigurer, String name) {
    super(name);
    owner = multiSafeTransactionConfigurer;
  }

  static {
    String[] tmp = new String[2]; char[] tmpBA = "".toCharArray();
    char c; int keyIndex; int l = tmpBA.length;
    // Each character is XORed with a key that cycles by position through 53, 54, 72, 4, 16; for
    // example, index 7 uses 72 because 7 % 5 is 2.
    for (int i = 0; l > i; i++) { c = tmpBA[i]; switch (i % 5) { case 0:  keyIndex = 53; break; case 1:  keyIndex = 54; break; case 2:  keyIndex = 72; break; case 3:  keyIndex = 4; break; default:  keyIndex = 16; } tmpBA[i] = ((char)(c ^ keyIndex)); }  String d = new String(tmpBA).intern();tmp[0] = d;

    char[] tmpBAd = "".toCharArray();
    int l1 = tmpBAd.length;
    char c2; int keyIndex2; for (int i1 = 0; l1 > i1; i1++) { c2 = tmpBAd[i1]; switch (i1 % 5) { case 0:  keyIndex2 = 53; break; case 1:  keyIndex2 = 54; break; case 2:  keyIndex2 = 72; break; case 3:  keyIndex2 = 4; break; default:  keyIndex2 = 16; } tmpBAd[i1] = ((char)(c2 ^ keyIndex2)); }  String d2 = new String(tmpBAd).intern();tmp[1] = d2;

    strings = tmp;
  }
}
