/*
 * Lets the proxy be chosen at the moment of each call. Callers must handle a null result.
 */
package cn.evledex.net.request.holder;

/**
 * 提供当前要使用的代理，没有代理时返回 null
 */
public interface ProxyProvider {

	ProxyConfig getProxyConfig();
}
