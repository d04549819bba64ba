package com.valretec.listables.donate.constants;

/**
 * currentMode is a mutable static that stays null until some code assigns it; CLIENT and SERVER
 * are the values named here.
 */
public class ClientServerMode {
    public static String currentMode = null;
    public final static String CLIENT = "ClientServerMode:CLIENT";
    public final static String SERVER = "ClientServerMode:SERVER";
}
