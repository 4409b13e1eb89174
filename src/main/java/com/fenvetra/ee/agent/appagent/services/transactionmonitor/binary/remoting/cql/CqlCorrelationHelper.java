/*
 * Turns a request object, and optionally its result, into a detail string for a snapshot exit
 * call. classifyValue picks one of five extraction modes from the request's type, buildDetail
 * applies that mode through ReflectionUtil and appends each string it produces to a shared
 * name/value list, and setDetail stores the top-level string on the SnapshotExitCall. Collection
 * holders recurse once per element into that same list, which is capped at
 * SnapshotManager2.overflowThreshold entries. readName and isTargetClass are standalone reflective
 * helpers, and activate, deactivate and isActive toggle a per-thread flag. Every string constant
 * is built at class initialisation by passing a literal through decodeChars and then decodeString.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager2;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Helpers used by the CQL instrumentation to build exit call details.
 */
public abstract class CqlCorrelationHelper {

    public static final String CQL_CONSTANT_01 = decodeString(decodeChars(""));

    public static final String NULL_CONSTANT = null;

    /** The native-protocol port, where a call does not show its own. */
    public static final String DEFAULT_PORT = "9042";

    static final String PAIR_FIRST = decodeString(decodeChars(""));

    private static final String PAIR_SECOND = decodeString(decodeChars(""));

    /**
     * Static initialisers run in textual order, so this array must stay below the two constants it
     * holds; if it were moved above them, it would capture nulls.
     */
    static final String[] NAME_PAIR = new String[]{PAIR_FIRST, PAIR_SECOND};

    static final String TRIPLE_FIRST = decodeString(decodeChars(""));

    static final String TRIPLE_SECOND = decodeString(decodeChars(""));

    static final String TRIPLE_THIRD = decodeString(decodeChars(""));

    static final String CQL_CONSTANT_02 = decodeString(decodeChars(""));

    static final String[] NAME_TRIPLE = new String[]{TRIPLE_FIRST, TRIPLE_SECOND, TRIPLE_THIRD};

    static final String CQL_CONSTANT_03 = decodeString(decodeChars(""));

    static final String CQL_CONSTANT_04 = decodeString(decodeChars(""));

    static final String ALTERNATE_TARGET_CLASS = decodeString(decodeChars(""));

    static final String CQL_CONSTANT_05 = decodeString(decodeChars(""));

    static final String CQL_CONSTANT_06 = decodeString(decodeChars(""));

    static final String CQL_CONSTANT_07 = decodeString(decodeChars(""));

    static final String CQL_CONSTANT_08 = decodeString(decodeChars(""));

    static final String[] SINGLE_NAME_ARRAY = new String[]{decodeString(decodeChars(""))};

    static final String CQL_CONSTANT_09 = decodeString(decodeChars(""));

    static final String CQL_CONSTANT_10 = decodeString(decodeChars(""));

    static final String CQL_CONSTANT_11 = decodeString(decodeChars(""));

    static final String LISTED_NAME = decodeString(decodeChars(""));

    static final String[] LISTED_NAMES = new String[]{LISTED_NAME};

    static final String TARGET_CLASS = decodeString(decodeChars(""));

    static final String CQL_CONSTANT_12 = decodeString(decodeChars(""));

    static final String CQL_CONSTANT_13 = decodeString(decodeChars(""));

    static final String CQL_CONSTANT_14 = decodeString(decodeChars(""));

    static final String CQL_CONSTANT_15 = decodeString(decodeChars(""));

    static final String ACCESSOR_CHAIN_TYPE = decodeString(decodeChars(""));

    static final String CQL_CONSTANT_16 = decodeString(decodeChars(""));

    static final String METHOD_VALUE_TYPE = decodeString(decodeChars(""));

    static final String COLLECTION_HOLDER_TYPE = decodeString(decodeChars(""));

    static final String RESULT_BASED_CLASS = decodeString(decodeChars(""));

    static final String CQL_CONSTANT_17 = decodeString(decodeChars(""));

    static final String CQL_CONSTANT_18 = decodeString(decodeChars(""));

