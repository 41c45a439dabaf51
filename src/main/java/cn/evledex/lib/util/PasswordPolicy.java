/*
 * Applies the rules in a fixed order and returns the first failing code. The codes are 1 empty, 2
 * length outside 6..30, 3 disallowed character, 6 same as the account, 4 one run covering
 * everything, 5 run characters over half, and 7 digits only and shorter than 8.
 */
package cn.evledex.lib.util;

import cn.evledex.cloudpocket.util.StringUtil;

/**
 * 密码规则校验。返回 0 表示通过，否则为 AccountValidator 中对应提示的错误码。
 */
public class PasswordPolicy {

	private static final int MIN_LENGTH = 6;
	private static final int MAX_LENGTH = 30;
	private static final int MIN_DIGITS_ONLY_LENGTH = 8;
	/**
	 * 串联：连续相同的字符，或逐个递增、递减的字符（如 111、abc、321）。
	 * 长度达到 MIN_RUN 的串联所含字符超过密码长度的一半时，视为串联字符太多（错误码 5）。
	 */
	private static final int MIN_RUN = 3;

	public static int check(String password, String account) {
		if (StringUtil.isEmpty(password)) {
			return 1;
		}
		if (password.length() < MIN_LENGTH || password.length() > MAX_LENGTH) {
			return 2;
		}
		if (StringUtil.hasIllegalChars(password)) {
			return 3;
		}
		if (password.equals(account)) {
			return 6;
		}
		// For example, "aaaaaa" or "abcdef" is a single run covering all six characters, which
		// gives 4.
		if (runLengthAt(password, 0) == password.length()) {
			return 4;
		}
		// For example, "abc123" holds the runs abc and 123, which are six run characters, and 6 *
		// 2 > 6 gives 5.
		if (runCharCount(password) * 2 > password.length()) {
			return 5;
		}
		// For example, "135790" has no neighbours differing by 0 or ±1, so it reaches this check
		// and, as six digits, gives 7.
		if (password.matches("\\d+") && password.length() < MIN_DIGITS_ONLY_LENGTH) {
			return 7;
		}
		return 0;
	}

	/**
	 * 从 start 开始、步长不变（0、+1 或 -1）的最长串联长度
	 */
	private static int runLengthAt(String s, int start) {
		if (start + 1 >= s.length()) {
			return s.length() - start;
		}
		int step = s.charAt(start + 1) - s.charAt(start);
		// Neighbours more than 1 apart start no run. A step of 0 or ±1 is followed for as long as
		// it repeats.
		if (Math.abs(step) > 1) {
			return 1;
		}
		int end = start + 1;
		while (end + 1 < s.length() && s.charAt(end + 1) - s.charAt(end) == step) {
			end++;
		}
		return end - start + 1;
	}

	/**
	 * 属于长度不少于 MIN_RUN 的串联的字符个数
	 */
	private static int runCharCount(String s) {
		int count = 0;
		int i = 0;
		while (i < s.length()) {
			int run = runLengthAt(s, i);
			if (run >= MIN_RUN) {
				count += run;
				// A counted run is skipped whole so its characters are not counted twice. For
				// example, "abcdcb" counts abcd as 4, then finds only "cb", which is 2.
				i += run;
			} else {
				i++;
			}
		}
		return count;
	}
}
