/*
 * Requests the dispatch script for the current session. init picks the endpoint and appends the
 * session id, prepare sets the Cookie entry, and the fixed XML body asks for a browser login;
 * execute does not read the response.
 */
package cn.evledex.cloudpocket.entity;

import android.util.Log;

import cn.evledex.cloudpocket.common.CookieConfig;
import cn.evledex.net.request.Request;
import cn.evledex.net.request.RequestCallback;

/**
 * 获取分发地址
 */
public class DispatchUrlEntity extends Request {
	private static boolean useTestServer = false;
	private static boolean useDevServer = false;
	private static boolean useStagingServer = false;

	public DispatchUrlEntity(RequestCallback callback) {
		super(callback);
	}

	@Override
	protected void init() {
		url = "https://web.portal.example/self/app.js?sid=" + CookieConfig.getSid();
		// Dev wins over test, and test over staging; with all three flags false the default
		// address stays.
		if (useDevServer) {
			url = "https://tablet.portal-dev.example:8082/self/app.js?sid=" + CookieConfig.getSid();
		} else if (useTestServer) {
			url = "http://tablet.portal-test.example:18082/self/app.js?sid=" + CookieConfig.getSid();
		} else if (useStagingServer) {
			url = "https://tablet.portal-staging.example/self/app.js?sid=" + CookieConfig.getSid();
		}
		// sid 不写入日志
		Log.d("DispatchUrlEntity", "DispatchUrlEntity:url:" + url.replaceAll("sid=[^&]*", "sid=***"));

		Log.i("DispatchUrlEntity", "url: " + url.replaceAll("sid=[^&]*", "sid=***"));
	}

	@Override
	protected void prepare() {
		Log.i("DispatchUrlEntity", "initHttpHeader");
		// Clearing first leaves Cookie as the only entry, even if prepare runs more than once.
		params.clear();
		String cookie = CookieConfig.getCookie();

		Log.i("DispatchUrlEntity", "cookie2: [hidden]");

		params.put("Cookie", cookie);
	}

	@Override
	public String getRequestBody() {
		String sendData = "<object><string name=\"action\">browserlogin</string></object>";
		Log.d("DispatchUrlEntity", String.format("sendData:%s", sendData));
		return sendData;
	}

	@Override
	public void execute() {
	}
}