    static final String CQL_CONSTANT_19 = decodeString(decodeChars(""));

    static final String CQL_CONSTANT_20 = decodeString(decodeChars(""));

    static final String CQL_CONSTANT_21 = decodeString(decodeChars(""));

    static final String CQL_CONSTANT_22 = decodeString(decodeChars(""));

    static final String CQL_CONSTANT_23 = decodeString(decodeChars(""));

    static final String CQL_CONSTANT_24 = decodeString(decodeChars(""));

    static final String CQL_CONSTANT_25 = decodeString(decodeChars(""));

    static final String CQL_CONSTANT_26 = decodeString(decodeChars(""));

    static final String CQL_CONSTANT_27 = decodeString(decodeChars(""));

    static final String CQL_CONSTANT_28 = decodeString(decodeChars(""));

    public static final String CQL_CONSTANT_29 = decodeString(decodeChars(""));

    static final String CQL_CONSTANT_30 = decodeString(decodeChars(""));

    static final String CQL_CONSTANT_31 = decodeString(decodeChars(""));

    static final String CQL_CONSTANT_32 = decodeString(decodeChars(""));

    static final String CQL_CONSTANT_33 = decodeString(decodeChars(""));

    static final String CQL_CONSTANT_34 = decodeString(decodeChars(""));

    static final String CQL_CONSTANT_35 = decodeString(decodeChars(""));

    static final String SECOND_LISTED_NAME = decodeString(decodeChars(""));

    static final String CQL_CONSTANT_36 = decodeString(decodeChars(""));

    static final String CQL_CONSTANT_37 = decodeString(decodeChars(""));

    static final String[] SECOND_LISTED_NAMES = new String[]{SECOND_LISTED_NAME};

    /**
     * Accessor chain used by {@link #readName(Object, Logger)}.
     */
    static final String[] ACCESSOR_PATH =
    	new String[] {decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};

    static final String CQL_CONSTANT_38 = decodeString(decodeChars(""));

    static final String CQL_CONSTANT_39 = decodeString(decodeChars(""));

    static final String CQL_CONSTANT_40 = decodeString(decodeChars(""));

    static final String CQL_CONSTANT_41 = decodeString(decodeChars(""));

    public static final String CQL_CONSTANT_42 = decodeString(decodeChars(""));

    public static final String CQL_CONSTANT_43 = decodeString(decodeChars(""));

    public static final String CQL_CONSTANT_44 = decodeString(decodeChars(""));

    public static final String CQL_CONSTANT_45 = decodeString(decodeChars(""));

    public static final String CQL_CONSTANT_46 = decodeString(decodeChars(""));

    static final String METHOD_VALUE_CLASS = decodeString(decodeChars(""));

    /**
     * Mode codes returned by classifyValue and matched by the switch in buildDetail; any other
     * value, such as -1 for an unrecognised type, takes the default branch.
     */
    private static final int MODE_ACCESSOR_CHAIN = 0;

    private static final int MODE_METHOD_VALUE = 1;

    private static final int MODE_STRING = 2;

    private static final int MODE_COLLECTION = 3;

    private static final int MODE_RESULT = 4;

    private final static String VALUE_METHOD_NAME =
        decodeString(decodeChars(""));

    /**
     * Accessor chain used to read the detail string for the accessor chain mode.
     */
    private final static String[] VALUE_ACCESSOR_CHAIN =
    new String[] {decodeString(decodeChars("")), VALUE_METHOD_NAME};

    private final static String GETTER_NAME =
        decodeString(decodeChars(""));

    /**
     * Accessor chain applied to the result object.
     */
    private final static String[] ARG_TYPES =
    new String[] {decodeString(decodeChars(""))};

    public static final String CQL_CONSTANT_47 = decodeString(decodeChars(""));

    public static final String CQL_CONSTANT_48 = decodeString(decodeChars(""));

    private final static String COLLECTION_RESULT =
    decodeString(decodeChars(""));

    private final static Logger LOG = Logger.getLogger(decodeString(decodeChars("")));

