/*
 * Stores session values such as sid, rmkey, mid and the cookie as strings in the cookieConfig
 * preference file via PrefsHelper. Setters pass key, value, file while getters pass file, key,
 * default, with an empty string as the default. setPushPhoneNumber builds a per-account key, e.g.
 * cloudNumber "123" gives user_push_phone_number123.
 */
package cn.evledex.cloudpocket.common;

import cn.evledex.cloudpocket.util.PrefsHelper;

public class CookieConfig {
	
	public static final void setSid(String sid) {
		PrefsHelper.putString("sid", sid, "cookieConfig");
	}
	
	public static final String getSid() {
		return PrefsHelper.getString("cookieConfig", "sid", "");
	}
	
	public static final void setRmkey(String rmkey) {
		PrefsHelper.putString("rmkey", rmkey, "cookieConfig");
	}
	
	public static final String getRmkey() {
		return PrefsHelper.getString("cookieConfig", "rmkey", "");
	}
	
	public static final String getSkin() {
		return PrefsHelper.getString("cookieConfig", "skin", "");
	}
	
	public static final void setMid(String mid) {
		PrefsHelper.putString("mid", mid, "cookieConfig");
	}
	
	public static final String getMid() {
		return PrefsHelper.getString("cookieConfig", "mid", "");
	}
	
	public static final void setCookie(String cookie) {
		PrefsHelper.putString("cookie", cookie, "cookieConfig");
	}
	
	public static final String getCookie() {
		return PrefsHelper.getString("cookieConfig", "cookie", "");
	}
	
	public static final void setPushPhoneNumber(String cloudNumber, String phoneNumber) {
		PrefsHelper.putString("user_push_phone_number" + cloudNumber, phoneNumber, "cookieConfig");
	}
	
	public static final void setOsSsoSid(String osSsoSid) {
		PrefsHelper.putString("os_sso_sid", osSsoSid, "cookieConfig");
	}
}
