/*
 * Fetches one URL into one file, with overwrite and proxy switches read from Parameter. Because
 * url and path are ThreadLocal, a thread must call setUrl, setPath and then start itself, and
 * start reads only that thread's values.
 */
package com.talvafen.gmap;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;

// 下载一张图片到文件；GMap 的各线程共用一个对象，地址和路径按线程保存
public class Download {

	// 下载地址
	private ThreadLocal<String> url = new ThreadLocal<String>();

	// 存储路径
	private ThreadLocal<String> path = new ThreadLocal<String>();

	public void setUrl(String url) {
		this.url.set(url);
	}

	public void setPath(String path) {
		this.path.set(path);
	}

	// 下载，失败时抛出异常
	public void start() throws Exception {
		File file = new File(path.get());
		// 已存在的文件不覆盖，除非 IS_OVERRIDE
		if (file.exists() && !Parameter.IS_OVERRIDE) {
			return;
		}

		URL address = new URL(url.get());
		URLConnection connection = Parameter.IS_PROXY ? address
				.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
						Parameter.PROXY_ADDRESS, Parameter.PROXY_PORT)))
				: address.openConnection();

		byte[] data;
		// The whole body is read before the file or its folders are touched, so a failed request
		// throws and leaves no file behind.
		try (InputStream is = connection.getInputStream()) {
			data = is.readAllBytes();
		}

		// getAbsoluteFile keeps getParentFile from being null for a bare relative name.
		file.getAbsoluteFile().getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}
}