    /**
     * The value is kept per thread, so a call to activate on one thread is not seen by isActive on
     * another; the starting value comes from FlagThreadLocal.
     */
    private final static ThreadLocal<Boolean> FLAG = new FlagThreadLocal();

    static final int SEED = -1091568946;

    /**
     * Indexes used below: 0 and 6 prefix error logs, 1 is readName's fallback, 2 is the debug
     * message, 3 names each list entry, 4 prefixes unknown class names, and 5 and 7 wrap the
     * overflow threshold.
     */
    private final static String[] MESSAGES = new String[] {
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
    };

	/**
	 * Sets only the calling thread's flag; deactivate must run on that same thread to clear it.
	 */
	static void activate()
	{
		FLAG.set(Boolean.TRUE);
	}

	static void deactivate()
	{
		FLAG.set(Boolean.FALSE);
	}

	static boolean isActive() {
		// Unboxes the thread's Boolean, so this depends on the value supplied for threads that
		// never called activate or deactivate.
		return FLAG.get().booleanValue();
	}

	public static boolean isTargetClass(Object obj) {
		// Compares exact class names, so subclasses of either class do not match; obj must be
		// non-null, or getClass throws.
		return obj.getClass().getName().equals(
				TARGET_CLASS) || obj.getClass().getName().equals(
				ALTERNATE_TARGET_CLASS);
	}

	/**
	 * Reads a string from the argument through the accessor chain, falling back to a default value.
	 */
	public static String readName(Object requestContainer, Logger la) {
		// Set before the try so that this fallback is what comes back if the accessor chain
		// throws.
		String name = MESSAGES[1];
		try
		{
			name =
				(String) ReflectionUtil.invokeChain(requestContainer, ACCESSOR_PATH);
		} catch (ReflectionException2 ex) {
			// Suppressed exceptions are not logged at all; in either case the fallback name is
			// returned.
			if (!ex.isSuppressed()) {
				la.error(MESSAGES[0] + ex);

				la.debug(MESSAGES[2], ex);
			}
		}
		return name;
	}

	/**
	 * Builds the detail string for the request and records it in the list.
	 */
	private static String buildDetail(Object request, Object res, ArrayList<NameValuePair> tesdList)
	{
		int flag = AgentFlags.controlFlowFlag;
		String out = null;
		// Read on every call, so each recursive element sees the current cap.
		int maxNum = SnapshotManager2.overflowThreshold;

		// Example: with a threshold of 3 and 3 entries already listed, this returns the threshold
		// wrapped in MESSAGES[5] and MESSAGES[7], and nothing is added to the list.
		if (tesdList.size() >= maxNum)
		{
			return new StringBuilder(MESSAGES[5]).append(maxNum).append(MESSAGES[7]).toString();
		}

		try
		{
			switch (classifyValue(request)) {
				case MODE_ACCESSOR_CHAIN:

					out = (String)ReflectionUtil.invokeChain(request, VALUE_ACCESSOR_CHAIN);
					break;

				case MODE_METHOD_VALUE:

					out = (String) ReflectionUtil.invokeMethod(request, VALUE_METHOD_NAME);
					break;

				case MODE_STRING:
					out = (String) request;
					break;

				case MODE_COLLECTION: {
					Object rg =
							ReflectionUtil.invokeMethod(request, GETTER_NAME);

					// A getter result that is not a Collection yields no entries, but the
					// collection marker is still returned.
					if (rg instanceof Collection) {
						Iterator<?> it = ((Collection<?>) rg).iterator();
						// Continues only while the control flag is zero.
						do {
							if (!it.hasNext()) {
								break;
							}
							// Each element is classified and extracted on its own and adds its own
							// entry to the shared list; the return value is dropped. Once the cap
							// is reached, later elements only get the overflow text.
							buildDetail(it.next(), res, tesdList);
						} while (flag == 0);
					}
					// Returns before the add below, so the marker itself is never recorded as an
					// entry.
					return COLLECTION_RESULT;
				}
				case MODE_RESULT:
					// With a null result, out stays null and no entry is added.
					if (res != null) {
						Object rt =
								ReflectionUtil.invokeChain(res, ARG_TYPES);
						out = String.valueOf(rt);
					}
					break;
				default:
					// An unrecognised type still produces an entry, made from the prefix and the
					// request's class name.
					out = new StringBuilder(MESSAGES[4])
							.append(request.getClass().getName()).toString();
			}
		}
		catch (ReflectionException2 ex) {
			// When reflection fails, out keeps whatever it held, normally null. A failing
			// collection getter therefore returns null rather than the collection marker.
			if (!ex.isSuppressed()) {
				LOG.error(MESSAGES[6] + ex);

				LOG.debug(MESSAGES[2], ex);
			}
		}

		// Only non-null strings become entries, all under the same name from MESSAGES[3].
		if (out != null) {
			tesdList.add(new NameValuePair(MESSAGES[3], out));
		}

		return out;
	}

