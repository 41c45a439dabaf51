/*
 * Performs an account password login over HTTP(S) and reports the outcome through a LoginCallback.
 * login starts a background thread that builds a form body in buildPostData, picks the endpoint in
 * buildLoginUrl and posts it in doLogin. doLogin then hands the response headers to
 * handleLoginResponse, which judges success from the redirect Location header and copies session
 * values from the cookies into CookieConfig. On failure, a code read from the redirect URL is
 * turned into a message through the static errorMessages and webErrorMessages tables.
 * fetchDispatchUrl is a separate static request that reads a login URL from a JSON reply, and
 * every callback in the file runs on a worker thread, not the caller's.
 */
package cn.evledex.cloudpocket.common;

import cn.evledex.cloudpocket.callback.LoginCallback;
import cn.evledex.cloudpocket.entity.DispatchUrlEntity;
import cn.evledex.cloudpocket.util.AccountPrefs;
import cn.evledex.cloudpocket.util.DigestUtil;
import cn.evledex.cloudpocket.util.Logger;
import cn.evledex.cloudpocket.util.StringUtil;
import cn.evledex.net.request.Request;
import cn.evledex.net.request.RequestCallback;
import cn.evledex.net.request.RequestTask;
import cn.evledex.net.request.holder.ProxyConfig;
import cn.evledex.net.request.holder.TaskHolder;
import cn.evledex.net.request.runner.RequestRunner;
import cn.evledex.net.util.NetUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * Instances are built only through create, configured with the chained setters and then started
 * with login; each instance keeps the headers and status of its last attempt in public fields.
 */
public class LoginUtils {
	/**
	 * Fixed list of result codes, filled once in the static block; public and shared by all
	 * instances.
	 */
	public static final List<String> captchaCodes;
	public static final List<String> retryCodes;
	
	public static int loginCounter = 0;
	/**
	 * Maps a result code from the redirect URL to the message passed to onError; it is public and
	 * mutable, so any change affects every later login.
	 */
	public static HashMap<String, String> errorMessages = new HashMap<String, String>();
	/**
	 * Consulted only when loginType is 1; several wrong-credential codes map to the string S001,
	 * which handleLoginResponse then resolves through errorMessages.
	 */
	private static HashMap<String, String> webErrorMessages = new HashMap<String, String>();
	/**
	 * lastErrorCode and ecValue hold the last code parsed from a failed redirect (m= and ec=
	 * respectively); both are static, so they are shared by all instances and threads, and both
	 * are reset to empty on a successful login.
	 */
	private static String lastErrorCode = "";
	private static String ecValue = "";
	private LoginCallback callback;
	/**
	 * buildLoginUrl checks these flags in the order dev, test, stage, and handleLoginResponse
	 * checks dev before test, so only the first true flag takes effect.
	 */
	private boolean useDevHost = false;
	private boolean useTestHost = false;
	private boolean useStageHost = false;
	/**
	 * When set, it is appended to the login URL as shortAddr and makes success mean that the
	 * redirect has no &m= parameter.
	 */
	private String targetMailParam = null;
	/**
	 * Adds isnotnotify=1 to the login URL; buildLoginUrl also turns it on when the account logged
	 * in within the last two hours, and nothing turns it back off.
	 */
	private boolean skipNotify = false;
	/**
	 * Default endpoint; buildLoginUrl overwrites this field when a host flag is set, so the
	 * override stays for the rest of the instance's life.
	 */
	private String loginUrlBase = "https://mail.10086.cn/Login/Login.ashx?&f=1&w=1&c=1&_lv=0.2&_fv=66&atl=1&clientId=YOUR_CLIENT_ID&"
			+ "loginFailureUrl=http%3A%2F%2Fhtml5.mail.10086.cn%2F&loginSuccessUrl=http%3A%2F%2Fhtml5.mail.10086.cn%2Fhtml%2Fwelcome.html";
	
	
	public static String cookieSeed;
	
