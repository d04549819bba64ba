package com.valretec.listables.donate.constants;

/**
 * currentMode is a mutable static that starts as "StreamMode:OBJECT", because OBJECT is a
 * compile-time constant and is inlined even though it is declared later.
 */
public class StreamMode {
    public static String currentMode = StreamMode.OBJECT;
    public final static String OBJECT = "StreamMode:OBJECT";
    public final static String FILE = "StreamMode:FILE";
    public final static String IMAGE = "StreamMode:IMAGE";
    public final static String NONE = "StreamMode:NONE";
}
