/*
 * Holds one MBean attribute's name, type, value and writability; only the name and value show up
 * in its text form.
 */
package com.fenvetra.ee.controller.api.dto.jmx;

/** An attribute of an MBean and its value. */
public class MBeanAttribute {
    private String name;
    private String type;
    private Object value;
    private boolean writable;

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setWritable(boolean writable) {
        this.writable = writable;
    }

    @Override
    public String toString() {
        // For example, name "Count" with value 5 gives "Count=5"; a null value prints as "null".
        return name + "=" + value;
    }
}
