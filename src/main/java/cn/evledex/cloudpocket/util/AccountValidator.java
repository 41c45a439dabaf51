/*
 * Checks password and username input and returns "0" when it is accepted, or the Chinese message
 * for the first rule that fails. Password rules come from PasswordPolicy error codes, which are
 * mapped to messages here. A separate check matches mobile numbers against a fixed prefix pattern.
 */
package cn.evledex.cloudpocket.util;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.evledex.lib.util.PasswordPolicy;

public class AccountValidator {

    // 密码错误情况和描述的映射集合
    private static final HashMap<Integer, String> passwordErrors = new HashMap<Integer, String>();
    private static HashMap<Integer, String> usernameErrors;
    static {
        passwordErrors.put(1, "密码不能为空");
        passwordErrors.put(2, "密码必须为6-30位");
        passwordErrors.put(3, "密码不支持_~@#$^以外的特殊符号");
        passwordErrors.put(4, "密码不能为字符串联块");
        passwordErrors.put(5, "密码不能有太多字符串联");
        passwordErrors.put(6, "密码不能为用户帐号");
        passwordErrors.put(7, "纯数字密码必须为8-30位");
    }
    static {
        usernameErrors = new HashMap<Integer, String>();
        usernameErrors.put(1, "用户名为5-15个字符");
        usernameErrors.put(2, "用户名以英文字母开头");
        usernameErrors.put(3, "用户名字符范围：0~9,a~z,“" + "." + "”," + "“"
                + "_" + "”," + "“" + "-" + "”");
    }

    public static final String checkPassword(String password, String username) {
        int errorCode;
        String s;
        // Characters rejected by StringUtil.hasIllegalChars are reported as code 3 before
        // PasswordPolicy runs.
        if (StringUtil.hasIllegalChars(password)) {
            errorCode = 3;
            s = passwordErrors.get(errorCode);
        } else {
            errorCode = PasswordPolicy.check(password, username);
            if (errorCode == 0) {
                s = "0";
            } else {
                // A code with no entry in passwordErrors yields null.
                s = passwordErrors.get(errorCode);
            }
        }
        return s;
    }
    
    
    public static final String checkUsername(String username) {
        int errorCode = 0;
        // The length must be 5 to 15 characters inclusive; this is checked before any pattern.
        if (username.length() < 5 || username.length() > 15) {
            errorCode = 1;
        } else if (!username.matches("[a-zA-Z].*") && !username.matches("\\d+")) {
            // an alias starts with a letter; a mobile number logs in as it is
            errorCode = 2;
        } else {
            // Allows word characters, hyphens and dots, e.g. "ab.c_d" passes while "abc d" fails
            // with code 3.
            if (!username
                        .matches("^[\\w-]+([\\w-\\.]+)*")) {
                errorCode = 3;
            }
        }

        // "0" is the success sentinel shared with checkPassword.
        return errorCode == 0 ? "0" : usernameErrors.get(errorCode);
    }
    
    public static boolean isValidPhone(String phoneNum) {
        // Eleven digits: 13 followed by any digit, 15 followed by any digit but 4, or 18 followed
        // by 0 or 5-9, then eight more digits. For example, "13800000000" matches.
        String regex = "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(phoneNum);
        return matcher.matches();
    }
}
