/*
 * Reads an InputStream to its end into a byte array, optionally through gzip. Neither method
 * closes the stream, so the caller must.
 */
package cn.evledex.net.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class StreamUtils {

	/**
	 * 读取整个响应体
	 */
	public static byte[] readBytes(InputStream input) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = input.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	/**
	 * 读取并解压 gzip 编码的响应体
	 */
	public static byte[] readGzipBytes(InputStream input) throws IOException {
		// GZIPInputStream reads the gzip header when it is constructed and throws if the data is
		// not gzip.
		return readBytes(new GZIPInputStream(input));
	}
}