	  /**
	   * Sets the detail string on the exit call from the request and the result.
	   */
	  public static void setDetail(Object request, Object res, ArrayList<NameValuePair> tesdList, SnapshotExitCall exitCall)
	  {
		// The string passed on may be the extracted text, the overflow text, the collection marker
		// or null.
		String detailString = buildDetail(request, res, tesdList);
		exitCall.setDetailString(detailString);
	  }

	  /**
	   * Returns the extraction mode for the given object, or -1 if none applies.
	   */
	  private static int classifyValue(Object request)
	  {
		int flag = AgentFlags.controlFlowFlag;
	    int mode = -1;
	    Class<?> cls = request.getClass();
	    // String is final, so comparing classes here is the same as an instanceof test.
	    if (cls.equals(String.class)) {
	      mode = MODE_STRING;
	      // With the flag at zero the first matching test decides the mode; otherwise testing goes
	      // on and a later match replaces an earlier one.
	      if (flag == 0)
	      {
	        return mode;
	      }
	    }
	    if (ReflectionUtil.isAssignableTo(cls, METHOD_VALUE_TYPE)) {
	      mode = MODE_METHOD_VALUE;
	      if (flag == 0)
	      {
	        return mode;
	      }
	    }
	    // Gives the same mode as the assignability test above, but by exact class name.
	    if (request.getClass().getName().equals(METHOD_VALUE_CLASS)) {
	      mode = MODE_METHOD_VALUE;
	      if (flag == 0)
	      {
	        return mode;
	      }
	    }
	    if (ReflectionUtil.isAssignableTo(cls, ACCESSOR_CHAIN_TYPE)) {
	      mode = MODE_ACCESSOR_CHAIN;
	      if (flag == 0)
	      {
	        return mode;
	      }
	    }
	    if (ReflectionUtil.isAssignableTo(cls, COLLECTION_HOLDER_TYPE)) {
	      mode = MODE_COLLECTION;
	      if (flag == 0)
	      {
	        return mode;
	      }
	    }
	    if ((request != null) && (request.getClass().getName().equals(RESULT_BASED_CLASS))) {
	      mode = MODE_RESULT;
	    }
	    return mode;
	  }

	/**
	 * Decodes a string stored with a rotating XOR key.
	 */
	private static String decodeString(char[] s) {
		// Each char is XORed with one of five keys chosen by its index mod 5; for example, index 7
		// gives 7 % 5 = 2 and uses the third key. The array is changed in place.
		for (int j = 0; s.length > j; ++j) {
			char c = s[j];

			switch (j % 5) {
				case 0: c ^= 93; break;
				case 1: c ^= 35; break;
				case 2: c ^= 70; break;
				case 3: c ^= 69; break;
				default: c ^= 48;
			}

			s[j] = c;
		}
		// Interning makes equal decoded constants share one String instance.
		return new String(s).intern();
	}

	private static char[] decodeChars(String s)
	{
		char[] ca = s.toCharArray();
		// Only a one-character input gets this extra XOR with 0x30 before decodeString; longer
		// inputs are passed on unchanged.
		if (ca.length == 1) {
			ca[0] ^= 0x30;
		}
		return ca;
	}
}
