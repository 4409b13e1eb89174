/*
 * Decides which call stack frames a snapshot keeps and how deep it captures, based on settings
 * that can be changed while running. Setters turn raw configuration into depth values and prefix
 * arrays, and the isIncluded, isExcluded and shouldInclude checks read that state. shouldInclude
 * uses legacyMode to choose between the fixed skip prefixes and a walk over the caller frames.
 * Both paths match class names by prefix against the static tables in CallStackRules. Every string
 * literal is stored XOR-encoded and run through decode when the class initializes.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.util.PropertyUtil;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.spi.BooleanFlag;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.spi.BooleanFlag;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.Serializable;
import java.util.Set;

/**
 * Each instance holds one named filter; the depth values sit in get/set holders, while the pattern
 * arrays and flags are volatile fields that are swapped whole.
 */
public class CallStackFilter implements Serializable{
   
    private static final long serialVersionUID = 1L;
    private static final boolean debugMode = false;
    private static final Logger logger = Logger.getLogger(decode(toXorChars("")));
   
    private static final int MIN_DEPTH = 10;
    private static final int DEFAULT_DEPTH = 50;
    private static final int INITIAL_BASE_DEPTH = 10;
    private static final int INITIAL_SIZE_LIMIT = 30;

   /**
    * A value of zero or less means no explicit limit is set; isEmpty tests this, and getDepth then
    * falls back to baseDepth.
    */
   private ConfigurationChangeEvent depthLimit = new ConfigurationChangeEvent();
    /**
     * Starts at DEFAULT_DEPTH, and setMaxDepth never stores less than MIN_DEPTH.
     */
    private ConfigurationChangeEvent maxDepth = new ConfigurationChangeEvent(DEFAULT_DEPTH);
    private final String key;
    
    private ConfigurationChangeEvent baseDepth = new ConfigurationChangeEvent();
    private ConfigurationChangeEvent sizeLimit = new ConfigurationChangeEvent();
    
    private BooleanFlag enabled = new BooleanFlag();

    /**
     * Returned for null or empty input, so one zero-length array is shared instead of allocating a
     * new one each time.
     */
    private static String[] EMPTY_ARRAY = new String[0];
    public static final String EMPTY = "";

    /**
     * A setter builds a new array and then assigns it in one write, so a reader running isIncluded
     * or isExcluded sees either the old array or the new one, never a partly filled one.
     */
    private volatile String[] includedPrefixes = EMPTY_ARRAY;
    private volatile String[] includedClasses = EMPTY_ARRAY;
    private volatile String[] excludedPrefixes = EMPTY_ARRAY;
    private volatile String[] excludedClasses = EMPTY_ARRAY;

    private volatile int frameCount;

    private volatile boolean legacyMode = false;
    
    public CallStackFilter(String key, int depth) {
        baseDepth.set(INITIAL_BASE_DEPTH);
        sizeLimit.set(INITIAL_SIZE_LIMIT);
        depthLimit.set(depth);
        this.key = key;
        // Legacy matching is on from the start whenever the property named by encodedStrings[1]
        // has any value; setLegacyMode can change it later.
        legacyMode = PropertyUtil.getProperty(encodedStrings[1])!= null; 
    }
    
    public void setBaseDepth(int baseDepth) {
        // The value is logged and stored only when it differs from the current one, so repeating
        // the same setting writes nothing.
        if (baseDepth != this.baseDepth.get()) {
            logger.info(encodedStrings[12] + this.baseDepth.get() + encodedStrings[11] + baseDepth);
            this.baseDepth.set(baseDepth);
        }
    }

    public boolean isEmpty() {
        return  depthLimit.get() <= 0;
    }

    /**
     * Example: after setDepthLimit("0"), isEmpty is true, so getDepth(false) returns baseDepth,
     * which is 10 unless setBaseDepth changed it, while getDepth(true) ignores depthLimit
     * entirely.
     */
    public int getDepth(boolean max) {
        if (max) {
            return maxDepth.get();
        } else {
            return isEmpty()?  baseDepth.get() :  depthLimit.get();
        }
    }

    public void setDepthLimit(String depthLimit) {
        int value;
        // Null or empty input clears the limit to 0; the info message is logged only when debug
        // logging is enabled.
        if (StringUtils.isEmpty(depthLimit)) {
            value = 0;
            this.depthLimit.set(value);
            if (!logger.isDebugEnabled()) {
                return;
            }
            logger.info(encodedStrings[3]);
            return;
        }
        else
        {
            // Non-empty text is converted with 0 as the fallback, so a failed conversion also
            // leaves the filter empty.
            value = StringUtils.toInt(depthLimit, 0);
            this.depthLimit.set(value);
        }
        if (logger.isDebugEnabled()) {
            logger.debug(encodedStrings[2]+ this.depthLimit.get() + "");
        }
    }

