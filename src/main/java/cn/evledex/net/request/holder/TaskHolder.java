/*
 * Eager singleton returning proxy settings from its provider, or null when no provider is set.
 */
package cn.evledex.net.request.holder;

public class TaskHolder {
	
	private ProxyProvider proxyProvider;
	
	private static final TaskHolder INSTANCE = new TaskHolder();
	
	private TaskHolder() {
		
	}
	
	public static final TaskHolder getInstance() {
		return INSTANCE;
	}
	
	public final ProxyConfig getProxyConfig() {
		return proxyProvider != null ? proxyProvider.getProxyConfig() : null;
	}

}
