/*
 * Decides whether a method may be instrumented. It rejects synthetic methods, three specific class
 * names, one package prefix and methods carrying one annotation type. The class names, prefix,
 * annotation name, log messages and logger name are all decoded once in the static initializer, so
 * isInstrumentable only compares strings. Every instance compares equal to every other, with a
 * constant hash code to match.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AnnotationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BaseInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

/**
 * Filters out methods that must not be instrumented.
 */
public class ExcludedClassFilter extends BaseInterceptor {

    private static final Logger logger;

    public static final String excludedClassNameOther;
    public static final String excludedClassNameAlt;
    public static final String excludedClassName;
    public static final String excludedPackagePrefix;

    /**
     * Returns whether the described method may be instrumented.
     *
     * @param methodDescriptor
     * @return
     */
    public boolean isInstrumentable(MethodDescriptor methodDescriptor) {

    	int skip = AgentFlags.loopMode;

        // Synthetic methods are rejected before any name check.
        if (methodDescriptor.isSynthetic()) {
            return false;
        }
        
        // Three class names are rejected by exact equality and one package by prefix. Any other
        // class name passes.
        if(methodDescriptor.getClassName().equals(excludedClassName)) {
            return false;
        }
        if(methodDescriptor.getClassName().startsWith(excludedPackagePrefix)) {
            return false;
        }
        if(methodDescriptor.getClassName().equals(excludedClassNameAlt)) {
            return false;
        }
        if(methodDescriptor.getClassName().equals(excludedClassNameOther)) {
            return false;
        }

        // Annotation type names are compared exactly with the decoded name. A null list means no
        // annotation can exclude the method.
        if (methodDescriptor.getAnnotations() != null) {
            List<AnnotationInfo> ananotationInfos = methodDescriptor.getAnnotations();
            for (AnnotationInfo ai : ananotationInfos) {
                if (ai.getTypeName().equals(strings[0])) {
                    if(logger.isDebugEnabled())
                        logger.debug(strings[1] + methodDescriptor.getClassName() + "");
                    return false;
                }
                if (skip != 0){
                    break;
                }
            }
        }

        return true;
    }

    public void preloadTargetClass() throws ClassNotFoundException {
        // Class.forName initializes MethodDescriptor, so that class is loaded before filtering
        // begins.
        Class.forName(MethodDescriptor.class.getName());
    }

    @Override
    public boolean equals(Object obj) {
        // Every ExcludedClassFilter equals every other, so a set of interceptors holds at most one
        // of them.
        return obj != null && obj instanceof ExcludedClassFilter;
    }

    @Override
    public int hashCode() {
        // A constant hash derived from the class name keeps hashCode consistent with equals.
        return ExcludedClassFilter.class.getName().hashCode();
    }

    /**
     * Only single-character inputs get an extra XOR with 0x56 before decrypt; longer ones are
     * returned unchanged.
     */
    private static char[] decodeChars(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 0x56);
        }
        return chars;
    }

    /**
     * XORs each character in place with one of five keys chosen by its index modulo 5, then
     * interns the resulting string.
     */
    private static String decrypt(char[] ciphertext) {
        char[] curr_chars = ciphertext;
        char c;
int length = curr_chars.length;
int i = 0;
while(length > i){c = curr_chars[i];
switch(i % 5){
case 0: 
curr_chars[i] = (char) (c ^ 57);
break;
case 1: 
curr_chars[i] = (char) (c ^ 11);
break;
case 2: 
curr_chars[i] = (char) (c ^ 35);
break;
case 3: 
curr_chars[i] = (char) (c ^ 7);
break;
default: 
curr_chars[i] = (char) (c ^ 86);
}
i++;
}
return new String(curr_chars).intern();}

    static {
        // The public constants are assigned during class initialization, so other classes can read
        // them once this class has loaded.
        excludedClassNameOther = decrypt(decodeChars(""));
        excludedClassNameAlt = decrypt(decodeChars(""));
        excludedClassName = decrypt(decodeChars(""));
        excludedPackagePrefix = decrypt(decodeChars(""));

        String[] decoded = new String[2];
        decoded[0] = decrypt(decodeChars(""));
        decoded[1] = decrypt(decodeChars(""));
        strings = decoded;

        logger = Logger.getLogger(decrypt(decodeChars("")));
    }
     private static final String[] strings;

 }
