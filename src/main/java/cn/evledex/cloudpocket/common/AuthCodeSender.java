/*
 * Requests an SMS verification code: send() starts a worker thread that POSTs an XML body built
 * from the login name to the SMS URL, through the TaskHolder proxy when one is configured. The
 * response body is read, gunzipped when the headers say so, and kept in public fields. Its JSON
 * code field picks the callback: S_OK gives onSuccess, any other code gives onFailure with that
 * code. Transport errors and statuses other than 200 or 302 end in onFailure("408") from the
 * finally block. Callbacks run on the worker thread, and setLoginName must be called before
 * send().
 */
package cn.evledex.cloudpocket.common;

import android.util.Log;
import android.util.Xml;

import cn.evledex.cloudpocket.util.LoginUrls;
import cn.evledex.net.request.holder.ProxyConfig;
import cn.evledex.net.request.holder.TaskHolder;
import cn.evledex.net.util.NetUtils;
import cn.evledex.net.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

/**
 * 获取验证码工具类
 */
public class AuthCodeSender {

	private static boolean isDebug = false;
	/**
	 * When true, sendRequest posts to the backup SMS URL instead of the primary one.
	 */
	private static boolean useBackupUrl = false;
	/**
	 * Public mutable list of four server error codes, filled once when the class loads.
	 */
	public static final List<String> knownErrorCodes = new ArrayList<String>();
	static {
		knownErrorCodes.add("PML401010002");
		knownErrorCodes.add("PML401010001");
		knownErrorCodes.add("PML404010001");
		knownErrorCodes.add("PML401010009");
	}
	
	/**
	 * Written by the worker thread only after a 200 or 302 response; these stay null when the
	 * request fails earlier.
	 */
	public Map<String, List<String>> responseHeaders;
	public String responseBody; // 返回 json 串
	/**
	 * "ERROR_SERVER" for other statuses, "SUCCESS" once the body was read and handed to
	 * parseResponse whatever code it held, and null after an exception.
	 */
	public String resultCode;

	public static interface AuthCodeCallback {
		void onSuccess();
		void onFailure(String errorCode);
	}
	
	public static final AuthCodeSender newInstance(AuthCodeCallback callback) {
		return new AuthCodeSender(callback);
	}

	private AuthCodeSender(AuthCodeCallback callback) {
		this.callback = callback;
	}
	
