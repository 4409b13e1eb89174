/*
 * Holds a named, numbered probe with an integer-keyed attribute map and a changeable enabled flag.
 * The three-argument constructor leaves enabled false, and the four-argument one sets it. toString
 * joins the name, ID and attributes with the texts held in z.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import java.util.Map;

public class ProbeDescriptor
{
	private String name;

	private int id;

	/**
	 * The caller's map is stored by reference, so later changes the caller makes to it show
	 * through getAttributes.
	 */
	private Map<Integer,Object> attributes;

	private boolean enabled;

	private static final String[] z;
	static {
		String[] sa = new String[3];
		char[] charArray = "".toCharArray();int i = 0, len = charArray.length;
		for(;len > i;++i){
			charArray[i] ^= (char) (i%5 == 0 ? 67 : i%5 == 1?125:i%5 == 2?41:i%5 == 3?26:23);
		}
		sa[0] = new String(charArray).intern();

		charArray = "".toCharArray();len = charArray.length;i = 0;
		for(;len > i;++i){
			charArray[i] ^= (char) (i%5 == 0 ? 67 : i%5 == 1?125:i%5 == 2?41:i%5 == 3?26:23);
		}
		sa[1] = new String(charArray).intern();

		charArray = "".toCharArray();len = charArray.length;i = 0;
		for(;len > i;++i){
			charArray[i] ^= (char) (i%5 == 0 ? 67 : i%5 == 1?125:i%5 == 2?41:i%5 == 3?26:23);
		}
		sa[2] = new String(charArray).intern();
		z = sa;
	}

	public ProbeDescriptor( String name, Map<Integer, Object> attributes, int id)
	{
		this.name = name;
		this.attributes = attributes;
		this.id = id;
	}


	public ProbeDescriptor( String name, Map<Integer,Object> attributes, int id, boolean enabled)
	{
		// Delegates the shared fields, then sets the flag that the shorter constructor leaves
		// false.
		this( name, attributes, id);
		this.enabled = enabled;
	}



	public String getName()
	{
		return name;
	}



	public int getId()
	{
		return id;
	}



	public Map<Integer, Object> getAttributes()
	{
		return attributes;
	}



	@Override
	public String toString()
	{
		// The order is name, ID, attributes; a null map prints as null.
		return z[1]+name+""+z[0]+id+z[2]+attributes;
	}



	public boolean isEnabled()
	{
		return enabled;
	}



	/**
	 * The flag can change after construction, so isEnabled reports the latest value set.
	 */
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

}
