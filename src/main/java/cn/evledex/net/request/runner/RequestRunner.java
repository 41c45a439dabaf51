/*
 * Sends one Request over HttpURLConnection, directly or through the HTTP proxy from TaskHolder. It
 * writes the outcome into the request's public fields for code that reads them after doRequest.
 */
package cn.evledex.net.request.runner;

import cn.evledex.net.request.Request;
import cn.evledex.net.request.RequestTask;
import cn.evledex.net.request.holder.ProxyConfig;
import cn.evledex.net.request.holder.TaskHolder;
import cn.evledex.net.util.NetUtils;
import cn.evledex.net.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;

/**
 * POSTs request.getRequestBody() to request.url, with request.params as headers. On HTTP 200 the
 * body and headers are stored on the request, its status becomes "SUCCESS" and it parses the body
 * through execute(). Any other answer leaves "ERROR_SERVER", an IOException "ERROR_NETWORK".
 */
public class RequestRunner extends RequestTask {

	public RequestRunner(Request request) {
		super(request);
	}

	@Override
	protected void doRequest() throws IOException {
		URL url = new URL(request.url);
		// 与 LoginUtils 相同：有代理配置时走 HTTP 代理
		ProxyConfig proxyConfig = TaskHolder.getInstance().getProxyConfig();
		HttpURLConnection conn;
		// A missing or empty host means a direct connection. The port is used exactly as
		// configured.
		if (proxyConfig != null && NetUtils.isNotEmpty(proxyConfig.host)) {
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyConfig.host, proxyConfig.port));
			conn = (HttpURLConnection) url.openConnection(proxy);
		} else {
			conn = (HttpURLConnection) url.openConnection();
		}
		try {
			// Each entry of request.params becomes a request header, not a form field. Headers,
			// timeouts and the method must all be set before getOutputStream opens the connection.
			for (Map.Entry<String, String> header : request.params.entrySet()) {
				conn.addRequestProperty(header.getKey(), header.getValue());
			}
			conn.setConnectTimeout(15 * 1000);
			conn.setReadTimeout(15 * 1000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// The body goes out as UTF-8 bytes, and an IOException anywhere in this block leaves
			// doRequest.
			byte[] body = request.getRequestBody().getBytes("UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();

			request.responseCode = conn.getResponseCode();
			// On a non-200 answer no headers or body are read, but the finally block still
			// disconnects.
			if (request.responseCode != HttpURLConnection.HTTP_OK) {
				request.status = "ERROR_SERVER";
				return;
			}
			request.responseHeaders = conn.getHeaderFields();
			InputStream in = conn.getInputStream();
			// The body is unpacked only when the server declares Content-Encoding gzip.
			byte[] data = "gzip".equalsIgnoreCase(conn.getContentEncoding())
					? StreamUtils.readGzipBytes(in) : StreamUtils.readBytes(in);
			in.close();
			request.result = new String(data, "UTF-8");
			request.status = "SUCCESS";
			// execute runs only after result and status are set, so parsing sees the finished
			// response.
			request.execute();
		} finally {
			conn.disconnect();
		}
	}

	@Override
	protected void handleError(IOException e) {
		e.printStackTrace();
		// Marks the request as a network failure. responseCode and result keep whatever they
		// already held.
		request.status = "ERROR_NETWORK";
	}
}
