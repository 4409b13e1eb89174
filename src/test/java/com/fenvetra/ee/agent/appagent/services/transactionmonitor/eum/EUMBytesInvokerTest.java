/*
 * Checks that EUMBytesInvoker calls the named method on the page with the header's text followed
 * by its bytes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class EUMBytesInvokerTest {

    public static class Page {
        String written;

        public void print(String text, byte[] bytes) {
            // Records the text and the byte count so the test can check both arguments.
            written = text + "/" + bytes.length;
        }
    }

    @Test
    public void theHeaderIsWrittenAsTextThenItsBytes() {
        Page page = new Page();
        new EUMBytesInvoker().write(page, "print", "<script/>");

        // <script/> has 9 ASCII characters, so its bytes number 9 in any ASCII-compatible
        // encoding.
        assertEquals("<script/>/9", page.written);
    }
}
