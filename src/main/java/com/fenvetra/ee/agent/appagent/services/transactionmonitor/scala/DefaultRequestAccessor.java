/*
 * Implements the HTTP request accessor as a stateless singleton that reads a few request values
 * through RequestInfoExtractor, passing its own logger to each call. The accessors that do not
 * delegate return null or 0, and setProperty does nothing. Content length is read as a header
 * value and then parsed, so it goes through getHeader. Both static strings come from the file's
 * positional XOR routine when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestAccessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestDetails;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Default Request Accessor.
 */
public class DefaultRequestAccessor implements HttpRequestAccessor {
	/**
	 * The logger name is built by the static decoding methods declared at the bottom of the class;
	 * calling static methods from a field initializer is legal whatever their textual position.
	 */
	private static final Logger logger = Logger.getLogger(decodeChars(prepareChars("")));
	/**
	 * Created eagerly at class load; the class keeps no per-request fields, so this one instance
	 * serves every caller.
	 */
	private static final DefaultRequestAccessor instance = new DefaultRequestAccessor();

	public static DefaultRequestAccessor getInstance() {
		return instance;
	}

	/**
	 * Uses the runtime class of the argument, so a null request throws NullPointerException here
	 * and in getSimpleClassName.
	 */
	public String getClassName(Object req) {
		return req.getClass().getName();
	}

	public String getSimpleClassName(Object req) {
		return req.getClass().getSimpleName();
	}

	/**
	 * Returns null for any request; callers of this and the other stubbed accessors must handle
	 * null or 0 results.
	 */
	public String getDisplayName(Object req) {
		return null;
	}

	public String getDescription(Object req) {
		return null;
	}

	public int getIntDescriptor(Object req) {
		return 0;
	}

	public int getNonNegativeCount(Object req) {
		return 0;
	}

	public String getContextPath(Object req) {
		return null;
	}

	public String getLocalName(Object req) {
		return null;
	}

	public String getLocalAddress(Object req) {
		return null;
	}

	public String getNestedClassName(Object req, String nestedProperty) {
		return null;
	}

    @Override
	public String getRequestUri(Object req) {
		return RequestInfoExtractor.getRequestHost(logger,req);
	}
    @Override
	public int getRequestPort(Object req) {
		return RequestInfoExtractor.getRequestPort(logger, req);
	}
	@Override
	public int getContentLength(Object req) {
		// Looks up the header named by the static key through getHeader, so any change to header
		// lookup also changes the content length.
		String clen = getHeader(req, key);
		// Passes 0 to StringUtils.parseInt as the fallback value for a header that cannot be used
		// as a number.
		return StringUtils.parseInt(clen, 0);
	}
    @Override
	public String getPath(Object req) {
		return RequestInfoExtractor.getRequestUri(logger,req);
	}
    @Override
	public String getPathInfo(Object req) {
		return RequestInfoExtractor.getRequestMethod(logger, req);
	}
    @Override
	public String getQueryString(Object req) {
		return RequestInfoExtractor.getRequestName(logger, req);
	}
    @Override
	public String getMethodString(Object req) {
		return null;
	}

    @Override
	public String getProtocol(Object req) {
		return null;
	}
    @Override
	public String getRemoteUser(Object req) {
		return RequestInfoExtractor.getStringProperty(logger, req);
	}
    @Override
	public String getServerName(Object req) {
		return null;
	}
    @Override
	public String getScheme(Object req) {
		return null;
	}
    @Override
	public String getRemoteHost(Object req) {
		return null;
	}
    @Override
	public int getServerPort(Object req) {
		return 0;
	}
    @Override
	public int getLocalPort(Object req) {
		return 0;
	}
    @Override
	public String getCharacterEncoding(Object req) {
		return null;
	}
    @Override
	public String getContentType(Object req) {
		return null;
	}
    @Override
	public String getRequestedSessionId(Object req) {
		return RequestInfoExtractor.getRequestProtocol(logger, req);
	}
    @Override
	public String getAuthType(Object req) {
		return null;
	}
    @Override
	public String[] getStringArrayProperty(Object req, String name) {
		return RequestInfoExtractor.getParameterValues(logger,req, name);
	}
    @Override
	public Set<String> getHeaderNames(Object req) {
		return RequestInfoExtractor.getHeaderNames(logger, req);
	}
    @Override
	public Map<String, String[]> getParameterMap(Object req) {
		return null;
	}
    @Override
    public List<RequestDetails> getCookies(Object req) {
        return RequestInfoExtractor.getRequestListField(logger, req);
    }
    @Override
	public Enumeration<String> getEnumerationProperty(Object req, String name) {
		return null;
	}
    @Override
	public String getHeader(Object req, String name) {
		return RequestInfoExtractor.getFieldValue(logger,req,name);
	}
    @Override
	public List<String> getHeaderValues(Object req) {
		return RequestInfoExtractor.getStringListField(logger,req);
	}
    @Override
	public String getStringProperty(Object req, String name) {
		return null;
	}
    @Override
	public Enumeration<String> getAttributeNames(Object req) {
		return null;
	}
    @Override
	public Map<String, String> getAttributes(Object req) {
		return null;
	}
    /**
     * The body is empty, so a property set through this accessor is not stored anywhere.
     */
    @Override
	public void setProperty(Object req, String name, Object obj) {
	}
    @Override
	public String getNestedProperty(Object req, String key) {
		return null;
	}
    @Override
	public String getPropertyString(Object req, String key) {
		return null;
	}

	/**
	 * Header name used by getContentLength, decoded once at class load; it is read only when
	 * getContentLength runs, after class initialisation has finished.
	 */
	private static final String key = decodeChars(prepareChars(""));

	/**
	 * Only a one-character input is changed here, by XOR with 3, before decodeChars runs; then
	 * decodeChars applies mask 68 at index 0, so a single character ends as c ^ 3 ^ 68 = c ^ 71.
	 */
	private static char[] prepareChars(String s) {
		char chars[] = s.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ 3);
		}
		return chars;
	}

	/**
	 * XORs each character in place with a mask picked by index mod 5, cycling 68, 89, 1, 95, 3;
	 * for example index 7 gives 7 % 5 = 2 and mask 1. Applying the same masks a second time
	 * restores the input, because XOR undoes itself.
	 */
	private static String decodeChars(char chars[]) {
		int len = chars.length;
		for (int j = 0; len > j; j++) {
			char c = chars[j];
			int mask;
			switch (j % 5) {
			case 0: // '\0'
				mask = 68;
				break;

			case 1: // '\001'
				mask = 89;
				break;

			case 2: // '\002'
				mask = 1;
				break;

			case 3: // '\003'
				mask = 95;
				break;

			default:
				mask = 3;
				break;
			}
			chars[j] = (char) (c ^ mask);
		}

		// Interning makes equal decoded strings share one instance.
		return (new String(chars)).intern();
	}
}
