package com.fenvetra.protocol;

/** Reads parts of a correlation header's exit-point detail. */
public class CorrelationIdParser {

    /** The sequence number that ends the detail, as "...:42" gives "42". */
    public static String parseSequence(String detail) {
        int end = detail.length();
        int start = end;
        while (start > 0 && Character.isDigit(detail.charAt(start - 1))) {
            start--;
        }
        return detail.substring(start, end);
    }
}
