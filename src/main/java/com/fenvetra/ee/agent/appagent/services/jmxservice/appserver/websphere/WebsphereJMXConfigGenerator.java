/*
 * Builds an XML document describing management beans on a server given by host and port, and
 * writes it with DomPrinter. The connection and query classes are loaded by reflection, so every
 * server call goes through Method.invoke. The constructor reads and validates a properties file
 * and opens a log. generate then runs initialize, which creates the connection object, and
 * exportConfig, which finds one bean and takes one of two paths: the full path runs
 * collectAttributeGroups and then writeAttributes, and the other path converts an existing
 * descriptor file with exportDescriptors. Settings live in instance fields and the connection in
 * the static serverClass and adapterInstance, so the calls must run in that order. Most failures
 * end in shutdown, which exits the JVM.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.DomPrinter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.ObjectName;
import javax.management.QueryExp;

/**
 * ConfigGenerator implementation that is used once: construction loads the configuration, and
 * generate always ends by calling System.exit, so an instance cannot be run twice.
 */
@SuppressWarnings("unchecked")
public class WebsphereJMXConfigGenerator implements ConfigGenerator {

  /**
   * Log stream in the configured output directory. It stays null until the output directory is
   * read, which is why earlier errors go to System.err; shutdown closes it.
   */
  private PrintStream out = null;

  /**
   * Stream over the configuration file. It stays open after loading and is closed only by
   * shutdown.
   */
  private BufferedInputStream input = null;

  /**
   * Names of the classes loaded with Class.forName in initialize and exportConfig.
   */
  private static final String serverClassName, adapterClassName, queryClassName;

  /**
   * One of four type names that writeAttributes compares case-insensitively when it decides which
   * descriptors to list.
   */
  private static final String firstAcceptedType;

  private static final String secondAcceptedType;

  private static final String thirdAcceptedType;

  private static final String fourthAcceptedType;

  /**
   * Element and attribute names shared by the two export paths. The mbean, name, parameter and
   * children names that writeAttributes writes are the same ones exportDescriptors reads back.
   */
  private static final String mbeanTag, rootTag, groupTag, operationTag, attributeTag,
      nameTag, typeTag, descriptionTag, accessTag, flagsTag,
      versionAttr, sourceAttr, nameAttr, valueAttr, escapedValueAttr,
      rootElementTag, parameterTag, attributeNameTag, childrenTag, queryPattern,
      defaultDescription, defaultValue, defaultTypeValue;

  /**
   * invokeTypes is the parameter list (ObjectName, String, Object[], String[]) used to look up the
   * four-argument server method; propertiesTypes is the single Properties parameter of the
   * connection factory method.
   */
  private static final Class[] invokeTypes, propertiesTypes;

  /**
   * Boxed true, passed as an argument value in operationArgs and collectAttributeGroups.
   */
  private static final Boolean trueFlag;

  private static final String attributeFilterName, getAttributesName, nameGetterName, queryOperationName, typeGetterName,
      descriptionOperationName;

  /**
   * Connection object created by initialize and used as the receiver of every later reflective
   * call. It is static, so it must be set before exportConfig runs.
   */
  private static Object adapterInstance;

  /**
   * Class whose public static String fields supply the connection property keys, and whose methods
   * are looked up for queries and invocations.
   */
  private static Class serverClass;

  /**
   * Maps a bean name read from a descriptor file to the name written on output. Names without an
   * entry are written unchanged.
   */
  private static final Map<String, String> attributeAliases;

  /**
   * Messages, configuration keys and method names, addressed by fixed index. Several entries are
   * used both as configuration file keys and as connection property keys.
   */
  private static final String[] stringTable;

