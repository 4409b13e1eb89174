package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.agent.util.AgentCounters;
import com.fenvetra.ee.util.javaspecific.BooleanHolder;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Convenience methods for working with a persistent XML document.
 *
 * @see org.w3c.dom.Document
 * @see org.w3c.dom.Element
 *
 * Each entry holds a details section, whose first child is the entry's
 * title, followed by one or more result sections.
 *
 * Not threadsafe, clients must do their own locking.
 */

public class DiagnosticsXmlStore
{
    /**
     * Log4J logger
     */
    private static final Logger logger = Logger.getLogger(decodeString(stringToChars("")));
    private static Document document = null;
    private static String filePath = null;
    private static Node rootNode = null;
    private static Node entryNode = null;
    private static Node sectionNode = null;
    private static Node detailNode = null;
    static final BooleanHolder state = new BooleanHolder(false);

    private static final String[] strings = {
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
    };

    static
    {
        initializeDocument();
    }
    /**
     *  Need to initialize or load an existing xml document.
     */
    private static void initializeDocument()
    {
        try
        {
            logger.info(DiagnosticsXmlStore.strings[15]);
            String outDir = System.getProperty(DiagnosticsXmlStore.strings[11]);
            if (outDir == null )
            {
                DiagnosticsXmlStore.logger.error(DiagnosticsXmlStore.strings[10]);
                state.set(false);
                return;
            }

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // reject DOCTYPE declarations so the parsed file cannot pull in external entities
            try
            {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            }
            catch (ParserConfigurationException ignored)
            {
                factory.setExpandEntityReferences(false);
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            File dir = new File(outDir);
            if (!dir.exists())
            {
                //  create it
                dir.mkdirs();
            }

            //  set the file path intended for use when saving the
            //  document;  if the document exists, populate it, otherwise,
            //  create a new one
            DiagnosticsXmlStore.filePath = outDir + DiagnosticsXmlStore.strings[13];

            File file = new File(DiagnosticsXmlStore.filePath);
            if (!file.exists())
            {
                DiagnosticsXmlStore.logger.info(DiagnosticsXmlStore.strings[17] + outDir);
                DiagnosticsXmlStore.document = builder.newDocument();
                DiagnosticsXmlStore.rootNode = DiagnosticsXmlStore.document.createElement(DiagnosticsXmlStore.strings[14]);
                DiagnosticsXmlStore.document.appendChild(DiagnosticsXmlStore.rootNode);  // add root node
            } else
            {
                //  read the existing document
                DiagnosticsXmlStore.logger.info(DiagnosticsXmlStore.strings[12] + outDir);
                DiagnosticsXmlStore.document = builder.parse(DiagnosticsXmlStore.filePath);  // parse the existing document
                DiagnosticsXmlStore.rootNode = DiagnosticsXmlStore.document.getFirstChild();  //  get the root node
            }
            state.set(true);
        }
        catch (Exception e)
        {
            DiagnosticsXmlStore.logger.error(DiagnosticsXmlStore.strings[16], e);
        }
    }


    /**
     * To start a new run, beginEntry must be called.
     *
     * @see #beginEntry
     */
    public static void reset()
    {
        DiagnosticsXmlStore.entryNode = null;
        DiagnosticsXmlStore.sectionNode = null;
        DiagnosticsXmlStore.detailNode = null;
    }

    private static Node findEntry(String key)
    {
        int flag = AgentCounters.primaryFlag;
        NodeList nodes = DiagnosticsXmlStore.document.getDocumentElement().getChildNodes();
        int i =0;
        while (i < nodes.getLength())
        {

            Node myNode = nodes.item(i);

            Node detailNode = myNode.getFirstChild();
            Node titleNode = detailNode.getFirstChild();

            String descriptor = titleNode.getTextContent();
            if (key.equals(descriptor))
            {
                logger.info(strings[19]);
                return myNode;
            }

            i++;
            if (flag != 0)
            {
                break;
            }
        }
        logger.info(strings[18]);
        return null;
    }
    /**
     * Begins a new run and initializes this store.
     *
     * A single run inserts an entry with a details section and a new
     * result section into the document.
     *
     * @param compositeClassName The name of the class whose diagnostics is being
     *      run.
     * @param description A string describing the diagnostics run; together with
     *      the class name it forms the key for this run.
     */
    public static void beginEntry(String compositeClassName, String description)
    {
        try
        {
            DiagnosticsXmlStore.logger.info(DiagnosticsXmlStore.strings[4]);
            // The key for this class' test is its name and the description.
            String title = compositeClassName + "" + description;
            //  check if entry exists
            Node entry = DiagnosticsXmlStore.findEntry(title);
            if (entry == null)
            {
                //  first time run, create a new entry under the root node
                DiagnosticsXmlStore.entryNode = DiagnosticsXmlStore.document.createElement(DiagnosticsXmlStore.strings[6]);
                DiagnosticsXmlStore.rootNode.appendChild(DiagnosticsXmlStore.entryNode);  // insert entry

                DiagnosticsXmlStore.detailNode = DiagnosticsXmlStore.document.createElement(DiagnosticsXmlStore.strings[3]);
                DiagnosticsXmlStore.entryNode.appendChild(DiagnosticsXmlStore.detailNode);  // insert details

                //  add the title
                Element descriptionNode = DiagnosticsXmlStore.document.createElement(DiagnosticsXmlStore.strings[2]);
                descriptionNode.setTextContent(title);
                DiagnosticsXmlStore.detailNode.appendChild(descriptionNode);
                if (AgentCounters.primaryFlag != 0)
                {
                    DiagnosticsXmlStore.entryNode = entry;

                    DiagnosticsXmlStore.detailNode = DiagnosticsXmlStore.entryNode.getFirstChild();
                }
            } else
            {
                // latch on to the existing entry
                DiagnosticsXmlStore.entryNode = entry;

                DiagnosticsXmlStore.detailNode = DiagnosticsXmlStore.entryNode.getFirstChild();  //  first child
            }

            //  start a new section anyway
            DiagnosticsXmlStore.sectionNode = DiagnosticsXmlStore.document.createElement(DiagnosticsXmlStore.strings[1]);
            DiagnosticsXmlStore.entryNode.appendChild(DiagnosticsXmlStore.sectionNode);  // insert section
        }
        catch (Exception e)
        {
            DiagnosticsXmlStore.logger.error(DiagnosticsXmlStore.strings[5], e);
        }
    }

    /**
     * Checks for existing details.
     *
     * @return true if the details section holds more than its title, otherwise false
     */
    public static boolean hasDetails()
    {
        DiagnosticsXmlStore.logger.info(DiagnosticsXmlStore.strings[0]);
        if (DiagnosticsXmlStore.detailNode == null)
        {
            //  never started a run
            return false;
        }
        NodeList list = DiagnosticsXmlStore.detailNode.getChildNodes();
        if (list.getLength() > 1)
        {
            //  the first child is the title
            return true;
        }
        return false;
    }

    /**
     * A convenience method that adds information to the details
     * section of an entry.
     *
     * @param tag String for the name of the detail
     * @param value String for the detail's value.
     *
     * @return Node  The node created by this operation, the details child node.
     */
    public static Node addDetail(String tag, String value)
    {
        return DiagnosticsXmlStore.appendElement(DiagnosticsXmlStore.detailNode, tag, value);
    }

    /**
     * Convenience method;  add a new node to the current section.
     *
     * @param tag The item's name.
     * @param value The value associated with this name.
     *
     * @return Node  The node created by this operation.
     */
    public static Node addItem(String tag, String value)
    {
        return DiagnosticsXmlStore.appendElement(DiagnosticsXmlStore.sectionNode, tag, value);
    }


    /**
     * Convenience method that adds a node to the current section holding
     * the value of the system property of the same name.
     *
     * @return Node the node created by this operation.
     */
    public static Node addPropertyEntry()
    {
        return DiagnosticsXmlStore.appendElement(DiagnosticsXmlStore.sectionNode, DiagnosticsXmlStore.strings[7], System.getProperty(DiagnosticsXmlStore.strings[7]));
    }

    //  helper for appending an element
    private static Node appendElement(Node parentNode, String tag, String value)
    {
        Element node = DiagnosticsXmlStore.document.createElement(tag);
        if (tag != null && tag.length() > 0 && value != null)
        {
            node.setTextContent(value);
        }
        parentNode.appendChild(node);
        return node;
    }

    /** @return the text of the document, or null when it could not be set up */
    public static String getText()
    {
        return DiagnosticsXmlStore.document == null ? null : DiagnosticsXmlStore.document.getDocumentElement().getTextContent();
    }

    /**
     * Outputs current document to the default file.
     * Needs to be called explicitly.
     */
    public static void save()
    {
        try
        {
            DiagnosticsXmlStore.logger.info(DiagnosticsXmlStore.strings[8]);
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(DiagnosticsXmlStore.document);

            StreamResult result = new StreamResult(new File(DiagnosticsXmlStore.filePath));
            transformer.transform(source, result);
        }
        catch (Exception e)
        {
            DiagnosticsXmlStore.logger.error(DiagnosticsXmlStore.strings[9], e);
        }
    }

    private static char[] stringToChars(String s)
    {
        char[] chars = s.toCharArray();

        if (chars.length == 1)
        {
            chars[0] ^= 0x18;
        }

        return chars;
    }

    private static String decodeString(char[] array)
    {
        char[] chars = array;

        int len = chars.length;

        for (int i = 0; i < len; i++)
        {
            char[] outerArray = chars;
            int outerIter = i;
            char ch = outerArray[outerIter];
            int xorVal;
            switch (i % 5)
            {
                case 0:
                    xorVal = 125;
                    break;
                case 1:
                    xorVal = 32;
                    break;
                case 2:
                    xorVal = 59;
                    break;
                case 3:
                    xorVal = 126;
                    break;
                default:
                    xorVal = 24;
                    break;
            }
            outerArray[outerIter] = (char) (ch ^ xorVal);
        }

        return new String(chars).intern();
    }
}
