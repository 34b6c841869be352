package com.eldenia.yasari.PrincessShahrzad;

import java.util.concurrent.atomic.AtomicInteger;

/** Ids not yet used in this process (PendingIntent request codes). */
public class IdGenerator {
    private static final AtomicInteger counter = new AtomicInteger();

    public static int next() {
        // The first id is 1. Numbering starts over in a new process and wraps past
        // Integer.MAX_VALUE.
        return counter.incrementAndGet();
    }
}