	/**
	 * Each call starts a new thread, so a second call sends a second request and callbacks never
	 * run on the caller's thread.
	 */
	public final void send() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				sendRequest();
			}
		}).start();
	}

	private final void sendRequest() {
		HttpURLConnection conn = null;
		OutputStream output = null;
		InputStream input = null;
		// 成功时不回调超时
		boolean reportTimeout = false;
		try {
			String loginUrl = useBackupUrl ? LoginUrls.SEND_SMS_URL_BACKUP : LoginUrls.SEND_SMS_URL;
			URL url = new URL(loginUrl);
			Log.d("SendAuthCodeUtils", "URL:"+url.toString());
			ProxyConfig proxyConfig = TaskHolder.getInstance().getProxyConfig();
			// Both branches differ only in the cast; each uses an HTTP proxy when TaskHolder
			// returns one with a non-empty host, else a direct connection.
			if (url.getProtocol().toLowerCase().equals("https")) {
				Log.i("SendAuthCodeUtils", "https");
				if (null != proxyConfig && (NetUtils.isNotEmpty(proxyConfig.host))) {// 有代理
					Proxy p = new Proxy(Proxy.Type.HTTP,
							new InetSocketAddress(proxyConfig.host, proxyConfig.port));
					conn = (HttpsURLConnection) url.openConnection(p);
				} else {
					conn = (HttpsURLConnection) url.openConnection();
				}
			} else {
				Log.i("SendAuthCodeUtils", "http");
				// 打开 http 连接
				if (null != proxyConfig && (NetUtils.isNotEmpty(proxyConfig.host))) {// 有代理
					Proxy p = new Proxy(Proxy.Type.HTTP,
							new InetSocketAddress(proxyConfig.host, proxyConfig.port));
					conn = (HttpURLConnection) url.openConnection(p);
				} else {
					conn = (HttpURLConnection) url.openConnection();
				}
			}
			conn.setInstanceFollowRedirects(false); // 不自动处理跳转
			/* 请求键值对 */
			conn.setRequestProperty("Content-Type", "application/xml");
			conn.addRequestProperty("Accept-Encoding", "gzip,deflate");
			conn.setConnectTimeout(60000);
			conn.setReadTimeout(60000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);

			// 将请求参数xml写到流中
			output = conn.getOutputStream();
			
			String content = buildRequestXml();
			byte[] body = content.getBytes("UTF-8");
			output.write(body, 0, body.length);
			output.flush();
			
			// 获得响应码
			int responseCode = conn.getResponseCode();
			Log.d("SendAuthCodeUtils", "responseCode: " + responseCode);
			// 302 passes because redirects are not followed, so its body is read and parsed like a
			// 200; any other status ends here with onFailure("408").
			if (responseCode != 200 && responseCode != 302) {
				resultCode = "ERROR_SERVER";
				reportTimeout = true;
				return;
			}
			responseHeaders = conn.getHeaderFields();
			input = conn.getInputStream();
			// Gzip is found by searching the header map's text form, e.g.
			// {Content-Encoding=[gzip]} uppercased contains CONTENT-ENCODING=[GZIP].
			String headers = responseHeaders.toString();
			byte[] data;
			if (null != headers
					&& headers.toUpperCase().indexOf("CONTENT-ENCODING=[GZIP]") != -1) {
				data = StreamUtils.readGzipBytes(input);
			} else {
				data = StreamUtils.readBytes(input);
			}

			responseBody = new String(data, "UTF-8");
			
			parseResponse();
			
			// Set even when parseResponse reported a failure, because it catches its own errors.
			resultCode = "SUCCESS";
		} catch (Exception e) {
			e.printStackTrace();
			// reported once, as 408, by the finally block
			reportTimeout = true;
		} finally {
			Log.d("SendAuthCodeUtils", "finally start");
			if (null != input) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != output) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != conn) {
				conn.disconnect();
			}
			
			// Only the error paths set this flag; after a successful read parseResponse has
			// already made the one callback.
			if (reportTimeout) {
				callback.onFailure("408");
			}
		}
	}

	/**
	 * Needs a JSON object with a string code; invalid JSON or a missing code lands in the catch,
	 * and onFailure then gets the exception message, which may be null.
	 */
	private void parseResponse() {
		try {
			JSONObject object = new JSONObject(responseBody);
			String code = object.getString("code");
			if ("S_OK".equals(code)) {
				callback.onSuccess();
			} else {
				callback.onFailure(code);
			}
		} catch (Exception e) {
			e.printStackTrace();
			callback.onFailure(e.getMessage());
		}
	}

	/**
	 * Produces an object root holding four string elements named loginName, fv, clientId and
	 * version; only loginName varies, the other three are fixed.
	 */
	public String buildRequestXml() throws IllegalArgumentException,
	IllegalStateException, IOException {
		// 使用Android中的工具类
				XmlSerializer xmlSerializer = Xml.newSerializer();
				// 建立一个StringWriter对象
				StringWriter stringWriter = new StringWriter();
				// 设置文件，将XML文件内容输入到stringWriter中
				xmlSerializer.setOutput(stringWriter);
				// 设置头，开始文件
				xmlSerializer.startDocument("UTF-8", true);
				// 开始一个标签
				xmlSerializer.startTag(null, "object");

				xmlSerializer.startTag(null, "string").attribute("", "name", "loginName")
				.text(loginName).endTag(null, "string");
				xmlSerializer.startTag(null, "string").attribute("", "name", "fv")
				.text("66").endTag(null, "string");
				xmlSerializer.startTag(null, "string").attribute("", "name", "clientId")
				.text("10356").endTag(null, "string");
				xmlSerializer.startTag(null, "string").attribute("", "name", "version")
				.text("2.3.0").endTag(null, "string");
				// 结束标签
				xmlSerializer.endTag(null, "object");
				// 结束文件
				xmlSerializer.endDocument();
				// 输出文件字符串
		return stringWriter.toString();
	}
	
	private String loginName;
	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	/**
	 * Set once by the constructor and used without a null check, so newInstance needs a non-null
	 * callback.
	 */
	private AuthCodeCallback callback;
	
}
