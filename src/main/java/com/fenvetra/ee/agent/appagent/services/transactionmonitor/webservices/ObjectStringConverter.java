package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.bciengine.templates.IQName;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ObjectStringConverter {

	private static final Logger logger = Logger.getLogger(XorCharsToString(StringToXorChars("")));
	
	
	/*
	 * ---------------- Encrypted strings -----------------
	 */
	private static final String[] strings;
	public static final String namePropertyGetter = XorCharsToString(StringToXorChars(""));
	public static final String localPartGetter = XorCharsToString(StringToXorChars(""));
	static {
		strings = new String[2];
		strings[0] = XorCharsToString(StringToXorChars(""));
		strings[1] = XorCharsToString(StringToXorChars(""));
	}
	
	/**
	 * Converts any object that holds a name property into a string by
	 * reading the name property and converting it to its local name.
	 * 
	 * @param nameObject Object representing the name.
	 * @return String representation of the name. 
	 */
	public static String convertNameProperty(Object nameObject){
		String result = "";
		
		try
        {
			result = toLocalName(ReflectionUtil.getPropertyValue(nameObject, namePropertyGetter));
		}
		catch (ReflectionException2 re2)
		{
			if (!re2.isSuppressed())
				logger.warn(strings[1] + nameObject, re2);
		}
        
		return result;
	}

	
	/**
	 * Converts a QName or Name object into a String. 
	 * @param nameObject Object representing the name. Can be another string or a IName or QName. 
	 * @return String representation of the name. 
	 */
	public static String toLocalName(Object nameObject){
		String result = "";
		
		if(nameObject == null){
			return result;
		}

		try
        {
            if (nameObject instanceof IQName)
			{
				IQName name = (IQName)nameObject;
				result = name.getLocalPart();
			}
            else
            {
            	result = (String)ReflectionUtil.getPropertyValue(nameObject, localPartGetter);
            }
        }
		catch (ReflectionException2 re2)
		{
			if (!re2.isSuppressed())
				logger.warn(strings[0] + nameObject, re2);
		}
        
		return result;
	}
	
	
	
    /*
     * ---------------- Encryption / decryption methods -----------------
     */
    private static char[] StringToXorChars(String s) {
  	  char[] chars = s.toCharArray();
  	  // single-character strings get an extra XOR on their first character
  	  if(chars.length == 1){
  		  chars[0] = (char)(((int)chars[0]) ^ 30);
  	  }
  	  return chars;
    }
        
      private static String XorCharsToString(char[] s)
      {
        for (int i = 0, ii = s.length; i < ii; i++) {
        	  char key = 0;  
        	  switch(i%5){
	        	  case 0: key = 116;
	        	  break;
	        	  
	        	  case 1: key = 93;
	        	  break;
	        	  
	        	  case 2: key = 107;
	        	  break;
	        	  
	        	  case 3: key = 90;
	        	  break;
	        	  
	        	  default:
	        		  key = 30;
        	  }
          s[i] ^= key;
      }
          
      return (new String(s)).intern();
      }
}
