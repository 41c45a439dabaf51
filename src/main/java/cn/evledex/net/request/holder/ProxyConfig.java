/*
 * Mutable host-and-port pair. RequestRunner uses it only when host is non-empty.
 */
package cn.evledex.net.request.holder;

/**
 * HTTP 代理的地址和端口
 */
public class ProxyConfig {

	public String host;

	public int port;
}
