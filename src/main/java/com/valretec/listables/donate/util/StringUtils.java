/*
 * Null-tolerant helpers that blank out commas, periods and line feeds by replacing each with a
 * space, plus a length trimmer that marks its cut with an ellipsis.
 */
package com.valretec.listables.donate.util;

public class StringUtils {
	
	public static String removeLineFeed(String str) {
		
		if(str != null) {
			if(str.contains("\n")) {
				str = str.replace("\n", " ");
			}
		}
		
		return str;
	}
	
	public static String removeComma(String str) {
		
		if(str != null) {
			if(str.contains(",")) {
				str = str.replace(",", " ");
			}
		}
		
		return str;
	}
	
	public static String removePeriod(String str) {
		
		if(str != null) {
			if(str.contains(".")) {
				str = str.replace(".", " ");
			}
		}
		
		return str;
	}
	
	public static String removeCommaPeriodAndLF(String str) {
		
		// Example: "a,b.\nc" becomes "a b  c", each removed character leaving one space.
		str = removeComma(str);
		str = removePeriod(str);
		str = removeLineFeed(str);
		
		return str;
	}
	
	public static String trimToSpecificLength(String str, int targetLength) {
		
		if(str!=null) {
			int strLen = str.length();
			
			//its too long, make it smaller
			if(strLen > targetLength) {
				int difference = strLen - targetLength;
				int stringLen = str.length();
				if(stringLen > 5) {
					// The end index works out to targetLength - 3, so with the ellipsis the result
					// is exactly targetLength long: a 10-character string trimmed to 8 becomes its
					// first 5 characters plus "...". Strings of 5 or fewer characters come back
					// unchanged.
					str = str.substring(0, str.length() - difference - 3);
					str += "...";
				}
			}
		}
		return str;
	}

}
