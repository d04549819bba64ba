package com.valretec.listables.donate.constants;

/**
 * Int codes for send modes, numbered 2000 to 2006, so they never collide with
 * BluetoothReceiveMode's 1000 to 1006.
 */
public class BluetoothSendMode {
    public final static int NONE = 2000;
    public final static int WAITING = 2001;
    public final static int APPS = 2002;
    public final static int CONTACTS = 2003;
    public final static int FILES = 2004;
    public final static int IMAGE = 2005;
    public final static int MUSIC = 2006;
}
