package com.fenvetra.protocol;

/** Reads backend ids. */
public class BackendIdUtil {

    /** The id inside braces, as "{123}" gives "123". */
    public static String extractId(String value) {
        String id = value.trim();
        if (id.startsWith("{")) {
            id = id.substring(1);
        }
        if (id.endsWith("}")) {
            id = id.substring(0, id.length() - 1);
        }
        return id.trim();
    }
}