    public int getMaxDepth() {
        return maxDepth.get();
    }

    public void setMaxDepth(String maxDepth) {
        int value = StringUtils.toInt(maxDepth, DEFAULT_DEPTH);
        // Example: "5" is raised to 10 and "80" is stored unchanged; the conversion falls back to
        // DEFAULT_DEPTH (50).
        if (value < MIN_DEPTH) {
            value = MIN_DEPTH;
        }
        this.maxDepth.set(value);
    }

    public int getSizeLimit() {
        return sizeLimit.get();
    }

    public void setSizeLimit(int sizeLimit) {
        this.sizeLimit.set(sizeLimit);
    }

    public boolean isEnabled() {
        return enabled.get();
    }

    public void setEnabled(boolean enabled) {
        this.enabled.set(enabled);
    }

    public void setIncludedPrefixes(String[] includedPrefixes) {
        this.includedPrefixes = parsePrefixes(includedPrefixes);
        logger.info(encodedStrings[10]
            + CollectionUtil.arrayToString(this.includedPrefixes));
    }

    public void setExcludedPrefixes(String[] excludedPrefixes) {
        this.excludedPrefixes = parsePrefixes(excludedPrefixes);
        logger.info(encodedStrings[8]
            + CollectionUtil.arrayToString(this.excludedPrefixes));
    }

    /**
     * The result has the same length as the input, and each slot holds the cleaned form of the
     * entry at the same index.
     */
    private String[] parsePrefixes(String[] prefixes) {
        if (prefixes == null || prefixes.length == 0) {
            return EMPTY_ARRAY;
        }
        
        String collection[] = new String[prefixes.length];
        
        for(int i = 0, len = prefixes.length; i < len; i++) {
       
            String p = prefixes[i];
        
            try {
                // Cuts a piece out of the entry with two index lookups, normalizes it, and appends
                // the suffix constant unless it is already there.
                String prefix = p.substring(0, p.indexOf(""));
                prefix = prefix.substring(prefix.indexOf("") + 1);
                if (logger.isDebugEnabled()) {
                    logger.debug(encodedStrings[6] + prefix);
                }
     
                prefix = StringUtils.normalize(prefix);
                
                collection[i] = prefix.endsWith("") ? prefix : prefix + "";
            } catch (Exception e) {
                logger.warn(encodedStrings[5] + p, e);
            }
        }
        return collection;
    }

    public void setIncludedClasses(String includedClasses) {
        this.includedClasses = parseClassNames(includedClasses);
        logger.info(encodedStrings[9] + CollectionUtil.arrayToString(this.includedClasses));
    }

    public void setExcludedClasses(String excludedClasses) {
        this.excludedClasses = parseClassNames(excludedClasses);
        logger.info(encodedStrings[7]
            + CollectionUtil.arrayToString(this.excludedClasses));
    }

    private String[] parseClassNames(String classnames) {
        if (StringUtils.isEmpty(classnames)) {
            return EMPTY_ARRAY;
        }

        // One input string may hold several names; each piece is normalized and suffixed in the
        // same way as the prefix entries.
        String[] strs = StringUtils.split(classnames);
        
        String[] collection = new String[strs.length];
        
        for(int i = 0, len = strs.length; i < len; i++) {
            
            String s = StringUtils.normalize(strs[i]);
            collection[i] = s.endsWith("") ? s : s + "";
        }
            
        return collection;
    }

    /**
     * Looks up containsEntry, which also holds every baseRules pair; a key with no entry yields
     * false.
     */
    public boolean isListed(String key, String parent) {
        Set<String> values = CallStackRules.containsEntry.get(key);
        return values != null && values.contains(parent);
    }

    /**
     * Explicit prefixes are checked before class names, and the first startsWith match returns
     * true; when both arrays are empty the result is false.
     */
    public boolean isIncluded(String location) {
        for(int i = 0, len = includedPrefixes.length; i < len; i++) {
            if(location.startsWith((includedPrefixes[i]))) {
                return true;
            }
        }
        
        for(int i = 0, len = includedClasses.length; i < len; i++) {
            if(location.startsWith((includedClasses[i]))) {
                return true;
            }
        }
        return false;
    }

