/*
 * Abstract base for a server request: subclasses supply init, prepare, execute and the body, while
 * public fields carry URL, parameters and response state that a RequestTask fills before
 * notifyListener passes the object to its callback.
 */
package cn.evledex.net.request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * this class is used to build request structure for requesting server.
 * 
 */
public abstract class Request {

	private RequestCallback listener;
	
	public String url;
	
	public String status = "WAIT";
	
	public String result;
		
	public int responseCode;
	
	public Map<String, String> params;
	
	public Map<String, List<String>> responseHeaders;

	public abstract String getRequestBody();
	
	public Request(RequestCallback listener) {
		this.listener = listener;
		// init runs before params and responseHeaders exist, so an override using them sees null;
		// status already holds "WAIT".
		init();
		params = new HashMap<String, String>();
		responseHeaders = new HashMap<String, List<String>>();
	}

	protected abstract void init();

	protected abstract void prepare();

	public abstract void execute();

	public final void notifyListener() {
		if (listener != null) {
			listener.onResult(this);
		}
	}
}
