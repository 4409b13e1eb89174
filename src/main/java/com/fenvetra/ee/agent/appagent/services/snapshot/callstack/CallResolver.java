/*
 * Turns a callee name and its caller into a ResolvedCall for a snapshot call graph. resolve first
 * asks SnapshotManager2 for a configured call type for the full callee. Failing that, it tries the
 * ColdFusion or JRuby rules when the matching flag is set, then a lookup on a prefix of the
 * callee. Last come a labelled call or a plain POJO or POCO call, depending on the caller and on
 * whether AgentKernel reports a .NET runtime. The static block builds the marker strings, the
 * lookup table and the logger once at class load, and the private helpers only read them.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.services.snapshot.CallContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager2;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.Log4jAdapter;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ResolvedCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ResolvedCallFactory;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.string.StringMatcher;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class CallResolver {
	/**
	 * Entry 0 prefixes JRuby callees, 1 prefixes ColdFusion callees, 6 and 7 are the accepted
	 * ColdFusion callers, 8 and 9 drive the labelled fallback, 10 prefixes a partial-name match,
	 * and 2 to 5 are pieces of trace messages.
	 */
	private static final String[] decodedStrings;
	private static final String functionMarker;
    private static final Logger logger;
    private static final AgentLogger logAdapter;
    /**
     * resolveColdFusion skips this many characters past the start of functionMarker to reach the
     * function name.
     */
    private static final int markerLength = 5;
    private static final String stripSequence;
    private static final String splitDelimiter;
    private static final String EMPTY = "";
    
    static {
        // Static initialization finishes before any method can run, so every marker and table
        // entry is ready by the first resolve call.
        String[] strings = new String[11];
        functionMarker = decode(toChars(""));
        splitDelimiter = decode(toChars(""));
        stripSequence = decode(toChars(""));
        strings[0] = decode(toChars(""));
        strings[1] = decode(toChars(""));
        strings[2] = decode(toChars(""));
        strings[3] = decode(toChars(""));
        strings[4] = decode(toChars(""));
        strings[5] = decode(toChars(""));
        strings[6] = decode(toChars(""));
        strings[7] = decode(toChars(""));
        strings[8] = decode(toChars(""));
        strings[9] = decode(toChars(""));
        strings[10] = decode(toChars(""));
        decodedStrings = strings;
        logger = Logger.getLogger(decode(toChars("")));
        logAdapter = new Log4jAdapter(logger);
    }
    
    /**
     * A one-character input is XORed with 7 before decode applies its own key; longer inputs pass
     * through unchanged.
     */
    private static char[] toChars(String value)
    {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 7;
        }
        return chars;
    }
    
    // XOR with a repeating five-character key
    private static String decode(char[] paramArrayOfChar)
    {
        int length = paramArrayOfChar.length;
        char[] arrayOfChar = paramArrayOfChar;
        for (int i = 0; length > i; i++) {
          char p = arrayOfChar[i];
          int k;
          switch (i % 5)
          {
          case 0: 
            k = 114;
            break;
          case 1: 
            k = 5;
            break;
          case 2: 
            k = 5;
            break;
          case 3: 
            k = 76;
            break;
          default: 
            k = 7;
            break;
          }
          arrayOfChar[i] = ((char)(p ^ k));
        }
        // Interning lets equal results share one String instance.
        return new String(arrayOfChar).intern();
    }

  
  public ResolvedCall resolve(String calleeName, String callerName, String callerSignature, boolean isColdFusion, boolean isJRuby)
  {
	int flag = AgentFlags.branchFlag;
    ResolvedCall call = null;
    // If matched policy, just return it
    CallContext ctx = SnapshotManager2.lookupCallType(calleeName);
    // A configured call type wins over every language-specific rule; the callee keeps its name and
    // callerName fills the third slot.
    if ((ctx != null) && (ctx.getCallType() != null)) {
      call = ResolvedCallFactory.create(ctx.getName(), "", callerName, ctx.getCallType());
      return call;
    }
    // Leaving this block early skips the remaining checks inside it but still reaches the
    // fallbacks below.
    resolution:
    {
      if (isColdFusion)
      {
        ResolvedCall maybeCall = resolveColdFusion(calleeName, callerName);
        if (maybeCall != null) {
          return maybeCall;
        }
        // With branchFlag zero, a ColdFusion callee that does not resolve goes straight to the
        // fallbacks, skipping the JRuby and prefix checks.
        if (flag == 0) {
          break resolution;
        }
      }
      if (isJRuby)
      {
        ResolvedCall maybeCall = resolveJRuby(calleeName, callerSignature);
        if (maybeCall != null) {
          return maybeCall;
        }
        if (flag == 0) {
          break resolution;
        }
      }
      // Retries the policy lookup on the part of the callee before the marker and prefixes a hit
      // with decodedStrings[10].
      if (calleeName.contains("")) {
        ctx = SnapshotManager2.lookupCallType(calleeName.substring(0, calleeName.indexOf("")));
        if ((ctx != null) && (ctx.getCallType() != null))
        {
          call = ResolvedCallFactory.createWithPrefix(decodedStrings[10], ctx.getName(), "", callerName, ctx.getCallType());
          return call;
        }
      }
    }
    // ctx is null here only when no lookup returned a context; then a caller containing
    // decodedStrings[9] gets a label-only call. A context without a call type skips this branch
    // and reaches the plain fallback.
    if ((ctx == null) && (callerName.contains(decodedStrings[9])))
    {
      call = ResolvedCallFactory.createWithLabel(decodedStrings[8], calleeName, currentCallType());
      return call;
    }
    call = ResolvedCallFactory.create(calleeName, "", callerName, currentCallType());
    return call;
  }
  
  private CallType currentCallType()
  {
    // Picks POCO when the kernel runs as a .NET agent, otherwise POJO.
    if (AgentKernel.getInstance().isDotNet()) {
      return CallType.POCO;
    }
    return CallType.POJO;
  }
  
  /**
   * Resolves only callees starting with decodedStrings[0] that come with a non-null signature. The
   * signature becomes the call name, and the name StringUtils extracts from the callee becomes the
   * caller. A null from extractName, or any other callee, returns null so resolve moves on.
   */
  private ResolvedCall resolveJRuby(String counterpart, String withLiteral)
  {
    if ((counterpart.startsWith(decodedStrings[0])) && (withLiteral != null))
    {
      String strippedName = StringUtils.extractName(counterpart, logAdapter);
      if (strippedName != null)
      {
        ResolvedCall call2 = ResolvedCallFactory.create(withLiteral, "", strippedName, CallType.JRUBY);
        return call2;
      }
    }
    return null;
  }
  
  /**
   * Returns null for callees without the ColdFusion prefix. With functionMarker present and one of
   * the two accepted callers, it yields a function call: the first delimited segment before the
   * marker is the parent and the text after the marker is the function. Otherwise it yields a
   * script call named after the first segment of the whole callee.
   */
  private ResolvedCall resolveColdFusion(String callee, String calleecaller)
  {
    ResolvedCall call = null;
    if (callee.startsWith(decodedStrings[1]))
    {
      String shortName;
      if ((callee.contains(functionMarker)) && ((calleecaller.equals(decodedStrings[6])) || (calleecaller.equals(decodedStrings[7]))))
      {
        int separatorIndex = callee.indexOf(functionMarker);
        
        // Skips the first two characters and removes every stripSequence before splitting on
        // splitDelimiter.
        shortName = callee.substring(2, separatorIndex).replace(stripSequence, "");
        String[] parts = StringMatcher.split(shortName, splitDelimiter);
        String callParent = parts[0];
        
        String fnName = callee.substring(separatorIndex + markerLength);
        // The guard avoids building the concatenated message when trace logging is off.
        if (logger.isTraceEnabled()) {
          logger.trace(
            decodedStrings[5] + 
            callee + decodedStrings[4] + 
            calleecaller + decodedStrings[2] + 
            callParent + decodedStrings[3] + 
            fnName);
        }
        call = ResolvedCallFactory.create(callParent, "", fnName, CallType.COLD_FUSION_FUNCTION);
      }
      else
      {
        String[] strings = StringMatcher.split(callee.substring(2).replace(stripSequence, ""), splitDelimiter);
        String fileName = strings[0];
        if (logger.isTraceEnabled()) {
          logger.trace(
            decodedStrings[5] + 
            callee + decodedStrings[4] + 
            calleecaller + decodedStrings[2] + 
            fileName);
        }
        call = ResolvedCallFactory.createForName(fileName, CallType.COLD_FUSION_SCRIPT);
      }
    }
    return call;
  }
}
