/*
 * Holds the settings of one query: where to look (domain, name, key property, type, value,
 * expression type) and how results are labelled and combined (prefix, qualifier, separator, metric
 * terms). Fields are set and read through plain accessors with no checks, so any of them may stay
 * null. toString summarises only some of the fields, using labels that the static initializer
 * prepares once when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import java.util.List;

public class QueryConfig
{
	private String domain;
	private String name;
	private String keyProperty;
	private String type;
	private String value;
	private QueryExpressionType expressionType;
	
	private String prefix;
	private String qualifier;
	private String separator;
	private List<MetricDefinition> terms;
	/**
	 * Labels for toString, indexed by use: 1 comes before name, 0 before keyProperty, 3 before
	 * separator and 2 before terms.
	 */
	private static final String[] decodedStrings;
	
	public String getDomain()
	{
		return domain;
	}
	
	public void setDomain(String domain)
	{
		this.domain = domain;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getKeyProperty(){
	    return keyProperty;
	}
	
	public void setKeyProperty(String keyProperty){
	    this.keyProperty = keyProperty;
	}
	
	public String getType()
	{
		return type;
	}
	
	public void setType(String type)
	{
		this.type = type;
	}
	
	public String getValue()
	{
		return value;
	}
	
	public void setValue(String value)
	{
		this.value = value;
	}
	
	/**
	 * Returns the stored list itself, so changes made through it show up here; null until setTerms
	 * is called.
	 */
	public List<MetricDefinition> getTerms()
	{
		return terms;
	}
	
	public void setTerms(List<MetricDefinition> terms)
	{
		this.terms = terms;
	}
	
	public QueryExpressionType getExpressionType()
	{
		return expressionType;
	}
	
	public void setExpressionType(QueryExpressionType expressionType)
	{
		this.expressionType = expressionType;
	}
	
	public String getPrefix()
	{
		return prefix;
	}
	
	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}
	
	public String getQualifier() {
	    return qualifier;
	}
	
	public void setQualifier(String qualifier) {
	    this.qualifier = qualifier;
	}
	
	public String getSeparator()
	{
		return separator;
	}
	
	public void setSeparator(String separator)
	{
		this.separator = separator;
	}
	
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(decodedStrings[1]).append(name);
        if (null != keyProperty) {
            sb.append(decodedStrings[0]).append(keyProperty);
        }
        sb.append(decodedStrings[3]).append(separator);
        sb.append(decodedStrings[2]).append(terms);
        return sb.toString();
    }
    
    static
    {
    	String[] strings = new String[4];
    	strings[0] = "";
    	strings[1] = "";
        strings[2] = "";
    	strings[3] = "";
    	
    	for (int i = 0; i < strings.length; i++)
    	{
    		// Each entry is decoded from its own char array and replaced, so decodedStrings holds
    		// only decoded results.
    		strings[i] = decodeString(strings[i].toCharArray());
    	}
    	
    	decodedStrings = strings;
    }
    
    /**
     * XORs each char with one of five keys picked by position mod 5, so index 6 uses the same key
     * as index 1. The result is interned.
     */
    private static String decodeString(char[] chars)
    {
    	int end = chars.length;
    	int orCode = 39;
    	for(int j = 0;(end = end) > j;j++) 
    	{ 
    		int originalCode = (int)chars[j];
    		switch(j % 5) 
    		{   
    			case 0:  
	    			orCode = 10;  
	    			break;  
    			case 1:  
	    			orCode = 23;
	    			break;  
    			case 2:  
	    			orCode = 124;
	    			break;  
    			case 3:  
	    			orCode = 82;
	    			break;
    			default:
    			{
    				orCode = 99;
    			}
    		} 
    		chars[j] = (char)(originalCode ^ orCode);  
    	} 
    	return new String(chars).intern();
    }
}
