package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import java.util.Stack;

/** used to track jdbc api call stack
 *
 */
class CallStackTracker
{
    private Stack<String> calls = new Stack<>();
    private boolean completed = false;
    private static final String[] strings;

    static
    {
        String obj = "";
        char[] chars = obj.toCharArray();
        strings = new String[2];
        int length = chars.length;
        // XOR-decode the message prefixes
        for (int i = 0; length > i; ++i) {
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 'o' : (i % 5 == 1 ? '0' : (i % 5 == 2 ? 'S'
                    : (i % 5 == 3 ? '\u0005' : 'k')))));
        }
        String s = new String(chars).intern();
        strings[0] = s;
        obj = "";
        chars = obj.toCharArray();
        length = chars.length;
        for (int i = 0; length > i; ++i) {
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 'o' : (i % 5 == 1 ? '0' : (i % 5 == 2 ? 'S'
                    : (i % 5 == 3 ? '\u0005' : 'k')))));
        }
        s = new String(chars).intern();
        strings[1] = s;
    }

    CallStackTracker(){}

    /** add a call event to the top of the stack and print the stack
     */
    public void push(String callName)
    {
        calls.push(callName);
        System.out.println(strings[0]+ calls);
    }

    /** mark the stack as fully tracked
     *
     */
    public void markComplete()
    {
        completed = true;
    }

    /**
     * @return true if the stack was marked complete
     */
    public boolean isComplete()
    {
        return completed;
    }

    public boolean isTopOf(String callName)
    {
        boolean istopOf = !calls.isEmpty() && calls.get(0).equals(callName);
        return istopOf;
    }

    /** dump the stack to stdout
     *
     */
    public void printStack()
    {
        System.out.println(strings[1]+ calls);
    }

    public int depth()
    {
        return calls.size();
    }
}
