package cn.evledex.cloudpocket.common;

import cn.evledex.cloudpocket.util.PrefsHelper;

/**
 * All values live in the cookieConfig prefs file. Getters return an empty string when a key was
 * never stored.
 */
public class CookieConfig {
	
	/**
	 * put takes key, value, file; get takes file, key, default.
	 */
	public static final void setSid(String sid) {
		PrefsHelper.putString2("sid", sid, "cookieConfig");
	}
	
	public static final String getSid() {
		return PrefsHelper.getString2("cookieConfig", "sid", "");
	}
	
	public static final void setRmkey(String rmkey) {
		PrefsHelper.putString2("rmkey", rmkey, "cookieConfig");
	}
	
	public static final String getRmkey() {
		return PrefsHelper.getString2("cookieConfig", "rmkey", "");
	}
	
	public static final String getSkin() {
		return PrefsHelper.getString2("cookieConfig", "skin", "");
	}
	
	public static final void setMid(String mid) {
		PrefsHelper.putString2("mid", mid, "cookieConfig");
	}
	
	public static final String getMid() {
		return PrefsHelper.getString2("cookieConfig", "mid", "");
	}
	
	public static final void setCookie(String cookie) {
		PrefsHelper.putString2("cookie", cookie, "cookieConfig");
	}
	
	public static final String getCookie() {
		return PrefsHelper.getString2("cookieConfig", "cookie", "");
	}
	
	public static final void setPushPhoneNumber(String cloudNumber, String phoneNumber) {
		// Keeps one entry per cloudNumber, keyed by the fixed prefix followed by the number.
		PrefsHelper.putString2("user_push_phone_number" + cloudNumber, phoneNumber, "cookieConfig");
	}
	
	public static final void setOsSsoSid(String osSsoSid) {
		PrefsHelper.putString2("os_sso_sid", osSsoSid, "cookieConfig");
	}
}
