/*
 * Holds an entry keyed by a component: the component itself, its text form as the key, and an
 * optional label. Subclasses supply the active state, backend ids and primary and alternate keys,
 * while this base class gives equality, hashing and a readable text form. equals and hashCode both
 * use label, component and key, so entries with the same three values collapse together in
 * hash-based collections.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.ComponentId;

/**
 * Abstract base class for entries keyed by a component.
 */
public abstract class AbstractKeyedEntry {

    protected String label;

    /**
     * The component that this entry applies to.
     */
    protected ComponentId component;

    /**
     * String form of the component.
     */
    protected String key;

    /**
     * Leaves component and key null; equals and hashCode call methods on both, so a subclass using
     * this constructor must set them before either is used.
     */
    protected AbstractKeyedEntry() {
        super();
    }

    protected AbstractKeyedEntry(ComponentId component) {
        super();
        this.component = component;
        // String.valueOf turns a null component into the text "null", so key is never null after
        // this constructor.
        key = String.valueOf(component);
    }

    public String getLabel() {
        return label;
    }

    public String getDisplayName() {
        return label;
    }

    public void setLabel(String label) {
        // Because of String.valueOf, passing null stores the text "null", so the label is non-null
        // after any call.
        this.label = String.valueOf(label);
    }

    /**
     * @return the component
     */
    public ComponentId getComponent() {
        return component;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    public abstract boolean isActive();

    /** The backend the entry names. */
    public abstract ComponentId getBackendId();

    /** The component the exit calls to the backend reach: its destination application, else the backend. */
    public abstract ComponentId getComponentId();

    public abstract ComponentId getAlternateBackendId();

    public abstract String getPrimaryKey();

    public abstract String getAlternateKey();

    /**
     * @return combination of the component and the label to use
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(strings[1]);
        sb.append(strings[0]).append(label);
        sb.append(strings[2]).append(component);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing exact classes means instances of two different subclasses never compare equal,
        // even when their fields match.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        AbstractKeyedEntry that = (AbstractKeyedEntry) obj;

        if (!component.equals(that.component)) {
            return false;
        }
        if (!key.equals(that.key)) {
            return false;
        }
        // Two null labels match; a null and a non-null label do not.
        if (label != null ? !label.equals(that.label) : that.label != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // A null label contributes 0, and hashing the same three fields that equals checks keeps
        // equal entries hashing alike.
        int result = label != null ? label.hashCode() : 0;
        result = 31 * result + component.hashCode();
        result = 31 * result + key.hashCode();
        return result;
    }

    private static final String[] strings;
    static{
        strings = new String[3];
        strings[0] = "";
        strings[1] = "";
        strings[2] = "";
     
        // Decode the encoded string constants.
        for(int i = 0, size = strings.length; i < size; i++){
        	String ins = strings[i];
        	char[] chars = ins.toCharArray();
        	int byteLen = chars.length;
        	for(int j = 0; j < byteLen; j++){
        		char cons;
        		// Each character is XORed with one of five constants chosen by its index mod 5, so
        		// index 7 uses the case 2 constant and the pattern repeats every five characters.
        		switch(j % 5){
        			case 0:
        				cons = 52;
        				break;
        			case 1:
        				cons = 127;
        				break;
        			case 2:
        				cons = 4;
        				break;
        			case 3:
        				cons = 59;
        				break;
        			default:
        				cons = 11;
        		}
        		chars[j] = (char) (chars[j] ^ cons);
        	}
        	strings[i] =  new String(chars).intern();
        }

    }
}
