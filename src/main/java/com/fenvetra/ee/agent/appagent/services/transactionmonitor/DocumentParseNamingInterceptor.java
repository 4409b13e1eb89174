/*
 * Renames servlet transactions from the content of an XML document that was parsed during the
 * request. The interceptor acts only at method end and takes no parameters. For a SERVLET entry
 * point with a non-null document, it evaluates each XPath expression of the servlet match rule
 * against the root element and appends the non-empty results to the incoming name. It returns the
 * extended name, or null to leave the name as it is. toXmlString turns an element into text for
 * debug output.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionEntryPointInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.XPathExpressionConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DocumentParseNamingInterceptor extends TransactionEntryPointInterceptor {
    /**
     * Set in the static block to the ordinal of the DocumentParseInterceptor registry entry.
     */
    private static final int interceptorId;
    private static final Logger logger;

    public int getInterceptorId() {
        return DocumentParseNamingInterceptor.interceptorId;
    }

    @Override
    protected boolean isEndTrackingEnabled() {
        // Work happens only on method end; begin tracking and parameter passing are both turned
        // off below.
        return true;
    }

    @Override
    protected boolean isBeginTrackingEnabled() {
        return false;
    }

    @Override
    protected boolean wantsParameters() {
        return false;
    }

    @Override
    protected String matchEntryPoint(final Object id, final String user, final String factory, final Object[] createSession, final Object t,
            final int servletExecutionMode, final TransactionEntryPointType type, final IMatchPointRule request, final String response, final boolean session,
            final TransactionContext4 forward) {
        // The debug flag is read once here; evaluateExpressions reads it again on its own.
        final boolean debugFlag = AgentFlags.debugFlag;
        if (DocumentParseNamingInterceptor.logger.isDebugEnabled()) {
            DocumentParseNamingInterceptor.logger
                    .debug(DocumentParseNamingInterceptor.strings[2] + type + DocumentParseNamingInterceptor.strings[1] + response + "");
        }
        // Any other entry point type, or a null t, falls through and yields null. For SERVLET,
        // request is assumed to be a ServletMatchRule.
        if (type == TransactionEntryPointType.SERVLET && t != null) {
            final XPathExpressionConfig[] xpathConfigs = ((ServletMatchRule) request).getXpathExpressionConfig();
            // A rule with no XPath expressions leaves the name unchanged.
            if (xpathConfigs == null) {
                return null;
            }

            // t must be a DOM Document; any other type throws ClassCastException at this cast.
            final Document document = (Document) t;
            if (DocumentParseNamingInterceptor.logger.isDebugEnabled()) {
                DocumentParseNamingInterceptor.logger
                        .debug(DocumentParseNamingInterceptor.strings[0] + toXmlString(document.getDocumentElement()));
            }
            return evaluateExpressions(document, xpathConfigs, response);
        }

        // Only the non-servlet path bumps the shared counter, and only when the debug flag is set.
        if (debugFlag) {
            ++AgentFlags.counter;
        }
        return null;
    }

    private String evaluateExpressions(final Document document, final XPathExpressionConfig[] xpathConfigs, final String respond) {
        final boolean debugFlag = AgentFlags.debugFlag;
        // A new XPath is made on every call, so no XPath instance is shared between calls.
        final XPath xpath = XPathFactory.newInstance().newXPath();
        final StringBuilder sb = new StringBuilder();

        // The builder starts with the incoming name; the final comparison tells whether anything
        // was appended.
        sb.append(respond);
        for (final XPathExpressionConfig expressionConfig : xpathConfigs) {
            try {
                if (DocumentParseNamingInterceptor.logger.isDebugEnabled()) {
                    DocumentParseNamingInterceptor.logger
                            .debug(DocumentParseNamingInterceptor.strings[13] + expressionConfig.getExpression() + "");
                }
                // Each expression is compiled, then evaluated with the root element as its
                // context, giving its string value.
                final XPathExpression expression = xpath.compile(expressionConfig.getExpression());
                final String value = expression.evaluate(document.getDocumentElement());
                if (DocumentParseNamingInterceptor.logger.isDebugEnabled()) {
                    DocumentParseNamingInterceptor.logger
                            .debug(DocumentParseNamingInterceptor.strings[12] + value + "");
                }
                System.out.println(DocumentParseNamingInterceptor.strings[15] + value + "");
                // A non-empty value is appended. With the debug flag off, the loop moves on to the
                // next expression.
                if (value != null && !"".equals(value)) {
                    sb.append("");
                    sb.append(value);
                    if (!debugFlag) {
                        continue;
                    }
                }
                // A null or empty value from a required expression cancels the whole renaming with
                // null; optional expressions are just skipped.
                if (!expressionConfig.isOptional()) {
                    if (DocumentParseNamingInterceptor.logger.isDebugEnabled()) {
                        DocumentParseNamingInterceptor.logger
                                .debug(DocumentParseNamingInterceptor.strings[14] + expression + "");
                    }
                    return null;
                }
            } catch (Exception re) {
                DocumentParseNamingInterceptor.logger.debug(DocumentParseNamingInterceptor.strings[10], re);
                return null;
            }

            // With the debug flag on, the loop stops after the first expression.
            if (debugFlag) {
                break;
            }
        }

        // Example: respond "/order" with one optional expression that yields nothing appends
        // nothing, so the builder equals respond and null is returned.
        if (!respond.equals(sb.toString())) {
            System.out.println(DocumentParseNamingInterceptor.strings[11] + respond + DocumentParseNamingInterceptor.strings[9] + sb.toString());
            // The extended name is returned only when at least one value was appended.
            return sb.toString();
        }
        return null;
    }

    public String getName() {
        return DocumentParseNamingInterceptor.name;
    }

    public String getDescription() {
        return DocumentParseNamingInterceptor.description;
    }

    /**
     * Returns "" when any of the three caught exceptions occurs; the stack trace goes to standard
     * error.
     */
    public static String toXmlString(final Element docNode) {
        String xml = "";
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final TransformerFactory transFactory = TransformerFactory.newInstance();
            final Transformer transFormer = transFactory.newTransformer();

            // Three output properties come from the constants. The constant at index 5 is also the
            // writer's charset and the charset used to decode the bytes, so both ends agree.
            transFormer.setOutputProperty(DocumentParseNamingInterceptor.strings[8], DocumentParseNamingInterceptor.strings[7]);
            transFormer.setOutputProperty(DocumentParseNamingInterceptor.strings[6], DocumentParseNamingInterceptor.strings[3]);
            transFormer.setOutputProperty(DocumentParseNamingInterceptor.strings[4], DocumentParseNamingInterceptor.strings[5]);

            // The writer wraps the byte stream in the charset from index 5. If that charset is not
            // supported, UnsupportedEncodingException is caught below.
            transFormer.transform(new DOMSource(docNode), new StreamResult(new OutputStreamWriter(out, DocumentParseNamingInterceptor.strings[5])));
            xml = new String(out.toByteArray(), DocumentParseNamingInterceptor.strings[5]);
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e2) {
            e2.printStackTrace();
        } catch (UnsupportedEncodingException e3) {
            e3.printStackTrace();
        }
        return xml;
    }

    private static final String[] strings;
    static {
        // Sixteen constants are filled out of index order; each assignment writes its own slot, so
        // the order has no effect.
        final String[] decoded = new String[16];
        decoded[9] = decode("");
        decoded[1] = decode("");
        decoded[11] = decode("");
        decoded[0] = decode("");
        decoded[10] = decode("");
        decoded[5] = decode("");
        decoded[13] = decode("");
        decoded[14] = decode("");
        decoded[4] = decode("");
        decoded[15] = decode("");
        decoded[2] = decode("");
        decoded[12] = decode("");
        decoded[6] = decode("");
        decoded[3] = decode("");
        decoded[7] = decode("");
        decoded[8] = decode("");
        strings =
                decoded;
        // The id and logger are set in this static block after the constants.
        interceptorId = FastInterceptorClassRegistry.Id.DocumentParseInterceptor.ordinal();
        logger = Logger.getLogger(decode(""));
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(final String s) {
        // Each character is XORed with a key character chosen by i % 5. A one-character input
        // first gets an extra XOR with 0x56.
        final char[] charArray = s.toCharArray();
        if (charArray.length == 1) {
            charArray[0] ^= 0x56;
        }
        for (int i = 0; charArray.length > i; ++i) {
            final char[] array = charArray;
            final int n = i;
            final char c;
            switch (i % 5) {
                case 0: {
                    c = ';';
                    break;
                }
                case 1: {
                    c = '3';
                    break;
                }
                case 2: {
                    c = 'A';
                    break;
                }
                case 3: {
                    c = '2';
                    break;
                }
                default: {
                    c = 'V';
                    break;
                }
            }
            array[n] ^= c;
        }
        return new String(charArray).intern();
    }

    private static final String name;
    private static final String description;
    static {
        // The name and description returned by getName and getDescription.
        name = decode("");
        description = decode("");
    }
}
