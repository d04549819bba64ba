/*
 * Serializable header describing one message in a transfer: commandCode and type take values from
 * the constants below, and the remaining fields carry sizes, counts, a file name and received-byte
 * tallies. All constants share one range, 0 to 15, so codes never collide across groups.
 */
package com.valretec.listables.donate.vo;

import java.io.Serializable;

public class BluetoothMetaVO implements Serializable {
	public static final int START_TRANSFER = 0;
	public static final int TRANSFER_COMPLE = 1;
	public static final int TRANSFER_ITEM = 2;
	public static final int RESUME_TRANSFER = 3;
	
	public static final int TYPE_APPLIST = 4;
	public static final int TYPE_CONTACT = 5;
	public static final int TYPE_BITMAP = 6;
	public static final int TYPE_FILE = 7;
	public static final int TYPE_MUSIC = 8;
	public static final int TYPE_PING = 9;
	public static final int TYPE_REPLY = 10;
	
	public static final int REPLY_OK = 11;
	public static final int PING_OK = 12;
	public static final int RECEIPT_OK = 13;
	
	public static final int RECONNECT_PING = 14;
	public static final int RECONNECT_REPLY = 15;

	public int commandCode;
	public int size;
	public int numberItems;
	public String fileName;
	/**
	 * Both received-byte tallies start at -1, a value no real byte count takes.
	 */
	public int btyesReceivedSuccessfully = -1;
	public int totalBtyesReceivedSuccessfully = -1;
	public long fileSize;
	public int id;
	public int type;
	
	public String version = "1.3.0";
	public String donate= "free";

}
