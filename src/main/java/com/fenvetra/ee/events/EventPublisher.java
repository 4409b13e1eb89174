/*
 * Reads the object's bean properties with the JavaBeans introspector and puts each readable
 * property's value, as a string, into an ordered map. Null input gives an empty map.
 */
package com.fenvetra.ee.events;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns a data object into the name/value details of an event: one entry for each readable property.
 */
public class EventPublisher {

    public Map<String, String> toDetailMap(Object dto) {
        Map<String, String> details = new LinkedHashMap<String, String>();
        if (dto == null) {
            return details;
        }
        try {
            // Stopping the introspection at Object leaves out the getClass property.
            BeanInfo info = Introspector.getBeanInfo(dto.getClass(), Object.class);
            for (PropertyDescriptor property : info.getPropertyDescriptors()) {
                Method read = property.getReadMethod();
                if (read != null) {
                    Object value = read.invoke(dto);
                    details.put(property.getName(), value == null ? null : String.valueOf(value));
                }
            }
        } catch (Exception e) {
            // A failure stops the loop: entries read so far stay, and an "error" entry holds the
            // exception's text, replacing any property of that name. An exception thrown by a
            // getter arrives wrapped by the reflection call.
            details.put("error", String.valueOf(e));
        }
        return details;
    }
}