	static {
		captchaCodes = new ArrayList<String>();
		captchaCodes.add("0");
		captchaCodes.add("11");
		captchaCodes.add("103");
		captchaCodes.add("104");
		captchaCodes.add("201");
		captchaCodes.add("202");
		captchaCodes.add("203");
		captchaCodes.add("204");
		captchaCodes.add("205");
		captchaCodes.add("999");
		captchaCodes.add("S025");
		
		retryCodes = new ArrayList<String>();
		retryCodes.add("1");
		retryCodes.add("S001");
	
		errorMessages.put("0", "系统检测您可能不在常用地区登录邮箱，为了帐号安全性，请输入图片验证码");
		errorMessages.put("1", "验证码错误，请重新输入");
		errorMessages.put("2", "别名或手机号码不存在，请重新输入");
		errorMessages.put("3", "您的帐户已注销，如果要继续使用邮箱，请重新注册");
		errorMessages.put("4", "您的帐户还没有开通邮箱，请通过注册入口注册");
		errorMessages.put("5", "由于手机号码欠费停机或者其它原因，您的139邮箱帐号已被暂时冻结");
		errorMessages.put("6", "操作错误次数达到了系统限制，请在30分钟后再试");
		errorMessages.put("7", "系统繁忙，请稍候重试");
		errorMessages.put("10", "由于手机号码欠费停机或者其它原因，您的139邮箱帐号已被暂时冻结");
		errorMessages.put("11", "您登录次数过于频繁，为保障安全，请输入图片验证码");
		errorMessages.put("24", "邮箱需验证身份后才可登录，请编辑短信JS发送到10658139或电脑访问mail.10086.cn按提示登录");		
		
		errorMessages.put("100", "请输入别名或手机号码");
		errorMessages.put("101", "请输入邮箱密码");
		errorMessages.put("102", "邮箱密码不能超过30个字符");
		errorMessages.put("103", "您登录次数过于频繁，为保障安全，请输入图片验证码");
		errorMessages.put("104", "您输入的验证码不正确,请重新输入");
		errorMessages.put("201", "请输入验证码");
		errorMessages.put("202", "验证码错误，请重新输入");
		errorMessages.put("203", "验证码异常，请重试");
		errorMessages.put("204", "验证码已失效，请重新输入");
		errorMessages.put("205", "您验证码操作太过频繁，请稍后再试");
		errorMessages.put("999", "系统繁忙，请稍候重试");
		
		errorMessages.put("23", "您已关闭139邮箱，如需继续使用，请至和通行证开启");
		
		errorMessages.put("S001", "用户名或密码错误，请重新输入,密码大小写必须正确");
		errorMessages.put("S002", "该用户不存在，或者未注");
		
		// Holds most of the same keys as errorMessages, plus S025 and S026, which appear only
		// here.
		webErrorMessages.put("0", "系统检测您可能不在常用地区登录邮箱，为了帐号安全性，请输入图片验证码");
		webErrorMessages.put("1", "您输入的用户名或密码错误，请重新输入");
		webErrorMessages.put("2", "别名或手机号码不存在，请重新输入");
		webErrorMessages.put("3", "您的帐户已注销，如果要继续使用邮箱，请重新注册");
		webErrorMessages.put("4", "您的帐户还没有开通邮箱，请通过注册入口注册");
		webErrorMessages.put("5", "由于手机号码欠费停机或者其它原因，您的139邮箱帐号已被暂时冻结");
		webErrorMessages.put("10", "由于手机号码欠费停机或者其它原因，您的139邮箱帐号已被暂时冻结");
		webErrorMessages.put("11", "输错次数过多，请输入图片验证码");
		webErrorMessages.put("24", "邮箱需验证身份后才可登录，请编辑短信JS发送到10658139或电脑访问mail.10086.cn按提示登录");
		webErrorMessages.put("S025", "异地登录需要图片验证码");
		webErrorMessages.put("S026", "强制修改密码");
		
		webErrorMessages.put("100", "请输入别名或手机号码");
		webErrorMessages.put("101", "请输入邮箱密码");
		webErrorMessages.put("102", "邮箱密码不能超过30个字符");
		webErrorMessages.put("103", "您登录次数过于频繁，为保障安全，请输入图片验证码");
		webErrorMessages.put("104", "您输入的验证码不正确,请重新输入");
		webErrorMessages.put("201", "请输入验证码");
		webErrorMessages.put("202", "验证码错误，请重新输入");
		webErrorMessages.put("203", "验证码异常，请重试");
		webErrorMessages.put("204", "验证码已失效，请重新输入");
		webErrorMessages.put("205", "您验证码操作太过频繁，请稍后再试");
		webErrorMessages.put("999", "系统繁忙，请稍候重试");
		
		// These entries hold the key S001 instead of text; with loginType 1, a redirect carrying
		// ec=S003 becomes S001 and then takes the S001 message from errorMessages.
		webErrorMessages.put("S001", "S001");
		webErrorMessages.put("S003", "S001");
		webErrorMessages.put("S010", "S001");
		webErrorMessages.put("S006", "S001");
		webErrorMessages.put("S024", "S001");
		webErrorMessages.put("S219", "S001");
		webErrorMessages.put("S011", "S001");
		webErrorMessages.put("MW0005", "S001");
		webErrorMessages.put("MW0008", "S001");
		webErrorMessages.put("MW0009", "S001");
	}
	

