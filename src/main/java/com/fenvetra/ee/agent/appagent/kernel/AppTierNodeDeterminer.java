/*
 * Wraps an IAppTierNodeDeterminer implementation that lives in a separate jar and forwards each
 * interface call to it. When the class initializes, locateImplementation looks for that jar among
 * the class loader's URLs. If the jar is not listed, it tries to add the jar from the folder that
 * holds this class's code source. The constructor creates an AppTierNodeDeterminerImpl only when
 * that check returned true and AgentFlags.flowFlag is false; otherwise the delegate is left null.
 * Each forwarding method checks the delegate first and returns null or false, or throws, when it
 * is missing.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.IAppTierNodeDeterminer;
import com.fenvetra.ee.agent.appagent.ModifiedClassDefinition;
import com.fenvetra.ee.agent.util.AgentFlags;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;

public class AppTierNodeDeterminer implements IAppTierNodeDeterminer{

    public static final String DETERMINER_NAME = decode("");
    public static final String DETERMINER_ID = decode("");
    private static final String missingImplementationMessage = decode("");
    private static final String addUrlMethodName = decode("");
    private static final String implementationJarName = decode("");
    /**
     * This is declared after the string constants because static fields initialize in textual
     * order. locateImplementation reads implementationJarName and addUrlMethodName, so placing
     * this line above them would make it see both as null.
     */
    private static final boolean del = locateImplementation();
    /**
     * Null when the implementation was not located or flowFlag is set; every method below guards
     * on this.
     */
    private  IAppTierNodeDeterminer determiner ;

    public AppTierNodeDeterminer() {
        // The early return keeps the new implementation only when del is true and flowFlag is
        // false. In every other case execution falls through, prints the message and clears the
        // field, so with flowFlag set the freshly built implementation is dropped.
        if(del){
            determiner = new AppTierNodeDeterminerImpl();
            if (!AgentFlags.flowFlag) {
                return;
            }
        }
        System.out.println(missingImplementationMessage);
        determiner = null;
    }

    public void setControllerConfigFile(String configFile) {
        if (determiner != null){
            determiner.setControllerConfigFile(configFile);
        }
    }

    public String[] getAppTierNode() {
        if (determiner != null)
            return determiner.getAppTierNode();
        else
            return null;
    }

    public boolean isCompatibleWithJavaAgent(String s) {
        if (determiner != null)
            return determiner.isCompatibleWithJavaAgent(s);
        else
            return false;
    }

    /**
     * No neutral return value fits here, so a missing delegate is reported by throwing
     * UnsupportedOperationException with no message.
     */
    public Object executeGenericFunction(String functionName, Object ... functionArgs) 		throws UnsupportedOperationException{
        if(determiner != null)
            return determiner.executeGenericFunction(functionName, functionArgs);
        else
            throw new UnsupportedOperationException();
    }

    public boolean supportsBootstrapClassPath(){
        if (determiner != null)
            return determiner.supportsBootstrapClassPath();
        else
            return false;
    }

    public Collection<ModifiedClassDefinition> getModifiedClassDefinitions() {
        if (determiner != null)
            return determiner.getModifiedClassDefinitions();
        else
            return null;
    }

    // Decodes an obfuscated string constant.
    private static String decode(String str) {

        char[] input = str.toCharArray();
        int ii = 0;
        // Each character is XORed with a mask chosen by its index modulo 5, so the masks repeat
        // every five characters; index 7 gives 7 % 5 = 2, which selects 124.
        for (int idx = input.length; idx > ii; ++ii) {
            char inputChar = input[ii];
            int mod = ii % 5;
            char mask;
            switch (mod) {
                case 0:
                    mask = 122;
                    break;
                case 1:
                    mask = 6;
                    break;
                case 2:
                    mask = 124;
                    break;
                case 3:
                    mask = 40;
                    break;
                default:
                    mask = 26;
                    break;
            }
            input[ii] = (char)(inputChar ^ mask);
        }

        // Interning makes equal results share one String instance.
        str = (new String(input)).intern();
        return str;
    }

    // Checks whether the implementation jar is on the class path and adds it from the agent folder if needed.
    private static boolean locateImplementation(){

 boolean flag = false;
 try {
      ClassLoader classloader = AppTierNodeDeterminer.class.getClassLoader();
            // Only a URLClassLoader offers getURLs and the add method used below; any other loader
            // leaves flag false.
            if (classloader instanceof URLClassLoader) {
         URLClassLoader urlclassloader = (URLClassLoader) classloader;
         URL arl[] = urlclassloader.getURLs();
         if (arl != null) {
            flag = false;
            for (URL file : arl) {
               String s = file.getFile();
               // Matches on the end of the URL's path, so a jar with this file name in any
               // directory counts as present.
               if (s != null && s.endsWith(implementationJarName)) {
                  flag = true;
                  break;
               }
            }

            if (!flag) {

               // Takes the file this class was loaded from and expects the implementation jar in
               // the same directory.
               String s1 = (AppTierNodeDeterminer.class).getProtectionDomain().getCodeSource().getLocation().getFile();
                           File file1 = new File(s1);
                           File file2 = new File(file1.getParent(), implementationJarName);
               if (file2.exists())
                  addToClassPath(urlclassloader, file2);
               flag = true;

            }

         }
      }
   }catch (Throwable throwable){
   throwable.printStackTrace(System.err);
   }

  return flag;
 }
   private static void addToClassPath(URLClassLoader urlclassloader, File file)        			throws Exception{
      // getDeclaredMethod searches only the loader's own runtime class, not its superclasses, for
      // a method with this name that takes one URL.
      Method method = urlclassloader.getClass().getDeclaredMethod(addUrlMethodName, new Class[]{
               java.net.URL.class});
      // The previous accessibility is saved and then restored in the finally block, so the
      // override lasts only for the single invoke.
      boolean flag = method.isAccessible();
      method.setAccessible(true);
      try {
         method.invoke(urlclassloader, new Object[]{file.toURI().toURL()});
      } finally {
         method.setAccessible(flag);
      }
   }

    public boolean supportsDottedJavaAgentVersion() {
        if (determiner!=null)
            return determiner.supportsDottedJavaAgentVersion();
        else
            return false;
    }
}
