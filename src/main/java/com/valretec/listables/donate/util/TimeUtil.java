package com.valretec.listables.donate.util;

import android.text.format.DateUtils;

public class TimeUtil {
	
	/**
	 * Milliseconds are cut to whole seconds. For example 5000 formats as "00:05" and is returned
	 * as "0:05".
	 */
	public static String millisecondsToTime(long milliseconds) {
	    String str_time = DateUtils.formatElapsedTime(milliseconds/1000);
	    
	    // drop a leading zero unless it is the only hour/minute digit
	    if (!str_time.startsWith("0:") && str_time.startsWith("0")) {
	        str_time = str_time.substring(1);
	    }
	    
	    return str_time;
	}

}
