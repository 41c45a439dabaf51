/*
 * Holds request URLs whose cguid is a random int, possibly negative, chosen once when the class
 * loads and kept for the life of the process.
 */
package cn.evledex.cloudpocket.util;

import java.util.Random;

public class LoginUrls {
	
	public static final String SEND_SMS_URL =  "https://mail.10086.cn/s?func=login:sendSmsCode&cguid=" + new Random().nextInt();
	public static final String SEND_SMS_URL_BACKUP =  "https://mail.sandbox.example/s?func=login:sendSmsCode&cguid=" + new Random().nextInt();

}
