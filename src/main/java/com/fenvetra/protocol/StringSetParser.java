package com.fenvetra.protocol;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import org.w3c.dom.Element;

/** Reads a set of strings written as an in-list {@link StringMatch}. */
public class StringSetParser {

    public static StringMatch parse(Element element) {
        return StringMatchFactory.fromElement(element);
    }
}