  static {
    // named constants
    descriptionTag = xorString(unfill(""));
    // Each constant is computed once at class initialization by passing its literal through unfill
    // and then xorString.
    fourthAcceptedType = xorString(unfill(""));
    getAttributesName = xorString(unfill(""));
    thirdAcceptedType = xorString(unfill(""));
    queryOperationName = xorString(unfill(""));
    descriptionOperationName = xorString(unfill(""));
    typeGetterName = xorString(unfill(""));
    valueAttr = xorString(unfill(""));
    firstAcceptedType = xorString(unfill(""));
    rootElementTag = xorString(unfill(""));
    escapedValueAttr = xorString(unfill(""));
    childrenTag = xorString(unfill(""));
    mbeanTag = xorString(unfill(""));
    typeTag = xorString(unfill(""));
    queryPattern = xorString(unfill(""));
    versionAttr = xorString(unfill(""));
    attributeFilterName = xorString(unfill(""));
    attributeNameTag = xorString(unfill(""));
    nameAttr = xorString(unfill(""));
    nameTag = xorString(unfill(""));
    rootTag = xorString(unfill(""));
    serverClassName = xorString(unfill(""));
    sourceAttr = xorString(unfill(""));
    flagsTag = xorString(unfill(""));
    adapterClassName = xorString(unfill(""));
    queryClassName = xorString(unfill(""));
    parameterTag = xorString(unfill(""));
    secondAcceptedType = xorString(unfill(""));
    accessTag = xorString(unfill(""));
    defaultValue = xorString(unfill(""));
    attributeTag = xorString(unfill(""));
    nameGetterName = xorString(unfill(""));
    defaultTypeValue = xorString(unfill(""));
    operationTag = xorString(unfill(""));
    defaultDescription = xorString(unfill(""));
    groupTag = xorString(unfill(""));

    // message and key table
    stringTable = new String[]
        {
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill("")),
            xorString(unfill(""))
        };
    // Order must match the server method's parameters, because getMethod matches on exact
    // parameter types.
    invokeTypes = new Class[]{ObjectName.class, String.class, Object[].class, String[].class};
    propertiesTypes = new Class[]{Properties.class};
    // This line and the static table must be set before any instance field initializer runs; class
    // initialization guarantees that, since operationArgs and the signature arrays read them.
    trueFlag = new Boolean(true);

