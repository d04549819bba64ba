/*
 * Int codes for receive modes, numbered 1000 to 1006, so they never collide with
 * BluetoothSendMode's 2000 to 2006.
 */
package com.valretec.listables.donate.constants;

public class BluetoothReceiveMode {
    public final static int NONE = 1000;
    public final static int WAITING = 1001;
    public final static int APPS = 1002;
    public final static int CONTACTS = 1003;
    public final static int FILES = 1004;
    public final static int IMAGE = 1005;
    public final static int MUSIC = 1006;
}
