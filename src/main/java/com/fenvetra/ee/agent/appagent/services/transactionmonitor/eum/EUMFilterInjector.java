/*
 * Installs a filter and an injector into a target object by reflection. loadFilterClasses first
 * makes sure each helper and filter class the agent supplies is present in a class loader. When a
 * class is missing, defineClassIfMissing reads the agent's own bytecode for it through
 * readClassBytes and defines it through a method looked up by name. injectFilter then creates the
 * filter and injector classes by name, configures each one through ReflectionUtil, and passes both
 * to two methods on the target. Any failure during injection is logged and not rethrown, and steps
 * already done are not undone.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter.EUMFilterHelperImpl;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter.EUMHtmlParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter.EUMHtmlParserHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter.EUMInjectedFilter;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.fileupload.util.Streams;

public class EUMFilterInjector {
    final static private String[] encodedStrings = {
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars(""))
    };

    public static final String bootstrapClassName = xorDecode(toXorChars(""));

    /**
     * html filter injection
     * @param o
     */
    static public void injectFilter(Object o, ClassLoader cl) {
        try {
            // bootstrap filter
            loadFilterClasses(cl);
            // The filter class is loaded through the target object's own class loader, not through
            // cl, and is created with its no-argument constructor.
            Class filterClazz = o.getClass().getClassLoader().loadClass(filterClassName);
            Object filter = filterClazz.newInstance();
            ReflectionUtil.invoke(filter, new String[]{encodedStrings[4]});
            // The second configuration call takes EUMInjectedFilter's fully qualified name
            // appended to encodedStrings[3].
            ReflectionUtil.invoke(filter, new String[]{encodedStrings[3] + EUMInjectedFilter.class.getName() + ""});

            // bootstrap injector
            Class injectorClazz = o.getClass().getClassLoader().loadClass(injectorClassName);
            Object injector = injectorClazz.newInstance();
            ReflectionUtil.invoke(injector, new String[]{encodedStrings[4]});
            // If the first injector call fails with ReflectionException2, the alternative call is
            // tried once; a failure of that one goes to the outer catch and ends the injection.
            try {
                ReflectionUtil.invoke(injector, new String[]{encodedStrings[2]});
            } catch (ReflectionException2 ex) {
                ReflectionUtil.invoke(injector, new String[]{encodedStrings[0]});
            }

            // inject
            o.getClass().getMethod(encodedStrings[1], filterClazz).invoke(o, filter);
            o.getClass().getMethod(encodedStrings[5], injectorClazz).invoke(o, injector);
        } catch (Exception ex) {
            logger.error(ex, ex);
        }
    }

    private final static Logger logger = Logger.getLogger(xorDecode(toXorChars("")));

    /**
     * Inject the dependent classes into the class loader if they are not found.
     * @param cl the class loader to inject the classes into
     * @throws Exception if any error occurs
     */
    public static void loadFilterClasses(ClassLoader cl) throws Exception {
        int flag = AgentFlags.injectorFlag;
        synchronized (cl) {
            defineClassIfMissing(cl, EUMHtmlParserHelper.class);
            defineClassIfMissing(cl, EUMFilterHelperImpl.class);
            defineClassIfMissing(cl, EUMHtmlParser.MyCharBuffer.class);
            defineClassIfMissing(cl, EUMInjectedFilter.class);
            defineClassIfMissing(cl, EUMInjectedFilter.OutputDelegate.class);
            defineClassIfMissing(cl, EUMInjectedFilter.MyHttpServletResponse.class);
            defineClassIfMissing(cl, EUMInjectedFilter.MyPrintWriter.class);
            defineClassIfMissing(cl, EUMInjectedFilter.MyServletOutputStream.class);
            defineClassIfMissing(cl, EUMInjectedFilter.MyServletResponseWrapper.class);
            // The log line names the loader's class and its hash code so separate loaders can be
            // told apart.
            logger.info(encodedStrings[6] + cl.getClass().getName() + "" + cl.hashCode());
        }
        if (flag != 0) { AgentFlags.mainFlag++;}
    }

    /**
     * Injects a class into the class loader if it is not found.
     *
     * @param cl the class loader to inject the classes into
     * @param clazz the class
     * @throws Exception if any error occurs
     */
    private static void defineClassIfMissing(ClassLoader cl, Class clazz) throws Exception {
        try {
            // If loadClass succeeds, the class is already visible through cl or one of its
            // parents, and nothing is defined.
            cl.loadClass(clazz.getName());
        }
        catch (ClassNotFoundException ex) {
            byte[] bc = readClassBytes(clazz);

            // The define method is found by name on a class looked up by name, with the parameters
            // in argTypes. It is made accessible only for this call, because it may not be public.
            Class clCls = Class.forName(encodedStrings[9]);
            Method defineClass = clCls.getDeclaredMethod(encodedStrings[8], argTypes);
            defineClass.setAccessible(true);

            try {
                // The whole byte array is passed, with offset 0 and length bc.length; Integer
                // boxing fits the int parameters of the reflective call.
                Object[] args = new Object[]{
                        clazz.getName(), bc, new Integer(0), new Integer(bc.length)
                };
                try {
                    defineClass.invoke(cl, args);
                } catch (InvocationTargetException ite) {
                    // A LinkageError whose message contains encodedStrings[7] is taken to mean the
                    // class was defined before and is ignored; any other cause is rethrown as the
                    // InvocationTargetException.
                    if ( null != ite.getCause() && ite.getCause() instanceof LinkageError && ite.getCause().getMessage().contains(encodedStrings[7])) {
                        // the class has been injected into the same class loader before
                    } else {
                        throw ite;
                    }
                }
            }
            finally {
                // Access is reset in finally, so the method is not left accessible even when the
                // definition throws.
                defineClass.setAccessible(false);
            }
        }
    }

    /**
     * reads the classes byte code
     * @param clazz the class
     * @return the byte code
     * @throws IOException
     */
    public static byte[] readClassBytes(Class clazz) throws IOException {
        int flag = AgentFlags.injectorFlag;
        String name = clazz.getName();
        // A binary name becomes a resource path plus the suffix in encodedStrings[10]; for
        // example, a.b.Outer$Inner becomes a/b/Outer$Inner followed by that suffix.
        name = name.replace('.', '/') + encodedStrings[10];
        // The class must come from a non-null loader that can serve its class file as a resource;
        // otherwise a null loader or a null stream throws NullPointerException.
        InputStream is = clazz.getClassLoader().getResourceAsStream(name);
        byte[] bytes;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Passing false leaves the ByteArrayOutputStream open, which has no effect on an
            // in-memory buffer.
            Streams.copy(is, baos, false);
            bytes = baos.toByteArray();
        }
        finally {
            // The input stream is closed in finally, so a failed copy does not leak it.
            is.close();
        }
        if (AgentFlags.mainFlag != 0) {
            flag++;
            AgentFlags.injectorFlag = flag;
        }
        return bytes;
    }

    /**
     * These are the parameter types of the define method: class name, bytecode, offset and length.
     */
    final static private Class[] argTypes = new Class[]{String.class, byte[].class, Integer.TYPE, Integer.TYPE};
    final static private String filterClassName = xorDecode(toXorChars(""));
    final static private String injectorClassName = xorDecode(toXorChars(""));


    /**
     * A single-character input gets an extra XOR before xorDecode, so its result differs from
     * xorDecode alone; longer inputs pass through unchanged.
     */
    private static char[] toXorChars(String strval) {
        char[] val = strval.toCharArray();

        if (val.length == 1) {
            val[0] = (char)('>' ^ val[0]);
        }
        return val;
    }
    /**
     * Characters are XORed in place with a five-character key cycled by index mod 5, and the
     * resulting string is interned.
     */
    private static String xorDecode(char[] val) {
        int i = 0;
        for (int l = val.length; i < l; i++) {
            switch (i % 5) {
                case 0:
                    val[i] = (char) ('E' ^ val[i]);
                    break;
                case 1:
                    val[i] = (char) ('$' ^ val[i]);
                    break;
                case 2:
                    val[i] = (char) ('w' ^ val[i]);
                    break;
                case 3:
                    val[i] = (char) (':' ^ val[i]);
                    break;
                default:
                    val[i] = (char) ('>' ^ val[i]);
                    break;
            }
        }
        return new String(val).intern();
    }
}
