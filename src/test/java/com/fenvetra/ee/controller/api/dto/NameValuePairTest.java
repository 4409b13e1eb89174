/*
 * Checks that name-value pairs compare by both fields, including a null value, and that maps
 * convert to pair arrays and back. Plain conversion keeps the map's iteration order and turns
 * values into strings, the ordered form sorts by name, and null or empty input gives an empty
 * result.
 */
package com.fenvetra.ee.controller.api.dto;

import org.junit.Test;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

public class NameValuePairTest {

    @Test
    public void pairsCompareByNameAndValue() {
        assertEquals(new NameValuePair("host", "db1"), new NameValuePair("host", "db1"));
        // Equal pairs holding a null value must still hash alike.
        assertEquals(new NameValuePair("host", null).hashCode(), new NameValuePair("host", null).hashCode());
        assertNotEquals(new NameValuePair("host", "db1"), new NameValuePair("host", "db2"));
        assertNotEquals(new NameValuePair("host", "db1"), new NameValuePair("port", "db1"));
    }

    @Test
    public void mapsConvertBothWays() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        // LinkedHashMap fixes insertion order, so port comes before host in the array; the Integer
        // 5432 comes back as the string "5432".
        map.put("port", 5432);
        map.put("host", "db1");
        NameValuePair[] pairs = NameValuePair.convertMap(map);
        assertArrayEquals(new NameValuePair[]{new NameValuePair("port", "5432"), new NameValuePair("host", "db1")}, pairs);

        Map<String, String> back = new HashMap<String, String>();
        back.put("port", "5432");
        back.put("host", "db1");
        assertEquals(back, NameValuePair.convertNameValuePairsToMap(pairs));
        // A null array converts to an empty map, not to null.
        assertEquals(new HashMap<String, String>(), NameValuePair.convertNameValuePairsToMap(null));
    }

    @Test
    public void orderedConversionSortsByName() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("vendor", "pg");
        map.put("host", "db1");
        map.put("port", "5432");
        // A HashMap has no set order, so host, port, vendor can only come from sorting by name.
        assertArrayEquals(new NameValuePair[]{new NameValuePair("host", "db1"), new NameValuePair("port", "5432"),
                new NameValuePair("vendor", "pg")}, NameValuePair.convertMapToOrderedNameValuePairs(map));
    }

    @Test
    public void emptyOrMissingMapGivesTheSharedEmptyArray() {
        // assertSame: both null and empty maps give the one shared constant array rather than a
        // new one.
        assertSame(NameValuePair.EMPTY_NAME_VALUE_PAIR_ARRAY, NameValuePair.convertMap(null));
        assertSame(NameValuePair.EMPTY_NAME_VALUE_PAIR_ARRAY, NameValuePair.convertMap(new HashMap<String, String>()));
    }
}
