/*
 * A single false flag; as a compile-time constant, callers inline its value.
 */
package com.valretec.listables.donate.cache;

public class DebugMode {
    public static final boolean MODE = false;
}
