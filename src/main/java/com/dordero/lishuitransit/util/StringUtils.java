/*
 * Checks email syntax with one precompiled pattern: a local part, @, then a domain of at least two
 * dot-separated labels. Input is trimmed first, and null is rejected.
 */
package com.dordero.lishuitransit.util;

import java.util.regex.Pattern;

/**
 * 字符串工具
 */
public class StringUtils {
	private final static Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	/**
	 * 是否为合法的邮箱地址
	 */
	public static boolean isEmail(String email) {
		return email != null && EMAIL.matcher(email.trim()).matches();
	}
}
