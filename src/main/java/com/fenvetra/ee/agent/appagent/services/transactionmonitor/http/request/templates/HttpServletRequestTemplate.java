/*
 * Lets a request object that is also an HttpServletRequest hand out its cookies as ICookie values.
 * The method casts this to HttpServletRequest, so it fails with ClassCastException on any other
 * instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.templates;

import com.fenvetra.ee.agent.appagent.services.bciengine.templates.ICookie;

import java.util.ArrayList;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public abstract class HttpServletRequestTemplate {

    private static final String errorMessage;

    // Decodes the obfuscated error message.
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char)(chars[i] ^ "\u0011-Ovk".charAt(i % 5));
        }
        errorMessage = new String(chars).intern();
    }

    HttpServletRequestTemplate() {
    }

    public ICookie[] getCookiesAsICookies() throws RuntimeException {
        Cookie[] cookies = ((HttpServletRequest)this).getCookies();
        // With no cookies this returns null, not an empty array; otherwise the result keeps the
        // length and order of getCookies().
        if (cookies != null) {
            ArrayList cList = new ArrayList(cookies.length);
            for (Cookie temp : cookies) {
                Cookie cookie = temp;
                // One cookie that is not an ICookie aborts the whole call, so a partial array is
                // never returned.
                if (!(cookie instanceof ICookie)) {
                    throw new RuntimeException(errorMessage);
                }
                cList.add((ICookie)cookie);
            }
            return (ICookie[])cList.toArray(new ICookie[cList.size()]);
        }
        return null;
    }
}
