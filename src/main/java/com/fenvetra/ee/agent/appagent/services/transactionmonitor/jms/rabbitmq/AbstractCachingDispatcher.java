/*
 * Routes message-properties objects through a per-thread RequestContext, while subclasses decide
 * through resolveTarget which object to act on. dispatch resolves the target and lets that
 * thread's context clear its map when the target is the context's own primary object. invokeOn
 * turns a target into whichever object the context returns for a destination name. The context
 * sits in a ThreadLocal and is built from the class of the first target seen on that thread, so
 * every later call on the thread reuses it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

abstract class AbstractCachingDispatcher implements PropertiesDispatcher {
  private static final Logger log = Logger.getLogger(decode(toChars("")));

  private static final String[] strings = { decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")) };

  /**
   * Per-thread storage gives each thread its own pair of reusable objects and maps, which
   * RequestContext changes without synchronization.
   */
  private final ThreadLocal<RequestContext> contextCache = new ThreadLocal();

  public void dispatch(Object target)
    throws Exception
  {
    boolean q = AgentFlags.flowFlag;
    Object actual = resolveTarget(target);
    if (actual != null) {
      RequestContext ctx = getOrCreateContext(actual);
      if (ctx != null) {
        // reset acts only if actual is the same object, by identity, as the primary object this
        // context built.
        ctx.reset(actual);
        if (log.isDebugEnabled()) {
          log.debug(strings[1]);
        }
      }
      if ((ctx == null || q) && log.isDebugEnabled()) {
        log.debug(strings[3]);
      }
      // With the flag cleared, a resolved target ends here; with it set, or when the target
      // resolved to null, control reaches the final debug line.
      if (!q) {
        return;
      }
    }
    if (log.isDebugEnabled()) {
      log.debug(strings[2] + target + strings[4]);
    }
  }

  protected Object invokeOn(Object actualTarget, String destName)
    throws Exception
  {
    RequestContext ctx = getOrCreateContext(actualTarget);
    if (ctx != null) {
      return ctx.resolve(actualTarget, destName);
    }
    if (log.isDebugEnabled()) {
      log.debug(strings[0]);
    }
    return null;
  }

  // One context per thread, built from the class of the first target seen on that thread.
  private RequestContext getOrCreateContext(Object actualTarget)
    throws Exception
  {
    RequestContext ctx = this.contextCache.get();
    if (ctx == null) {
      // A later target of a different class on this thread still gets this context, since the
      // cache is keyed only by thread.
      ctx = new RequestContext(actualTarget.getClass());
      this.contextCache.set(ctx);
    }
    return ctx;
  }

  /**
   * Only a one-character input is altered, by XOR with 0x53; empty or longer inputs come back
   * unchanged as a char array.
   */
  private static char[] toChars(String s) {
    char[] b = s.toCharArray();
    if (b.length == 1) {
      b[0] = ((char)(b[0] ^ 0x53));
    }
    return b;
  }

  // Decodes an obfuscated string constant with a repeating five-value XOR key.
  private static String decode(char[] b) {
    int len = b.length;
    for (int i = 0; len > i; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 80;
          break;
        case 1:
          key = 5;
          break;
        case 2:
          key = 14;
          break;
        case 3:
          key = 83;
          break;
        default:
          key = 83;
          break;
      }
      // The key cycles with the index, e.g. i = 7 gives 7 % 5 = 2 and key 14, and the array is
      // changed in place.
      b[i] = ((char)(b[i] ^ key));
    }
    return new String(b).intern();
  }
}
