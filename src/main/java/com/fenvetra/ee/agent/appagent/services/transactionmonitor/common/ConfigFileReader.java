/*
 * Builds an ActivityConfigSet from XML by reflection. bind walks the target's class and its
 * superclasses and, for each non-static, non-final field, finds a child element of the same name
 * and sets the field from toValue. toValue converts text to String, boolean, int, long or enum
 * values and recurses over child elements for arrays. Any other type is created with its
 * no-argument constructor and bound in turn. readFile and readStream catch any exception from
 * parsing or binding, log it under the path or name and return a new empty set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.util.org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a custom-activity configuration file into an {@link ActivityConfigSet}. The file is XML
 * whose elements are named after the fields they fill: the root holds {@code configurations} and
 * {@code namingRules}; an element of an object holds one element per field, an element of an
 * array holds one element per item, and a value element holds its text. A file that cannot be read
 * gives an empty set.
 */
public final class ConfigFileReader {

    private static final Logger logger = Logger.getLogger(ConfigFileReader.class.getName());

    private ConfigFileReader() {
    }

    public static ActivityConfigSet readFile(String path) {
        try {
            return read(XmlUtil.parse(new File(path)).getDocumentElement());
        } catch (Exception e) {
            logger.error(path, e);
            // A new set has null arrays, so isEmpty is true and the caller sees no activities.
            return new ActivityConfigSet();
        }
    }

    public static ActivityConfigSet readStream(InputStream in, String name) {
        try {
            return read(XmlUtil.parseStream(in).getDocumentElement());
        } catch (Exception e) {
            logger.error(name, e);
            return new ActivityConfigSet();
        }
    }

    private static ActivityConfigSet read(Element root) throws Exception {
        ActivityConfigSet set = new ActivityConfigSet();
        bind(set, root);
        return set;
    }

    private static void bind(Object target, Element element) throws Exception {
        // Stops at Object so that inherited fields are filled as well, subclass fields first.
        for (Class<?> type = target.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                Element child = XmlUtil.getChildElement(element, field.getName());
                // A field with no matching element keeps its default value.
                if (child == null || Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
                    continue;
                }
                Object value = toValue(field.getType(), child);
                // Null comes only from a type without a no-argument constructor; the field then
                // keeps its current value.
                if (value != null) {
                    // Needed because the bound fields, such as those of ActivityConfigSet, are
                    // private.
                    field.setAccessible(true);
                    field.set(target, value);
                }
            }
        }
    }

    private static Object toValue(Class<?> type, Element element) throws Exception {
        // Takes the text of the element and all its descendants, trimmed; a String field thus gets
        // that whole text.
        String text = element.getTextContent().trim();
        if (type == String.class) {
            return text;
        }
        if (type == boolean.class || type == Boolean.class) {
            // Boolean.valueOf gives true only for "true" in any case; any other text, including
            // empty, gives false.
            return Boolean.valueOf(text);
        }
        if (type == int.class || type == Integer.class) {
            // Text that is not a number throws NumberFormatException, which aborts the whole read
            // and yields an empty set.
            return Integer.valueOf(text);
        }
        if (type == long.class || type == Long.class) {
            return Long.valueOf(text);
        }
        if (type.isEnum()) {
            return enumValue(type, text);
        }
        if (type.isArray()) {
            List<Object> items = new ArrayList<Object>();
            // Each child element becomes one item whatever its tag, and text and comment nodes
            // between them are skipped; for example, two child elements under namingRules give a
            // two-item array.
            for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element) {
                    Object item = toValue(type.getComponentType(), (Element) node);
                    if (item != null) {
                        items.add(item);
                    }
                }
            }
            // Array.newInstance and Array.set also handle primitive component types, unwrapping
            // each boxed item.
            Object array = Array.newInstance(type.getComponentType(), items.size());
            for (int i = 0; i < items.size(); i++) {
                Array.set(array, i, items.get(i));
            }
            return array;
        }
        try {
            // An object type needs a no-argument constructor; without one it is logged below and
            // skipped as null.
            Object value = type.getDeclaredConstructor().newInstance();
            bind(value, element);
            return value;
        } catch (NoSuchMethodException e) {
            logger.warn(type.getName() + " cannot be read from " + element.getTagName());
            return null;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class type, String name) {
        // Needs the exact constant name; an unknown name throws IllegalArgumentException, which
        // ends the read with an empty set.
        return Enum.valueOf(type, name);
    }
}
