/*
 * Loads settings from conf.txt at the classpath root into public static fields when the class is
 * first used, and finds the directory the program runs from. Keys given a default below fall back
 * to it when absent; the others stay null.
 */
package com.talvafen.gmap;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Properties;

public class Parameter {
	// 是否使用代理
	public static boolean IS_PROXY;

	// 代理地址
	public static String PROXY_ADDRESS;

	// 代理端口
	public static int PROXY_PORT;

	// 线程数
	public static int THREAD_COUNT = 1;

	// 每轮的图片数
	public static int ROUND_COUNT;

	// 是否覆盖
	public static boolean IS_OVERRIDE;

	// 下载文件存放目录
	public static String DOWNLOAD_DIR;

	// 级别
	public static int[] ZOOM;

	// 左上范围经纬度
	public static String LEFT_TOP_LNGLAT;

	// 右下范围经纬度
	public static String RIGHT_BOTTOM_LNGLAT;

	// 地图下载地址
	public static String DOWNLOAD_MAP_URL;

	// 加载参数
	static {
		// Any exception is printed and the fields not yet assigned keep their initial values, so a
		// missing ZOOM key makes split throw and leaves ZOOM and the three fields after it null.
		InputStream is = null;
		Properties properties = null;

		try {
			is = Parameter.class.getResourceAsStream("/conf.txt");

			properties = new Properties();
			properties.load(is);

			IS_PROXY = Boolean.parseBoolean(properties.getProperty("IS_PROXY",
					"false"));
			PROXY_ADDRESS = properties.getProperty("PROXY_ADDRESS");
			PROXY_PORT = Integer.parseInt(properties.getProperty("PROXY_PORT",
					"80"));
			THREAD_COUNT = Integer.parseInt(properties.getProperty(
					"THREAD_COUNT", "1"));
			ROUND_COUNT = Integer.parseInt(properties.getProperty(
					"ROUND_COUNT", "50"));

			IS_OVERRIDE = Boolean.parseBoolean(properties.getProperty(
					"IS_OVERRIDE", "false"));
			DOWNLOAD_DIR = properties.getProperty("DOWNLOAD_DIR");

			// ZOOM is a comma list such as "3, 4,5"; each part is trimmed before parsing.
			String[] zoom = properties.getProperty("ZOOM").split(",");
			ZOOM = new int[zoom.length];
			for (int i = 0, len = ZOOM.length; i < len; i++) {
				ZOOM[i] = Integer.parseInt(zoom[i].trim());
			}

			LEFT_TOP_LNGLAT = properties.getProperty("LEFT_TOP_LNGLAT");
			RIGHT_BOTTOM_LNGLAT = properties.getProperty("RIGHT_BOTTOM_LNGLAT");
			DOWNLOAD_MAP_URL = properties.getProperty("DOWNLOAD_MAP_URL");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}

			properties.clear();
		}
	}

	// 获取路径
	public static String getPath() {
		// The code source location is percent-decoded as UTF-8; for a jar such as
		// "/opt/app/gmap.jar" it is cut to "/opt/app/", otherwise the classes directory is used as
		// it is.
		URL url = Parameter.class.getProtectionDomain().getCodeSource()
				.getLocation();
		String filePath = null;
		try {
			filePath = URLDecoder.decode(url.getPath(), "utf-8");
		} catch (Exception e) {
		}
		if (filePath.endsWith(".jar")) {
			filePath = filePath.substring(0, filePath.lastIndexOf("/") + 1);
		}
		return new File(filePath).getAbsolutePath();
	}

	public static void main(String[] args) {
		System.out.println(DOWNLOAD_DIR);
		System.out.println(DOWNLOAD_MAP_URL);
		System.out.println(getPath());
	}
}
