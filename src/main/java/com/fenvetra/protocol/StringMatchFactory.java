package com.fenvetra.protocol;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.w3c.dom.Element;

import java.util.Locale;

/**
 * Reads a {@link StringMatch} from agent XML: {@code <match match-type="STARTSWITH" match-pattern="com.acme"
 * negate="false"/>}; the type defaults to EQUALS and the pattern to the element's text.
 */
public class StringMatchFactory {

    public static StringMatch fromElement(Element element) {
        String type = element.getAttribute("match-type").trim();
        String pattern = element.hasAttribute("match-pattern")
                ? element.getAttribute("match-pattern") : element.getTextContent().trim();
        StringMatch match = new StringMatch(type.isEmpty() ? StringMatchType.EQUALS
                : StringMatchType.valueOf(type.toUpperCase(Locale.ROOT)), pattern);
        match.setInverse(Boolean.parseBoolean(element.getAttribute("negate")));
        return match;
    }
}
