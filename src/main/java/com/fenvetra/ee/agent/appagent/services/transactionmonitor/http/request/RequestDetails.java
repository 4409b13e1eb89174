package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.util.org.apache.log4j.Logger;

public class RequestDetails {
	private String label;
	private String className;
	private String methodName;
	private int index = -1;
	private Boolean flag;
	private Object source;
	static Logger logger = Logger.getLogger(decodeChars(prepareChars("")));
	private static final String[] strings = { decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")) };

	public RequestDetails(String className2, String methodName2) {
		this.className = className2;
		this.methodName = methodName2;
	}

	/**
	 * Label, method name and flag are read lazily from the given source.
	 */
	public RequestDetails(String className2, Object source2) {
		this.className = className2;
		this.source = source2;
	}

	public RequestDetails(String className2, String methodName2, String label2) {
		this.className = className2;
		this.methodName = methodName2;
		this.label = label2;
	}

	public String getLabel() {
		// if this hasn't been set, just check to see if there's a valid source
		if (label == null && source != null) {
			// otherwise, try reading the session id
			try {
				label = TransactionRequestReflector.getInstance()
						.getSessionId(source);
			} catch (ReflectionException2 r2Ex) {
				if (r2Ex.isLogged() == false)
				{
					logger.error(strings[0], r2Ex);

				}
				// and if it didn't find it then set to something so we don't
				// keep calling this.
				label = "";
			}
		}
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getMethodName() {
		// if this hasn't been set, just check to see if there's a valid source
		if (methodName == null && source != null) {
			// otherwise, try reading the user name
			try {
				methodName = TransactionRequestReflector.getInstance()
						.getUserName(source);
			} catch (ReflectionException2 r2Ex) {
				if (r2Ex.isLogged() == false)
				{
					logger.error(strings[5], r2Ex);

				}
				// and if it didn't find it then set to something so we don't
				// keep calling this.
				methodName = "";
			}
		}
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public int getIndex() {
		return index;
	}

	public Boolean getFlag() {
		if (flag == null && source != null) {
			try {
				flag = TransactionRequestReflector.getSecureFlag(
						source);
			} catch (ReflectionException2 r2Ex) {
				if (r2Ex.isLogged() == false)
				{
					logger.error(strings[1], r2Ex);

				}
				// and if it didn't find it then set to something so we don't
				// keep calling this.
				flag = Boolean.FALSE;
			}
		}
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append(strings[3]).append(className)
				.append(strings[2]).append(methodName)
				.append(strings[4]).append(label);
		return sb.toString();
	}

	private static char[] prepareChars(String string) {
		char[] chars = string.toCharArray();
		if (chars.length== 1) chars[0]^=25;
		return chars;}
	private static String decodeChars(char[] chars) {
		for(int i=0,length=chars.length;i<length;i++){
			int key;
			switch(i%5){case 0:key=71;break;case 1:key=121;break;case 2:key=116;break;case 3:key=107;break;default:key=25;break;}
			chars[i]^=key;}
		return new String(chars).intern();}
}
