package com.eldenia.yasari.PrincessShahrzad;

/** Null-safe equality. */
public class EqualityUtils {

    /** True when both are null or a equals b. */
    public static boolean equal(Object a, Object b) {
        // When a is non-null, a's equals decides, so b may be null.
        return a == null ? b == null : a.equals(b);
    }
}