	/**
	 * A null callback is replaced by a no-op, so every later onSuccess or onError call works
	 * without a null check.
	 */
	private LoginUtils(LoginCallback callback) {
		if (callback == null) {
			this.callback = new LoginCallback() {
				@Override
				public void onSuccess(String appendix) {
				}
				@Override
				public void onError(String status, String msg) {
				}
			};
		} else {
			this.callback = callback;
		}
	}
	
	
	
	/**
	 * The only way to get an instance, since the constructor is private.
	 */
	public final static LoginUtils create(LoginCallback callback) {
		return new LoginUtils(callback);
	}
	
	/**
	 * Returns at once; the request and every callback run on a new thread. loginType is stored
	 * first so handleLoginResponse knows whether to parse ec= (value 1) or m= (any other value).
	 * No cookie is passed, so this path never adds the Cookie header or v=1.
	 */
	public final void login(final String account, final String password, int loginType) {
		Logger.debug("LoginUtils", "login");
		this.loginType = loginType;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String sendData = buildPostData(account, password);
				doLogin(account, sendData, null);
			}
		}).start();
	}

	
	/**
	 * Strips a fixed host prefix so only the path part is sent; targetMailParam must not be null,
	 * because replace is called on it.
	 */
	public LoginUtils setTargetMailParam(String targetMailParam) {
		this.targetMailParam = targetMailParam.replace("http://y.10086.cn", "");
		return this;
	}
	
	public LoginUtils setSkipNotify(boolean skipNotify) {
		this.skipNotify = skipNotify;
		return this;
	}
	
	/**
	 * A non-null cookie is sent as agentid and adds v=1 to the URL. Any exception, including a
	 * null URL from buildLoginUrl, ends with loginStatus ERROR_SERVER and onError 408.
	 */
	private final void doLogin(final String account, final String sendData, final String cookie){
		HttpURLConnection conn = null;
		OutputStream out = null;
		InputStream in = null;
		URL url = null;
		try {
			url = this.buildLoginUrl(account, cookie);
			Logger.log("login Url: " + url);
			// Runs on every attempt and replaces the process-wide default SSL socket factory,
			// which HTTPS connections opened afterwards pick up.
			initSslContext();
			
			Logger.info("LoginUtils", "URL:" + url);
			Logger.debug("LoginUtils", "doLogin URL:" + url);
			
			//获取代理地址判断是否使用代理
			ProxyConfig proxyConfig = TaskHolder.getInstance().getProxyConfig();
			if (url.getProtocol().toLowerCase().equals("https")) {
				Logger.debug("LoginUtils", "https");
				// For either scheme, a configured proxy host and port become an HTTP proxy; with
				// no host, a direct connection is opened.
				if (proxyConfig != null && NetUtils.isNotEmpty(proxyConfig.host)) {
					Proxy proxy = new Proxy(Proxy.Type.HTTP, 
							new InetSocketAddress(proxyConfig.host, proxyConfig.port));
					conn = (HttpsURLConnection) url.openConnection(proxy);
				} else {
					conn = (HttpsURLConnection) url.openConnection();
				}
				((HttpsURLConnection)conn).setHostnameVerifier(hostnameVerifier);
			} else {
				Logger.debug("LoginUtils", "http");
				if (proxyConfig != null && NetUtils.isNotEmpty(proxyConfig.host)) {
					Proxy proxy = new Proxy(Proxy.Type.HTTP, 
							new InetSocketAddress(proxyConfig.host, proxyConfig.port));
					conn = (HttpURLConnection) url.openConnection(proxy);
				} else {
					conn = (HttpURLConnection) url.openConnection();
				}
			}
			
			if (cookie != null) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("agentid=");
				buffer.append(cookie);
				buffer.append(";");
				conn.addRequestProperty("Cookie", buffer.toString());
			}
			
			// redirects are handled manually: the Location header carries the login result
			conn.setInstanceFollowRedirects(false);
			conn.addRequestProperty("Accept-Encoding", "gzip,deflate");
			// Both the connect and the read timeout are 15 seconds (15 * 1000 ms).
			conn.setConnectTimeout(15 * 1000);
			conn.setReadTimeout(15 * 1000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			out = conn.getOutputStream();
			// The body is written as UTF-8; with null data an empty POST still goes out, because
			// the output stream has already been opened.
			if (sendData != null) {
				byte[] bb = sendData.getBytes("UTF-8");
				out.write(bb, 0, bb.length);
				out.flush();
			}

			int httpResponseCode = conn.getResponseCode();	
			Logger.info("LoginUtils", "doLogin|HttpResponseCode:" + httpResponseCode);
			
			// 302 is the expected reply, since redirects are not followed; a 200 reply without a
			// Location header ends in onError -1 from handleLoginResponse.
			if (httpResponseCode == 200 || httpResponseCode == 302) {
				this.responseHeaders = conn.getHeaderFields();
				this.handleLoginResponse(account);
			} else {
				this.loginStatus = "ERROR_SERVER";
				this.callback.onError("408", "网络不给力，请稍后再试");
			} 

		} catch (Exception e) {
			e.printStackTrace();
			Logger.debug("LoginUtils", "Exception: " + e.toString());
			this.loginStatus = "ERROR_SERVER";
			this.callback.onError("408", "网络不给力，请稍后再试");
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (conn != null) {
				conn.disconnect();
			}
		}
	}
	
	
	/**
	 * Static and independent of any instance: builds a DispatchUrlEntity request whose result
	 * handler reports to the given callback, then runs it on a new thread so the call returns at
	 * once.
	 */
	public static final void fetchDispatchUrl(final LoginCallback callback) {
		DispatchUrlEntity dispatchEntity = new DispatchUrlEntity(new RequestCallback() {
			@Override
			public void onResult(Request request) {
				try {
					Logger.info("LoginUtils", "getDispatchUrl|HttpResponseCode:" + request.responseCode);
					DispatchUrlEntity dispatchUrlEntity = (DispatchUrlEntity) request;
					Logger.debug("LoginUtils", "dispatchUrlEntity2: " + dispatchUrlEntity.status);
					// Only status SUCCESS with JSON code S_OK and a var object reaches onSuccess,
					// passing var.loginUrl with each mailList substring replaced by koudai. A
					// status or code mismatch falls through to onError -1, and any exception, such
					// as a missing loginUrl or a null status, gives onError 408.
					if (dispatchUrlEntity.status.equals("SUCCESS")) {
						String receiveData = dispatchUrlEntity.result;
						Logger.debug("LoginUtils", "receiveData: " + receiveData);	
						JSONObject jsonObj = new JSONObject(receiveData);
						Logger.info("LoginUtils", "返回的跳转数据是：" + receiveData);
						String code = jsonObj.getString("code");
						if ("S_OK".equals(code)) {
							JSONObject jsonObject = jsonObj.getJSONObject("var");
							if (jsonObject != null) {
								String dispatchUrl = jsonObject.getString("loginUrl");
								dispatchUrl = dispatchUrl.replace("mailList", "koudai");
								Logger.info("LoginUtils", "dispatchUrl:" + dispatchUrl);

								callback.onSuccess(dispatchUrl);
								return;
							} 
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					callback.onError("408", "网络不给力，请稍后再试");
					return;
				}
				callback.onError("-1", "看来遇到点麻烦，请重新再试");
			}
		});
	
		final RequestTask task = new RequestRunner(dispatchEntity);
		new Thread(new Runnable() {
			@Override
			public void run() {
				task.execute();
			}
		}).start();
	}
	
	
	
	/**
	 * Header map of the last 200 or 302 reply; doLogin writes it just before handleLoginResponse
	 * reads it.
	 */
	public Map<String, List<String>> responseHeaders;
	public int loginType;
	/**
	 * Set to ERROR_SERVER on a transport failure and to SUCCESS after the cookies are stored; a
	 * rejected login leaves it unchanged.
	 */
	public String loginStatus;
	
	/**
	 * Builds UserName, Password, auto=1 and authType=2 as a URL-encoded form body. The password
	 * itself is not sent: it is SHA-1 hashed through DigestUtil over a fixed prefix plus the
	 * password, and the hash is encoded. If encoding throws, the part appended so far is returned.
	 */
	private static final String buildPostData(String account, String password) {
		StringBuilder sb = new StringBuilder();
		try {
			String encryptPwd = DigestUtil.sha1("fetion.com.cn:" + password);

			sb.append(URLEncoder.encode("UserName", "UTF-8")).append("=").append(URLEncoder.encode(account, "UTF-8"));
			sb.append("&");
			sb.append(URLEncoder.encode("Password", "UTF-8")).append("=").append(URLEncoder.encode(encryptPwd, "UTF-8"));
			sb.append("&");
			sb.append(URLEncoder.encode("auto", "UTF-8")).append("=").append(URLEncoder.encode("1", "UTF-8"));
			sb.append("&");
			sb.append(URLEncoder.encode("authType", "UTF-8")).append("=").append(URLEncoder.encode("2", "UTF-8"));

		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
	
	/**
	 * Does no checking of its own: each check goes to the platform default hostname verifier.
	 */
	public final static HostnameVerifier hostnameVerifier = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};
	
	// Installs a default SSL socket factory whose trust manager logs each check and delegates to the platform trust store
	public static void initSslContext() {
		try {
			// A null KeyStore makes the factory use the platform default trust store; the first
			// manager returned is cast to X509TrustManager.
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			final X509TrustManager systemTrustManager = (X509TrustManager) factory.getTrustManagers()[0];

			// Each check is logged and then delegated, so a chain that the platform rejects still
			// throws CertificateException.
			TrustManager[] tm = { new X509TrustManager() {
				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return systemTrustManager.getAcceptedIssuers();
				}

				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					Logger.debug("trustAllHosts", "checkClientTrusted");
					systemTrustManager.checkClientTrusted(chain, authType);
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					Logger.debug("trustAllHosts", "checkServerTrusted");
					systemTrustManager.checkServerTrusted(chain, authType);
				}
			} };

			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, tm, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Decides success from the Location header, then either maps a failure code to a message or
	 * copies session values from the Set-Cookie headers into CookieConfig. Any exception,
	 * including a missing Location header, gives onError -1 with a null message. The same happens
	 * for a null header map, or for a success that has no Set-Cookie headers.
	 */
	private final void handleLoginResponse(String account) {
		if (responseHeaders != null) {
			try {
				// header names are upper-cased for case-insensitive lookup
				HashMap<String, List<String>> headers = new HashMap<String, List<String>>();
				for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet()) {
					if(entry.getKey() == null) {
						// HttpURLConnection reports the status line under a null key; storing it
						// as NULL keeps the map free of null keys.
						headers.put("NULL", entry.getValue());
					} else {
						headers.put(entry.getKey().toUpperCase(), entry.getValue());
					}
				}
				boolean success = false;
				String redirectUrl = headers.get("LOCATION").get(0);
				// Success rules are checked in order: the dev host welcome page, then the test
				// host page, then, when targetMailParam is set, any redirect without &m=, and
				// otherwise the default welcome path. All of these matches ignore case except the
				// &m= test.
				if (redirectUrl != null) {
					Logger.debug("LoginUtils", "redirectUrl: " + redirectUrl);
					if (useDevHost) {
						if (redirectUrl.toUpperCase().contains("http://ipad.mail.devhost.example:8082/html/welcome.html".toUpperCase())) {
							success = true;
						}
					} else if (useTestHost) {
						if (redirectUrl.toUpperCase().contains("http://ipad.mail.testhost.example:18082/ipad/ipad.html".toUpperCase())) {
							success = true;
						}
					} else if (targetMailParam != null) {
						Logger.debug("LoginUtils", "targetMailParam: " + targetMailParam);
						success = !redirectUrl.contains("&m=");
					} else if (redirectUrl.toUpperCase().contains("html5.mail.10086.cn/html/welcome.html".toUpperCase())) {
						success = true;
					}
				}
				
				if (!success) {
					Logger.info("LoginUtils", "FailUrl:" + redirectUrl);
					String errorCode = null;
					Logger.debug("LoginUtils", "loginType = " + loginType);
					// A redirect that has neither parameter yields no code and ends in onError -1.
					if (loginType == 1) {
						errorCode = parseEcCode(redirectUrl);
					} else {
						errorCode = parseErrorCode(redirectUrl);
					}
					if (!StringUtil.isEmpty(errorCode)) {
						String errorMsg = errorMessages.get(errorCode);
						// For example, ec=S026 returns the web text directly, because that text is
						// not a key in errorMessages; a code found in neither map is reported with
						// a null message.
						if (loginType == 1 && webErrorMessages.containsKey(errorCode)) {
							// the web map points its wrong-password codes at S001's message
							errorMsg = webErrorMessages.get(errorCode);
							errorMsg = errorMessages.containsKey(errorMsg) ? errorMessages.get(errorMsg) : errorMsg;
						}
						this.callback.onError(errorCode, errorMsg);
						return;
					} else {
						this.callback.onError("-1", "看来遇到点麻烦，请重新再试");
						return;
					}
				} 
				
				Logger.debug("LoginUtils", "isLoginSuccess");
				// A successful login clears the static failure codes that all instances share.
				ecValue = "";
				lastErrorCode = "";
				
				List<String> cookieArr = headers.get("SET-COOKIE");
				if (cookieArr != null) {
					String sid = null;
					String osSsoSid = null;
					String osRmkey = null;
					String loginUserNumber = null;
					StringBuffer cookieBuffer = new StringBuffer();
					// All Set-Cookie values are joined with ';' and stored whole before the single
					// values are cut out.
					for(String cookie : cookieArr) {
						cookieBuffer.append(cookie);
						cookieBuffer.append(";");
					}
					String cookie = cookieBuffer.toString();
					CookieConfig.setCookie(cookie);
					String sidPrefix = "Os_SSo_Sid=";
					// Each value runs from just after its prefix up to the next ';'; a match with
					// no ';' after it is skipped, and the search moves on to the next cookie.
					for(String cookieStr : cookieArr) {
						int index = cookieStr.indexOf(sidPrefix);
						if (index != -1) {
							int colonIndex = cookieStr.indexOf(";", index);
							if (colonIndex != -1) {
								sid = cookieStr.substring(index + sidPrefix.length(), colonIndex);	
								CookieConfig.setSid(sid);
								break;
							}
						}
					}
					// This prefix is built from CookieConfig.getSid(), so the sid loop above must
					// run first.
					String osSsoSidPrefix = "Os_SSO_" + CookieConfig.getSid() + "=";
					for(String cookieStr : cookieArr) {
						int index = cookieStr.indexOf(osSsoSidPrefix);
						if (index != -1) {
							int colonIndex = cookieStr.indexOf(";", index);
							if (colonIndex != -1) {
								osSsoSid = cookieStr.substring(index + osSsoSidPrefix.length(), colonIndex);	
								CookieConfig.setOsSsoSid(osSsoSid);
								break;
							}
						}
					}
					String rmkeyPrefix = "RMKEY=";
					for(String cookieStr : cookieArr) {
						int index = cookieStr.indexOf(rmkeyPrefix);
						if (index != -1) {
							int colonIndex = cookieStr.indexOf(";", index);
							if (colonIndex != -1) {
								osRmkey = cookieStr.substring(index + rmkeyPrefix.length(), colonIndex);		
								CookieConfig.setRmkey(osRmkey);
								break;
							}
						}
					}
					// Matched without regard to case by upper-casing the cookie, but the value is
					// cut from the original string at the found index.
					String phoneNumberPrefix = "LOGIN_USERNUMBER=";
					for(String cookieStr : cookieArr) {
						int index = cookieStr.toUpperCase().indexOf(phoneNumberPrefix);
						if (index != -1) {
							int colonIndex = cookieStr.indexOf(";", index);
							if (colonIndex != -1) {
								loginUserNumber = cookieStr.substring(index + phoneNumberPrefix.length(), colonIndex);
								Logger.debug("LoginUtils", "loginUserNumber: " + loginUserNumber);
								CookieConfig.setPushPhoneNumber(account, loginUserNumber);
								break;
							}
						}
					}
					// The callback is never null after construction, so this branch reports
					// success whenever Set-Cookie headers exist.
					if (this.callback != null) {
						this.loginStatus = "SUCCESS";
						this.callback.onSuccess(null);
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				this.callback.onError("-1", null);
				return;
			}
		} 
		if (this.callback != null) {
			this.callback.onError("-1", null);
		}
	}
	
	/**
	 * For example, a redirect ending ?a=1&m=S001&b=2 gives the slice m=S001, from m= to the next
	 * &, and so the code S001; if no & follows, the slice runs to the end of the URL. Returns null
	 * when m= is absent, and otherwise also stores the code in the static lastErrorCode.
	 */
	private String parseErrorCode(String redirectUrl) {
		String errorCode = null;
		int mIndex = redirectUrl.indexOf("m=");
		// Computed before the -1 check; when m= is absent, the search starts at 0 and its result
		// is not used.
		int commaIndex = redirectUrl.indexOf("&", mIndex);
		if (commaIndex == -1) {
			commaIndex = redirectUrl.length();
		}
		if (mIndex != -1) {	
			errorCode = redirectUrl.substring(mIndex, commaIndex);
			errorCode = errorCode.replace("m=", "");
			Logger.info("LoginUtils", "errorCode:" + errorCode);
			LoginUtils.lastErrorCode = errorCode;
		}
		return errorCode;
	}
	
	/**
	 * Uses the same slicing as parseErrorCode, but for ec=, so ...&ec=S003 yields S003; the result
	 * is kept in the static ecValue.
	 */
	private String parseEcCode(String redirectUrl) {
		String ec = null;
		int ecIndex = redirectUrl.indexOf("ec=");
		int commaIndex = redirectUrl.indexOf("&", ecIndex);
		if (commaIndex == -1) {
			commaIndex = redirectUrl.length();
		}
		if (ecIndex != -1) {	
			ec = redirectUrl.substring(ecIndex, commaIndex);
			ec = ec.replace("ec=", "");
			Logger.debug("LoginUtils", "ec: " + ec);
			ecValue = ec;
		}
		return ec;
	}
	
	/**
	 * Builds the URL in stages: the base (replaced when a host flag is set), then v=1 for a
	 * cookie, shortAddr for targetMailParam, and isnotnotify=1 when notify is skipped. If any step
	 * throws, the URL built so far, or null, is returned.
	 */
	private URL buildLoginUrl(String account, String cookie) {
		if (useDevHost) {
			loginUrlBase = "http://mail.devhost.example/Login/Login.ashx?&f=1&w=1&c=1&_lv=0.2&_fv=66&atl=1&clientId=YOUR_CLIENT_ID&"
			+ "loginFailureUrl=http%3A%2F%2Fipad.mail.devhost.example:8082%2F&loginSuccessUrl=http%3A%2F%2Fipad.mail.devhost.example:8082%2Fhtml%2Fwelcome.html";
		} else if (useTestHost) {
			loginUrlBase = "http://mail.testhost.example:8088/Login/Login.ashx?&f=1&w=1&c=1&_lv=0.2&_fv=66&atl=1&clientId=YOUR_CLIENT_ID&"
					+ "loginFailureUrl=http%3A%2F%2Fipad.mail.testhost.example:18082%2F&loginSuccessUrl=http%3A%2F%2Fipad.mail.testhost.example:18082/ipad/ipad.html";
		} else if (useStageHost) {
			loginUrlBase = "http://mail.stagehost.example/Login/Login.ashx?&f=1&w=1&c=1&_lv=0.2&_fv=66&atl=1&clientId=YOUR_CLIENT_ID&"
					+ "loginFailureUrl=http%3A%2F%2Fipad.mail.stagehost.example%2F&loginSuccessUrl=http%3A%2F%2Fipad.mail.stagehost.example%2Fhtml%2Fwelcome.html";
		}
		URL url = null;
		try {
			if (cookie != null) {
				url = new URL(loginUrlBase + "&v=1");
			} else {
				url = new URL(loginUrlBase);
			}
			
			if (targetMailParam != null) {
				Logger.debug("LoginUtils", "targetMailParam: " + targetMailParam);
				// The parameter and a ver=66 suffix are encoded together in GBK, so the & and =
				// inside them arrive as one shortAddr value.
				url = new URL(url.toString() + "&shortAddr=" + URLEncoder.encode(targetMailParam + "&ver=66", "GBK"));
			}
			
			// A login within the last two hours (isLoginExpired returns false) sets skipNotify for
			// this call and every later call on the instance.
			boolean shouldResetRmKey = isLoginExpired(account, System.currentTimeMillis());
			if (!shouldResetRmKey) {
				skipNotify = true;
			}
			
			if (skipNotify) {
				url = new URL(url.toString() + "&isnotnotify=1");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return url;
	}
	
	/**
	 * True when at least 2 * 3600 * 1000 = 7,200,000 ms (two hours) have passed since the saved
	 * login time; a gap of 7,199,999 ms, for example, returns false.
	 */
	private static boolean isLoginExpired(String account, long currentLoginTime) {
		long lastLoginTime = AccountPrefs.getLoginTime(account);
		if (currentLoginTime - lastLoginTime >= 2 * 3600 * 1000) {
			return true;
		}
		return false;
	}
}
