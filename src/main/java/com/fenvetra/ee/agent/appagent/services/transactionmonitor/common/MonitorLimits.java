/*
 * Holds fixed size limits and three volatile settings, and exposes four limits through
 * ConfigurationChangeEvent objects whose current values the getters return.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;

public class MonitorLimits
{
	public static final int smallLimit = 10;
	public static final int mediumLimit = 15;
	public static final int largeLimit = 50;
    /**
     * Both keys are computed once at class load by decodeString.
     */
    public static final String lookupKeyB = decodeString("".toCharArray());
    public static final String lookupKeyA = decodeString("".toCharArray());
    public static final String newline = "\n";

    public static final int tinyLimit = 5;
	
	/**
	 * pool reads poolSize only when it is created; an int is copied, so later writes to poolSize
	 * leave getDefaultLimit's starting value unchanged.
	 */
	public static volatile int poolSize = 10;
	public static volatile boolean enabled = false;
	public static volatile int threshold = 10;

	private static ConfigurationChangeEvent pool = new ConfigurationChangeEvent(poolSize);
	/**
	 * largePool is constructed with mediumLimit, which is 15.
	 */
	private static ConfigurationChangeEvent largePool = new ConfigurationChangeEvent(mediumLimit);
	private static ConfigurationChangeEvent smallPool = new ConfigurationChangeEvent(smallLimit);
	private static ConfigurationChangeEvent tinyPool = new ConfigurationChangeEvent(tinyLimit);
	
	public static int getDefaultLimit()
	{
		return pool.getValue();
	}
	
	public static int getLargeLimit()
	{
		return largePool.getValue();
	}
	
	public static int getSmallLimit()
	{
		return smallPool.getValue();
	}
	
	public static int getTinyLimit()
	{
		return tinyPool.getValue();
	}

	  /**
	   * XORs each character in place with one of five fixed keys picked by index modulo 5, then
	   * interns the resulting string.
	   */
	  private static String decodeString(char[] a)
	  {
	    String result = null;
	    
	    char c;
	    int l = a.length;
	    for (int i = 0; l > i; i++)
	    {
	      c = a[i];
	      switch (i % 5)
	      {
	      case 0: 
	        c = (char)(c ^ 'X');
	        break;
	      case 1: 
	        c = (char)(c ^ 0xB);
	        break;
	      case 2: 
	        c = (char)(c ^ 'j');
	        break;
	      case 3: 
	        c = (char)(c ^ 0x2);
	        break;
	      default: 
	        c = (char)(c ^ 0x19);
	      }
	      a[i] = c;
	    }
	    result = new String(a).intern();
	    return result;
	  }

}
