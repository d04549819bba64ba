package com.valretec.listables.donate.constants;

/**
 * currentState is a mutable static. It starts as "ConnectionState:NONE" because NONE is a
 * compile-time constant, so declaring NONE after currentState does not leave currentState null.
 */
public class ConnectionState {
    public static String currentState = ConnectionState.NONE;
    public static final String NONE = "ConnectionState:NONE";
    public static final String CONNECTING = "ConnectionState:CONNECTING";
    public static final String CONNECTED = "ConnectionState:CONNECTED";
    public static final String LISTENING = "ConnectionState:LISTENING";
}
