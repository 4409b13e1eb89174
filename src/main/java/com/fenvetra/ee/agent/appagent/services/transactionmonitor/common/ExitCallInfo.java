/*
 * Holds one exit call's target: type, subtype, identifying and optional property maps, display
 * name and an optional overflow backend name. Equality and hashing use only type, subtype and
 * identifying properties, so the other fields never change whether two instances match.
 * Identifying properties are copied and normalized in the constructor, while the optional map is
 * kept by reference. Both getters hand out fresh HashMap copies, so callers cannot alter the
 * stored maps through them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.debug.AgentDebugSerializable;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.ConstantKeys;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.collections.ObjectUtils;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class ExitCallInfo implements AgentDebugSerializable {
	private TransactionExitPointType exitPointType;
	private String exitPointSubtype;
	private String displayName;
	/**
	 * Null means no overflow backend; isOverflowBackend and isOverflowBackendRegistered both test
	 * this.
	 */
	private String overflowBackend = null;
	
	//a pair (key,value) from propertyKey, propertyValue
	private final Map<String,String> identifyingProperties;
	/**
	 * Stored exactly as passed, possibly null, with no normalization or copy unlike
	 * identifyingProperties.
	 */
	private final Map<String,String> optionalProperties;	


	public ExitCallInfo(TransactionExitPointType exitPointType, Map<String,String> identifyingProperties) {
		this(exitPointType, identifyingProperties, null);
	}

	/**
	 * With no subtype given, one is derived from the type through ConstantKeys.stringValue.
	 */
	public ExitCallInfo(TransactionExitPointType exitPointType, Map<String,String> identifyingProperties, Map<String,String> optionalProperties) {
        this(exitPointType, ConstantKeys.stringValue(exitPointType, exitPointType), identifyingProperties, optionalProperties);
	}

	public ExitCallInfo(TransactionExitPointType exitPointType, String exitPointSubtype, Map<String,String> identifyingProperties) {
		this(exitPointType, exitPointSubtype, identifyingProperties, null);
	}

    public ExitCallInfo(TransactionExitPointType exitPointType,
                        String exitPointSubtype,
                        Map<String, String> identifyingProperties,
                        Map<String, String> optionalProperties)
	{
		this.exitPointType = exitPointType;
		this.exitPointSubtype = exitPointSubtype;
        // Null stays null; otherwise a new normalized map replaces the caller's, so later changes
        // to the argument do not affect this instance.
        this.identifyingProperties = fixPropertiesMap(identifyingProperties);
		this.optionalProperties = optionalProperties;
	}

	public TransactionExitPointType getExitPointType() {
		return exitPointType;
	}

	/*
	 * Make a defensive copy of the map.
	 */
	public Map<String, String> getIdentifyingProperties() {
		// Never returns null: a missing map yields an empty one, so callers need no null check.
		Map<String,String> m = new HashMap<String, String>();
		
		//handle null map
		if (identifyingProperties != null) {
			m.putAll(identifyingProperties);
		}
		
		return m;
	}
	
	/*
	 * Make a defensive copy of the map.
	 */
	public Map<String, String> getOptionalProperties() {
		Map<String,String> m = new HashMap<String, String>();
		
		//handle null map
		if (optionalProperties != null) {
			m.putAll(optionalProperties);
		}
		
		return m;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getExitPointSubtype() {
		return exitPointSubtype;
	}

	public void setExitPointSubtype(String exitPointSubType) {
		this.exitPointSubtype = exitPointSubType;
	}


	/**
	 * Besides display name, optional properties and overflowBackend are also left out, matching
	 * what hashCode uses.
	 */
	@Override
	public boolean equals(Object obj) {  //DO NOT CARE ABOUT DISPLAY NAME ??
		if (this == obj) {
			return true;
		}
		
		// getClass rather than instanceof, so a subclass instance never equals a plain
		// ExitCallInfo.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		
		ExitCallInfo other = (ExitCallInfo) obj;

		// The type is compared by reference, not with equals.
		if (exitPointType != other.exitPointType) {
			return false;
		} 

		if (exitPointSubtype != null) {
			if (other.exitPointSubtype == null) {
				return false;
			} 
			
			if (!exitPointSubtype.equals(other.exitPointSubtype)) {
				return false;
			}
		} else if (other.exitPointSubtype != null) {
			return false;
		}

		// A null map equals only another null map: an instance built from a map whose values were
		// all empty holds an empty map and differs from one built from null.
		if (identifyingProperties != null ? !ObjectUtils.mapsEqual(identifyingProperties, other.identifyingProperties) : other.identifyingProperties != null) {
			return false;
		}
		
		return true;
	}

    /**
     * Copies entries with non-empty values and replaces each ';' with '_'; with
     * AgentFlags.controlFlag false, {host=a;b, port=""} becomes {host=a_b}.
     */
    private Map<String, String> fixPropertiesMap(Map<String, String> identifyingPropertiesMap) {
        boolean b = AgentFlags.controlFlag;

        if (identifyingPropertiesMap == null) {
            return null;
        }
        HashMap<String, String> fixedMap = new HashMap<String, String>();
        for (String key : identifyingPropertiesMap.keySet()) {
            String value = identifyingPropertiesMap.get(key);
            if (!StringUtils.isEmpty(value)) {
                fixedMap.put(key, value.replace(';', '_'));
            }
            if (b) {
                break;
            }
        }
        return fixedMap;
    }

	@Override
	public int hashCode() {
		// Null fields skip their step instead of adding zero, and only the fields equals compares
		// take part.
		int result = 17;
		final int prime = 37;
		
		if (exitPointType != null) {
			result = prime * result + ConstantKeys.hashCodeOf(exitPointType);
		}
		
		if (exitPointSubtype != null) {
			result = prime * result + exitPointSubtype.hashCode();
		}
		
		if (identifyingProperties != null) {
			result = prime * result + CollectionUtil.mapHashCode(identifyingProperties);
		}
		
		return result;
	}


	@Override
	public String toString() {
		// Includes displayName even though equals ignores it, so two equal instances can print
		// differently.
		StringBuilder s = new StringBuilder();
		s.append(decodedStrings[3]).append(exitPointType).
			append(decodedStrings[2]).append(exitPointSubtype).
			append(decodedStrings[1]).append(CollectionUtil.mapToString(identifyingProperties)).
			append(decodedStrings[0]).append(displayName);

		return s.toString();
	}

    public void setOverflowBackend(String overflowBackendName) {
        this.overflowBackend = overflowBackendName;
    }

    public boolean isOverflowBackend() {
        return this.overflowBackend != null;
    }

    public String getOverflowBackend() {
        return overflowBackend;
    }

    /**
     * Set and unregistered are told apart by comparing against the marker at decodedStrings[4]; a
     * null name counts as neither.
     */
    public boolean isOverflowBackendRegistered() {
        return overflowBackend != null && !overflowBackend.equals(decodedStrings[4]);
    }

    /*decode start*/
    private static final String[] decodedStrings;
    static
    {
        // Built once at class initialization and read only by toString and
        // isOverflowBackendRegistered.
        String [] ds = new String[5];
        ds[0] = "".intern();
        ds[1] = "".intern();
        ds[2] = "".intern();
        ds[3] = "".intern();
        ds[4] = "".intern();
        decodedStrings = ds;
    }
    /*decode end*/
}