    public boolean isExcluded(String location) {
        for(int i = 0, len = excludedPrefixes.length; i < len; i++) {
            if(location.startsWith((excludedPrefixes[i]))) {
                return true;
            }
        }
        
        for(int i = 0, len = excludedClasses.length; i < len; i++) {
            if(location.startsWith((excludedClasses[i]))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The frame arguments are used only in legacy mode; otherwise only the location is tested.
     */
    public boolean shouldInclude(String location, ReversedArray<StackTraceElement> stackFrames,
        int ctxtFrameCount) {
        return legacyMode ? matchesStackFrames(location, stackFrames, ctxtFrameCount) : matchesBaseRules(location);
    }

    /**
     * True when the location starts with any skip prefix.
     */
    private boolean matchesBaseRules(String str) {
        boolean result = false;
        for (int i = 0, len = CallStackRules.skipPrefixes.length; i < len; i++) {
           if (str.startsWith(CallStackRules.skipPrefixes[i])) {
               result = true;
               break;
           }
        }
        return result;
     }
    
     private boolean matchesStackFrames(String str, ReversedArray<StackTraceElement> stackFrames, int ctxtFrameCount) {
        //check ignored classes first
        boolean result = false;
        
        // Ignored classes win over framework classes: a location that matches both returns false.
        if (isIgnoredClass(str)) {
            return result;
         } else if (isFrameworkClass(str)) {
            return !result;
         }

        // The frame walk runs only for locations under the encodedStrings[0] prefix, with a
        // positive frame count and non-null frames; otherwise the result is false.
        if (!(str.startsWith(encodedStrings[0])
            && ctxtFrameCount > 0 && stackFrames != null)) {
            return result;
        }
        
        // Walks the frame indices from ctxtFrameCount - 1 down to 0, e.g. 2, 1, 0 for a count of
        // 3, reading each one through getReversed; the first ignored class ends the walk with
        // false, and the first framework class ends it with true.
        for (int i = ctxtFrameCount - 1; i >= 0; i--) {
            StackTraceElement frame = stackFrames.getReversed(i);
            String ctxtCaller = frame.getClassName();
            //an ignored class in a preceding frame ends the search
             if (isIgnoredClass(ctxtCaller)) {
                 break;
             }
            
            if (isFrameworkClass(ctxtCaller)) {
               result = true;
               break;
            }
        }
        return result;
     }
    
     private boolean isFrameworkClass(String str) {
        return str.startsWith(encodedStrings[4]);
     }
    
     private boolean isIgnoredClass(String str) {
        boolean result = false;
        for (int i = 0, len = CallStackRules.ignoredPrefixes.length; i < len; i++) {
           if (str.startsWith(CallStackRules.ignoredPrefixes[i])) {
               result = true;
               break;
           }
        }
        return result;
     }

    public String getKey() {
        return key;
    }

    /**
     * Stored and returned only; no method of this class reads it.
     */
    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public void setLegacyMode(boolean mode){
        this.legacyMode = mode;
    }

    /**
     * Methods refer to these messages and prefixes by their index, so reordering the entries
     * changes which text each call uses.
     */
    private final static String[] encodedStrings = {
         decode(toXorChars("")),
         decode(toXorChars("")),
         decode(toXorChars("")),
         decode(toXorChars("")),
         decode(toXorChars("")),
         decode(toXorChars("")),
         decode(toXorChars("")),
         decode(toXorChars("")),
         decode(toXorChars("")),
         decode(toXorChars("")),
         decode(toXorChars("")),
         decode(toXorChars("")),
         decode(toXorChars(""))
    };

    // strings shorter than two characters get an extra XOR on their first character
    private static char[] toXorChars(String str) {
        char[] chars = str.toCharArray();
        // A one-character string gets an extra XOR with 111 before decode XORs it again with the
        // key for position 0.
        if(chars.length == 1) {
            chars[0] ^= 111;
        }
        return chars;
    }
    
    // XOR-decodes a string constant with a five-character repeating key
    private static String decode(char[] ciphertext) {
    	// Works in place on the array passed in; toCharArray hands over a fresh copy, so the
    	// source literal is untouched.
    	int i = 0;
    	int c = 0;
    	for (i = 0, c = ciphertext.length; i < c; i++) {
    		int key;
    		// The key is chosen by position modulo 5; for example, index 7 gives 7 % 5 = 2 and key
    		// 88, so applying the same XOR again restores the input.
    		switch (i % 5) {
    			case 0:
    				key = 47;
    				break;
    			case 1:
    				key = 60;
    				break;
    			case 2:
    				key = 88;
    				break;
    			case 3:
    				key = 47;
    				break;
    			default:
    				key = 111;
    				break;
    		}
    		ciphertext[i] = ((char)(ciphertext[i] ^ key));
    	}
    	// Interning means equal decoded strings share one instance.
    	return new String(ciphertext).intern();
    }
}
