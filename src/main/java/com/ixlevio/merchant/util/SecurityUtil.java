/*
 * Both encode and decode return the given text unchanged.
 */
package com.ixlevio.merchant.util;

public class SecurityUtil {
	public static String encode(String srcText){
		return srcText;
	}
	
	public static String decode(String srcText){
		return srcText;
	}
}
