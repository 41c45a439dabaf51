/*
 * Small string checks used by PasswordPolicy. Emptiness comes from NetUtils, and one regex finds
 * characters outside the allowed password set.
 */
package cn.evledex.cloudpocket.util;

import java.util.regex.Pattern;

import cn.evledex.net.util.NetUtils;

public class StringUtil {

	/** 密码允许的字符：字母、数字以及 _~@#$^ */
	private static final Pattern ILLEGAL_CHAR = Pattern.compile("[^A-Za-z0-9_~@#$^]");

	public static boolean isEmpty(String str) {
		return NetUtils.isEmpty(str);
	}

	/**
	 * 密码中含有字母、数字和 _~@#$^ 以外的字符时返回 true
	 */
	public static boolean hasIllegalChars(String password) {
		// find succeeds at the first disallowed character, for example the space in "abc 123". A
		// null password returns false.
		return password != null && ILLEGAL_CHAR.matcher(password).find();
	}
}
