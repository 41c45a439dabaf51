/*
 * Stores account settings in the private preferences file "config_account": a first-launch flag,
 * the account name, the Base64 form of the password and a save-password flag. Per-account login
 * times go in a separate file, "lt". Every read and write goes through PrefsHelper, so each write
 * is committed at once.
 */
package cn.evledex.cloudpocket.util;

import android.content.Context;

public class AccountPrefs {
    private static final String CONFIG = "config_account";
    private static final String LOGIN_ACCOUNT = "config_login_account";
    private static final String LOGIN_PASSWORD = "config_login_password";
    private static final String SAVE_PASSWORD = "is_save_password";
    private static final String IS_FIRST = "key_is_first";
 
    public static void setFirstLaunch(boolean first) {
    	PrefsHelper.putBoolean(IS_FIRST, first, CONFIG);
    }
    
    public static boolean isFirstLaunch() {
    	// Defaults to true when the flag was never written, so a fresh install reports a first
    	// launch.
    	return PrefsHelper.getBoolean(CONFIG, IS_FIRST, true);
    }
    
    public static void setLoginAccount(String account) {
    	PrefsHelper.putString(LOGIN_ACCOUNT, account, CONFIG);
    }
    
    /**
     * Writes the same key as setLoginAccount, and getLoginAccount and getSavedAccount read that
     * same key, so either setter changes what both getters return.
     */
    public static void setAccount(String loginAccount) {
    	PrefsHelper.putString(LOGIN_ACCOUNT, loginAccount, CONFIG);
    }
    
    
    public static void setPassword(String password) {
    	// Stores the Base64 form of the password bytes, in the platform default charset;
    	// getDecryptedPassword reverses it.
    	String encryptionPwd = new String(Base64.encode(password.getBytes()));
    	 PrefsHelper.putString(LOGIN_PASSWORD, encryptionPwd,CONFIG);
    }
    
    public static void setSavePassword(Boolean isSavePassword) {
    // Unboxes the argument, so it must not be null.
    PrefsHelper.putBoolean(SAVE_PASSWORD, isSavePassword.booleanValue(), CONFIG);
    }
    
    public static void setLoginTime(String loginTime) {
        // The key is built from the account saved at call time, e.g. account "abc" gives
        // "ltk_abc". loginTime must be a decimal number, or Long.parseLong throws.
        PrefsHelper.putLong(loginTimeKey(getSavedAccount()), Long.parseLong(loginTime), "lt");
    }
    
    public static String getLoginAccount() {
    	return PrefsHelper.getString(CONFIG,LOGIN_ACCOUNT, null);
    }
    
    public static String getPassword(){
    	return getDecryptedPassword();
    }
    
    public static String getDecryptedPassword() {
    	String encryptionPwd = PrefsHelper.getString(CONFIG, LOGIN_PASSWORD, null);
        String password = null;
        // An absent or empty stored value returns null instead of being decoded, which keeps
        // too-short input away from Base64.decode.
        if(!StringUtil.isEmpty(encryptionPwd)){
        	password = new String(Base64.decode(encryptionPwd));
        }
        return password;
    }
    
    public static String getSavedAccount() {
        return PrefsHelper.getString(CONFIG,LOGIN_ACCOUNT, null);
    }

    public static boolean isSavePassword() {
        // Defaults to true, so saving stays on until it is turned off.
        return PrefsHelper.getBoolean(CONFIG,SAVE_PASSWORD, true);
    }

    public static long getLoginTime(final String fromType){
        // Finds the value written by setLoginTime only when fromType equals the account that was
        // saved then; otherwise it returns 0.
        return PrefsHelper.getLong("lt", loginTimeKey(fromType), 0);
    }

    private static String loginTimeKey(final String from){
        // A null argument formats as "ltk_null".
        return String.format("%s_%s", "ltk", from);
    }
    
    public static final void clearPassword() {
        // Removes only the password; the account and the save flag remain.
        PrefsHelper.removeKey(CONFIG, Context.MODE_PRIVATE, LOGIN_PASSWORD);
    }
}
