/*
 * Singleton that counts how often each code is passed to increment and prints the totals as
 * code=count; pairs.
 */
package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Hashtable;

public final class UsageCounter {

    private static UsageCounter instance;
    private final Hashtable counts;
    private boolean enabled;

    private UsageCounter() {
        enabled = true;
        counts = new Hashtable();
    }

    public static final synchronized UsageCounter getInstance() {
        if (instance == null) {
            instance = new UsageCounter();
        }
        return instance;
    }

    /**
     * Holds the instance lock so concurrent increments of one code are not lost; a missing code
     * starts at 0, so the first call stores 1.
     */
    public final void increment(String code) {
    synchronized (this) {
        if (!enabled)
            return;
        Integer count = (Integer) counts.get(code);
        int c = 0;
        if (count != null) {
            c = count.intValue();
        }
        counts.put(code, new Integer(++c));
    }
    }

    public final String toString() {
        StringBuffer buffer = new StringBuffer();
        // Pairs come out in Hashtable key order, which is unspecified.
        Enumeration e = counts.keys();
        String code;
        for (; e.hasMoreElements(); buffer.append(code + "=" + counts.get(code) + ";"))
            code = (String) e.nextElement();

        return buffer.toString();
    }

}
