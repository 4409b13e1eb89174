/*
 * Splits the text on commas and cuts each piece at its first '=' into a trimmed name and value.
 * Pieces whose name is empty are dropped, and null input gives the shared empty array.
 */
package com.fenvetra.ee.controller.api.tags;

import com.fenvetra.ee.controller.api.dto.NameValuePair;

import java.util.ArrayList;
import java.util.List;

/** Reads node tags written as "name=value,name=value". */
public class TagParser {

    public static NameValuePair[] parse(String tags) {
        if (tags == null) {
            return NameValuePair.EMPTY_NAME_VALUE_PAIR_ARRAY;
        }
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        // For example, "a=1, b ,=x,k=v=w" gives a="1", b="" and k="v=w", and "=x" is dropped; an
        // empty string yields an empty array.
        for (String tag : tags.split(",")) {
            int eq = tag.indexOf('=');
            String name = (eq < 0 ? tag : tag.substring(0, eq)).trim();
            if (!name.isEmpty()) {
                pairs.add(new NameValuePair(name, eq < 0 ? "" : tag.substring(eq + 1).trim()));
            }
        }
        return pairs.toArray(new NameValuePair[0]);
    }
}
