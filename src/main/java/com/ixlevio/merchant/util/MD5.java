/*
 * Hashes text with MD5 over its UTF-8 bytes into 32 lowercase hex digits, and returns the current
 * Unix time in whole seconds as a string.
 */
package com.ixlevio.merchant.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	/**
	 * UTF-8字节的MD5，小写十六进制（密码和请求签名使用）
	 */
	public static String Md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns negative bytes into 0 to 255, so -1 prints as "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Turned into an unchecked exception, since every Java platform must provide MD5.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 请求所带的时间戳（秒）
	 */
	public static String getTimeStamp() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}
}