    // attribute name aliases
    attributeAliases = new HashMap<String, String>();
    // Each entry pairs a source name with its output name. A repeated key would keep only the last
    // value put.
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    // Maps the group tag to itself, so a bean with that name keeps it unchanged.
    attributeAliases.put(groupTag, groupTag);
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
    attributeAliases.put(xorString(unfill("")), xorString(unfill("")));
  }

  /**
   * Empty parameter types and arguments, for the no-argument getters called through
   * ReflectionUtil.
   */
  private Class[] emptyTypes = new Class[]{};

  private Object[] emptyArgs = new Object[]{};

  /**
   * Signature array for the first full-export invocation, paired with attributeArgs, whose single
   * argument is null.
   */
  private String[] attributeNames = new String[]{stringTable[62]};

  private Object[] attributeArgs = new Object[]{null};

  /**
   * Signature array for the second full-export invocation, paired with operationArgs, which passes
   * null and true.
   */
  private String[] operationNames = new String[]{stringTable[63], stringTable[60]};

  private Object[] operationArgs = new Object[]{null, trueFlag};

  /**
   * Signatures passed in slot 3 of the per-attribute calls in collectAttributeGroups: opSignatures
   * for the description call, attrSignatures for the lookup by name.
   */
  private String[] opSignatures = new String[]{stringTable[59],
      stringTable[60]};

  private String[] attrSignatures = new String[]{stringTable[61]};

  /**
   * Settings filled by loadConfig. Security-related fields stay null unless the SSL flag parses as
   * true.
   */
  private String host = null, port = null, configFilePath = null, nameFilter = null, outputName = null,
      securityEnabled = null, keyStorePath = null, trustStorePath = null, keyStorePassword = null,
      trustStorePassword = null, keyStoreType = null, sslProtocol = null, sslProvider = null,
      securityProvider = null;

  /**
   * True only when the export-mode property equals one specific table value; it selects the full
   * path over the descriptor path.
   */
  private boolean fullExport;

  /**
   * May terminate the JVM through shutdown if any required setting is missing.
   */
  public WebsphereJMXConfigGenerator(String configFile) {
    loadConfig(configFile);
  }

  /**
   * printBanner must come first because it calls initialize, which sets the static connection that
   * exportConfig uses. Exit code 0 is reached only if neither step exits earlier.
   */
  public void generate() {
    printBanner();
    exportConfig();
    shutdown(0);
  }

  /**
   * Writes a banner to the log and then creates the connection. generate depends on this side
   * effect.
   */
  private void printBanner() {
    out.println(stringTable[76]);
    initialize();
  }

  /**
   * Closes the configuration stream and then the log. The finally block always exits with the
   * given code, even when a close fails; code 1 also prints a message to standard output.
   */
  private void shutdown(int code) {
    try {
      if (null != input) {
        input.close();
        input = null;
      }
      if (null != out) {
        out.close();
        out = null;
      }
    } catch (Exception e) {
      if (null != out) out.println(stringTable[19] + e.getMessage());
      else System.err.println(stringTable[19] + e.getMessage());
    } finally {
      if (code == 1) System.out.println(stringTable[20]);
      System.exit(code);
    }
  }

  // load config
  // some validation
  //
  private void loadConfig(String config) {
    // Every missing setting calls shutdown(1), which exits, so later lines run only after earlier
    // checks pass.
    System.out.println(stringTable[44] + config);
    try {
      Properties properties = new Properties();
      File configFile = new File(config);
      // A missing or unreadable file exits before any stream is opened.
      if (! configFile.canRead()) {
        System.err.println(stringTable[28]);
        shutdown(1);
      }
      input = new BufferedInputStream(new FileInputStream(configFile));
      properties.load(input);
      // read output directory from config
      String outputDir = properties.getProperty(stringTable[49]);
      if (isBlank(outputDir)) {
        System.err.println(stringTable[57]);
        shutdown(1);
      } else {
        // The log goes to a fixed file name inside the output directory, and FileOutputStream
        // replaces any existing file. From here on, errors are written to this log.
        String logFileName = outputDir + File.separator + stringTable[36];
        File outputFile = new File(logFileName);
        out = new PrintStream(new BufferedOutputStream(new FileOutputStream(outputFile)));
      }
      // read connection info from config
      host = properties.getProperty(stringTable[41]);
      if (isBlank(host)) {
        out.println(stringTable[56]);
        shutdown(1);
      }
      port = properties.getProperty(stringTable[39]);
      if (isBlank(port)) {
        out.println(stringTable[42]);
        shutdown(1);
      }
      // read export settings from config
      String exportMode = properties.getProperty(stringTable[50]);
      // Calling equals on the constant is null-safe: a missing or different mode value selects
      // descriptor mode, which needs a descriptor file path and an output name instead of a name
      // filter.
      fullExport = stringTable[38].equals(exportMode);
      if (! fullExport) {
        configFilePath = properties.getProperty(stringTable[51]);
        if (isBlank(configFilePath)) {
          out.println(stringTable[29]);
          shutdown(1);
        }
        outputName = properties.getProperty(stringTable[40]);
        if (isBlank(outputName)) {
          out.println(stringTable[35]);
          shutdown(1);
        }
      } else {
        nameFilter = properties.getProperty(stringTable[53]);
        if (isBlank(nameFilter)) {
          out.println(stringTable[30]);
          shutdown(1);
        }
      }
      // read SSL flag from config
      securityEnabled = properties.getProperty(stringTable[32]);
      if (isBlank(securityEnabled)) {
        out.println(stringTable[47]);
        shutdown(1);
      }
      // Boolean.parseBoolean returns true only for "true" in any case. Any other non-blank value,
      // such as "yes", passes the blank check but skips every SSL setting.
      if (Boolean.parseBoolean(securityEnabled)) {
        // read keyStorePath from config
        keyStorePath = properties.getProperty(stringTable[34]);
        if (isBlank(keyStorePath)) {
          out.println(stringTable[58]);
          shutdown(1);
        }
        // read trustStorePath from config
        trustStorePath = properties.getProperty(stringTable[43]);
        if (isBlank(trustStorePath)) {
          out.println(stringTable[55]);
          shutdown(1);
        }
        // read keyStorePassword from config
        keyStorePassword = properties.getProperty(stringTable[13]);
        if (isBlank(keyStorePassword)) {
          out.println(stringTable[45]);
          shutdown(1);
        }
        // read trustStorePassword from config
        trustStorePassword = properties.getProperty(stringTable[10]);
        if (isBlank(trustStorePassword)) {
          out.println(stringTable[46]);
          shutdown(1);
        }
        // read keyStoreType from config
        keyStoreType = properties.getProperty(stringTable[7]);
        if (isBlank(keyStoreType)) {
          out.println(stringTable[52]);
          shutdown(1);
        }
        // read sslProtocol from config
        sslProtocol = properties.getProperty(stringTable[0]);
        if (isBlank(sslProtocol)) {
          out.println(stringTable[31]);
          shutdown(1);
        }
        // read sslProvider from config
        sslProvider = properties.getProperty(stringTable[14]);
        if (isBlank(sslProvider)) {
          out.println(stringTable[48]);
          shutdown(1);
        }
        // read securityProvider from config
        securityProvider = properties.getProperty(stringTable[9]);
        if (isBlank(securityProvider)) {
          out.println(stringTable[54]);
          shutdown(1);
        }
      }
      // Reached only when every required setting is present.
      out.println(stringTable[33] + config);
    } catch (Exception e) {
      // If the failure came before the log was opened, it is reported on System.err instead.
      if (null == out) {
        System.err.println(stringTable[37] + config);
        e.printStackTrace();
        shutdown(1);
      } else {
        out.println(stringTable[37] + config);
        e.printStackTrace(out);
        shutdown(1);
      }
    }
  }

  private void initialize() {
    try {
      // Stored in the static field because exportConfig and lookupFirstAttribute look up methods
      // on the same class.
      serverClass = Class.forName(serverClassName);
      Class adapterClass = Class.forName(adapterClassName);
      Properties properties = new Properties();
      // connection host and port
      String keyString = (String) serverClass.getField(stringTable[5]).get(serverClass);
      properties.setProperty(keyString, host);
      keyString = (String) serverClass.getField(stringTable[8]).get(serverClass);
      properties.setProperty(keyString, port);
      // Both the key and the value of this entry come from static fields of the loaded class, not
      // from the configuration.
      properties.setProperty((String) serverClass.getField(stringTable[4]).get(serverClass),
                             (String) serverClass.getField(stringTable[12]).get(serverClass));
      keyString = (String) serverClass.getField(stringTable[15]).get(serverClass);
      properties.setProperty(keyString, securityEnabled);

      if (Boolean.parseBoolean(securityEnabled)) {
        // Security.setProperty changes JVM-wide security properties, and it is done before the
        // connection is created. The key names are the same ones used to read these values from
        // the configuration file.
        Security.setProperty(stringTable[14], sslProvider);
        Security.setProperty(stringTable[9], securityProvider);
        keyString = (String) serverClass.getField(stringTable[2]).get(serverClass);
        properties.setProperty(keyString, keyStorePath);
        keyString = (String) serverClass.getField(stringTable[3]).get(serverClass);
        properties.setProperty(keyString, trustStorePath);
        // These four entries reuse the configuration file key names as connection property keys.
        properties.setProperty(stringTable[13], keyStorePassword);
        properties.setProperty(stringTable[10], trustStorePassword);
        properties.setProperty(stringTable[7], keyStoreType);
        properties.setProperty(stringTable[0], sslProtocol);
      }
      // The factory method is found by name and a single Properties parameter. Its return value
      // becomes adapterInstance.
      Method initMethod = adapterClass.getMethod(stringTable[6], propertiesTypes);
      adapterInstance = initMethod.invoke(adapterClass, properties);
      out.println(stringTable[1]);
    } catch (Exception e) {
      // Any reflective failure, including a missing field or class, logs the stack trace and exits
      // with code 1.
      out.println(stringTable[11]);
      e.printStackTrace(out);
      shutdown(1);
    }
  }

  /**
   * fileName stays null until a mode is chosen, so an early failure reports "null" as the file
   * name.
   */
  private void exportConfig() {
    out.println(stringTable[23]);
    String fileName = null;
    try {
      DomPrinter printer = new DomPrinter();
      Class queryClass = Class.forName(queryClassName);
      // The query method is found by name with parameters ObjectName and the loaded query class;
      // null is passed for the second argument.
      Method getObjectNames = serverClass.getMethod(stringTable[26], ObjectName.class, queryClass);

      // A null result exits before the cast to Set below.
      Object mbeans = getObjectNames.invoke(adapterInstance, new ObjectName(queryPattern), null);
      if (null == mbeans) {
        out.println(stringTable[22]);
        shutdown(1);
      }
      // Only the first name in the Set's iteration order is used. When several beans match, which
      // one is picked depends on that order, and an empty set exits.
      Iterator iterator = ((Set) mbeans).iterator();
      ObjectName mbeanName = null;
      if (iterator.hasNext()) {
        mbeanName = (ObjectName) iterator.next();
      } else {
        out.println(stringTable[27]);
        shutdown(1);
      }
      if (fullExport) {
        fileName = nameFilter;
        Method getAttributes = serverClass.getMethod(stringTable[21], invokeTypes);

        // Full-mode layout: a group element is the document root, the root element sits inside it,
        // and one mbean entry is added under the root for each info element.
        Element group = printer.createElement(groupTag);
        Element root = printer.createElement(rootElementTag);
        group.appendChild(root);
        printer.getDocument().appendChild(group);

        // A null version is printed as "null" on standard output, but the version attribute is
        // then left off.
        String version = lookupFirstAttribute();
        System.out.println(versionAttr + version);
        if (null != version) group.setAttribute(versionAttr, version);

        // Both calls pass four arguments in invokeTypes order: the bean name, an operation name,
        // an argument array and a signature array. Each result is treated as an array.
        Object mbeanInfos = getAttributes.invoke(adapterInstance, mbeanName, getAttributesName, attributeArgs, attributeNames);
        Object info = getAttributes.invoke(adapterInstance, mbeanName, queryOperationName, operationArgs, operationNames);

        // Must run before the write loop, because writeAttributes looks up each group's attribute
        // list in this map.
        Map attributeMap = collectAttributeGroups(info, mbeanName, getAttributes);

        int infoLength = Array.getLength(mbeanInfos);
        for (int i = 0; i < infoLength; i++) {
          Object mbeanInfo = Array.get(mbeanInfos, i);
          writeAttributes(mbeanInfo, printer, root, attributeMap);
        }
      } else {
        // Descriptor mode: the output root holds one group element, and every entry read from the
        // descriptor file goes under it, tagged with the query pattern as its source.
        fileName = outputName;
        Element group = printer.createElement(rootTag);
        printer.getDocument().appendChild(group);
        Element root = printer.appendElement(groupTag, group);
        exportDescriptors(new File(configFilePath), printer, root, queryPattern);
      }
      // Writes to nameFilter in full mode and to outputName in descriptor mode.
      printer.write(fileName);
      out.println(stringTable[25] + fileName);
      System.out.println(stringTable[25] + fileName);
    } catch (Exception e) {
      out.println(stringTable[24] + fileName + e.getMessage());
      e.printStackTrace(out);
      shutdown(1);
    }
  }
  
  /**
   * Queries a second pattern, reads one attribute from each match in iteration order, and returns
   * the first non-null value. It returns null when nothing matches or a call fails. A failure here
   * is only logged and does not exit, unlike the other steps.
   */
  private String lookupFirstAttribute() {
    try {
      Method getObjectNames = serverClass.getMethod(stringTable[26], ObjectName.class, QueryExp.class);
      Object mbeans = getObjectNames.invoke(adapterInstance, new ObjectName(stringTable[67]), null);
      Iterator iterator = ((Set) mbeans).iterator();
      while (iterator.hasNext()) {
        ObjectName mbeanName = (ObjectName) iterator.next();
        Method getAttribute = serverClass.getMethod(stringTable[66], ObjectName.class, String.class);
        Object attr = getAttribute.invoke(adapterInstance, mbeanName, stringTable[64]);
        // A non-String value throws ClassCastException, which the catch turns into a null result.
        if (null != attr) return (String) attr;
      }
    } catch (Exception e) {
      out.println(stringTable[65] + e);
    }
    return null;
  }

  // read config file and filter according to parameters
  //
  private void exportDescriptors(File file, DomPrinter printer, Element root, String source) {
    // Reads a descriptor file that uses the same mbean, name, parameter and children names
    // writeAttributes produces. For every value under a bean it writes one output entry carrying
    // the bean's parameter list.
    try {
      // getElementsByTagName matches elements at any depth, in document order.
      NodeList mbeans = XmlUtil.parse(file).getElementsByTagName(mbeanTag);
      Node parent, children, params;
      NodeList childNodes, paramNodes;
      Element group;
      Element op;
      String name, text, alias, escapedText;
      // Empty map passed to every appendTextElement call on this path.
      Map keys = Collections.emptyMap();
      if (null != mbeans) {
        // Iterate All Mbeans
        final int length = mbeans.getLength();
        for (int i = 0; i < length; i++) {
          parent = mbeans.item(i);
          // The bean's name comes from its name attribute; it is later replaced by its alias when
          // one exists.
          name = XmlUtil.getAttributeMap((Element) parent).get(nameAttr);
          params = XmlUtil.getChildNode(parent, parameterTag);
          children = XmlUtil.getChildNode(parent, childrenTag);
          childNodes = children.getChildNodes();
          // Iterate Mbean children
          for (int j = 0, childCount = childNodes.getLength(); j < childCount; j++) {
            text = childNodes.item(j).getTextContent();
            if (isBlank(text)) continue;
            group = printer.appendElement(mbeanTag, root);
            group.setAttribute(sourceAttr, source);
            // Example: a name with an alias entry is written as the mapped value, and any other
            // name is copied as is.
            alias = attributeAliases.get(name);
            if (null == alias) {
              group.setAttribute(nameAttr, name);
            } else {
              group.setAttribute(nameAttr, alias);
            }
            group.setAttribute(valueAttr, text);
            // Only '>' is replaced. Example: "a>b" gives "a|b" in the escaped attribute, while the
            // plain value keeps "a>b".
            escapedText = text.replace('>', '|');
            group.setAttribute(escapedValueAttr, escapedText);
            op = printer.appendElement(operationTag, group);
            // The parameter list is read again for every child value, so each output entry gets a
            // full copy of the bean's parameters.
            paramNodes = params.getChildNodes();
            for (int k = 0, paramCount = paramNodes.getLength(); k < paramCount; k++) {
              text = paramNodes.item(k).getTextContent();
              if (isBlank(text)) continue;
              // group is reused here to hold the attribute element; the outer mbean element is no
              // longer needed in this pass.
              group = printer.appendElement(attributeTag, op);
              // Node name
              printer.appendTextElement(group, nameTag, text, keys);
              // Node type
              printer.appendTextElement(group, typeTag, text, keys);
              // Node access
              printer.appendTextElement(group, accessTag, defaultTypeValue, keys);
              // Node description
              printer.appendTextElement(group, descriptionTag, defaultDescription, keys);
              // Node Flags
              printer.appendTextElement(group, flagsTag, defaultValue, keys);
            }
          }
        }
      }
    } catch (Exception e) {
      // Any parse or DOM failure, including a bean without the expected child elements, logs and
      // exits with code 1.
      out.println(stringTable[16] + e.getMessage());
      e.printStackTrace(out);
      shutdown(1);
    }
  }

  // group the attribute names by the group name reported by the server
  private Map<String, List<String>> collectAttributeGroups(Object attributes, ObjectName mbeanName, Method getAttributes) {
    // Maps a group name, as reported by the server, to the string forms of the attributes that
    // belong to it.
    Map result = new HashMap();
    // ops, signatures, params and attr are reused across iterations and overwritten each pass. ops
    // is passed as the whole argument array, so its four slots line up with invokeTypes.
    Object[] ops = new Object[4];
    Object nameDesc;
    try {
      int length = Array.getLength(attributes);
      // An empty input returns an empty map, and every group in writeAttributes then gets an empty
      // children list.
      if (length <= 0) return result;
      Object single, name = null, group;
      // A one-element array whose element type is the runtime class of the first attribute. A
      // later attribute of an unrelated class makes Array.set throw, which exits through the
      // catch.
      Object signatures = Array.newInstance(Array.get(attributes, 0).getClass(), 1);
      Object[] params = new Object[2];
      Object[] attr = new Object[1];
      for (int i = 0; i < length; i++) {
        // get attribute name
        single = Array.get(attributes, i);
        Array.set(signatures, 0, single);
        // set parameters and signatures
        Array.set(params, 0, signatures);
        Array.set(params, 1, trueFlag);
        Array.set(ops, 0, mbeanName);
        Array.set(ops, 1, descriptionOperationName);
        Array.set(ops, 2, params);
        Array.set(ops, 3, opSignatures);
        // First call: the description operation on the bean, with this attribute wrapped in an
        // array plus true as its arguments.
        nameDesc = getAttributes.invoke(adapterInstance, ops);
        // A missing or empty description is logged and that attribute is left out of every group.
        if (null == nameDesc || Array.getLength(nameDesc) < 1) {
          out.println(stringTable[17] + single);
          continue;
        }
        // Reads a value from the first description element, then uses it as the only argument of
        // the second call. The cast to String fails if the getter returns another type.
        name = ReflectionUtil.invokeMethod(Array.get(nameDesc, 0), typeGetterName, emptyTypes, emptyArgs);
        // setup operation
        Array.set(attr, 0, (String) name);
        // Slots 1 to 3 are replaced for the lookup call, while slot 0 keeps the bean name.
        Array.set(ops, 1, attributeFilterName);
        Array.set(ops, 2, attr);
        Array.set(ops, 3, attrSignatures);
        group = getAttributes.invoke(adapterInstance, ops);
        // get group name
        name = (String) ReflectionUtil.invokeMethod(group, nameGetterName, emptyTypes, emptyArgs);
        // Example: if attributes a and b both report group G, the map ends up with G mapped to [a,
        // b], in loop order.
        if (! result.containsKey(name)) {
          result.put(name, new ArrayList());
        }
        List attrList = (List) result.get(name);
        attrList.add(single.toString());
      }
    } catch (Exception e) {
      out.println(stringTable[18] + e.getMessage());
      e.printStackTrace(out);
      shutdown(1);
    }
    // On failure shutdown exits, so this return is reached only when the loop completes.
    return result;
  }

  // write mbean info to config file
  //
  private void writeAttributes(Object attribute, DomPrinter printer, Element root, Map<String, List<String>> attributeMap) {
    // Writes one mbean element for one info object: a parameter list holding the descriptors whose
    // type handle is accepted, then a children list holding that group's attribute names from
    // attributeMap.
    try {
      // get group name
      String group = (String) ReflectionUtil.invokeMethod(attribute, nameGetterName, emptyTypes, emptyArgs);
      // create group
      Element groupElement = printer.appendElement(mbeanTag, root);
      groupElement.setAttribute(nameAttr, group);
      // create parameters
      Element params = printer.appendElement(parameterTag, groupElement);
      // The descriptor collection is handled as an array, so a non-array result makes
      // Array.getLength throw.
      Object attributeDescriptors = ReflectionUtil.invokeMethod(attribute, stringTable[74], emptyTypes, emptyArgs);
      int length = Array.getLength(attributeDescriptors);

      Object desc;
      String name, handle;
      Map emptyMap = Collections.emptyMap();
      // Reset after every descriptor, so one descriptor's match never carries over to the next.
      Boolean accept = Boolean.FALSE;
      for (int i = 0; i < length; i++) {
        desc = Array.get(attributeDescriptors, i);
        name = (String) ReflectionUtil.invokeMethod(desc, stringTable[75], emptyTypes, emptyArgs);
        int start = name.indexOf(stringTable[71]);
        handle = name.substring(start + 5, name.indexOf("", start));
        // A descriptor is accepted if its handle equals any of the four accepted type names,
        // ignoring case.
        if (firstAcceptedType.equalsIgnoreCase(handle) || secondAcceptedType.equalsIgnoreCase(handle) || thirdAcceptedType.equalsIgnoreCase(handle) || fourthAcceptedType.equalsIgnoreCase(handle)) {
          accept = Boolean.TRUE;
        }
        // Identity comparison works because accept only ever holds Boolean.TRUE or Boolean.FALSE.
        if (Boolean.TRUE == accept) {
          name = (String) ReflectionUtil.invokeMethod(desc, stringTable[73], emptyTypes, emptyArgs);
          printer.appendTextElement(params, attributeNameTag, name, emptyMap);
        }
        accept = Boolean.FALSE;
      }

      // attribute names
      Element children = printer.appendElement(childrenTag, groupElement);
      List attributes = (List) attributeMap.get(group);
      if (null != attributes) {
        for (Iterator iterator = attributes.iterator(); iterator.hasNext();) {
          String next = (String) iterator.next();
          // Each attribute name becomes a text element; exportDescriptors reads these text
          // contents back as values.
          printer.addTextElement(children, valueAttr, next);
        }
      }
    } catch (Exception e) {
      // Any reflective or string failure for one info element logs and exits, so later elements
      // are not written.
      out.println(stringTable[72] + e.getMessage());
      e.printStackTrace(out);
      shutdown(1);
    }
  }

  /**
   * Takes exactly one argument, the path of the properties file; anything else exits with code 1
   * before a generator is built.
   */
  public static void main(String[] args) {
    WebsphereJMXConfigGenerator generator = null;
    try {
      if (null == args || args.length != 1) {
        System.err.println(stringTable[69]);
        System.exit(1);
      }
      String configPath = args[0];
      // Echoes the raw path to standard output before checking it.
      System.out.println(configPath);
      if (isBlank(configPath)) {
        System.err.println(stringTable[68]);
        System.exit(1);
      }
      generator = new WebsphereJMXConfigGenerator(configPath);
      generator.generate();
    } catch (Throwable t) {
      System.err.println(stringTable[70]);
      t.printStackTrace();
      if (null != generator) generator.shutdown(1);
    }
  }

  /**
   * True for null, "" and whitespace-only text such as "  ".
   */
  private static boolean isBlank(String string) {
    return string == null || string.trim().length() == 0;
  }

  /**
   * Changes only a one-character input, by XORing that character with 0x2e. Longer or empty input
   * passes through unchanged. toCharArray returns a new array, so xorString can change it in place
   * without touching the literal.
   */
  private static char[] unfill(String s) {
    char[] chars = s.toCharArray();
    int l = chars.length;
    if (l == 1) chars[0] ^= 0x2e;
    return chars;
  }

  /**
   * XORs each character with a key character chosen by its position modulo 5; for example,
   * position 7 gives 7 % 5 = 2 and uses 'S'. Applying the same step twice restores the input. The
   * result is interned, so equal constants share one instance.
   */
  private static String xorString(final char[] r) {
    for (int p = 0, END = r.length; p < END; ++p) {
      switch (p % 5) {
        case 0:
          r[p] = (char) (r[p] ^ 't');
          break;
        case 1:
          r[p] = (char) (r[p] ^ ',');
          break;
        case 2:
          r[p] = (char) (r[p] ^ 'S');
          break;
        case 3:
          r[p] = (char) (r[p] ^ 'a');
          break;
        default:
          r[p] = (char) (r[p] ^ '.');
      }
    }
    return new String(r).intern();
  }
}
