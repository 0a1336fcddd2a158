// 替身：代替在线地图片服务器（本机无法访问）。本机 127.0.0.1 上的小服务器，
// GET /{z}/{x}/{y}.png 返回当场画出的 256x256 PNG，画有片的边框和 z/x/y；
// x、y 超出 0..2^z-1 或路径格式不对时返回 404。
// 启动：java stubs/TileServer.java [端口]，端口默认 8088。
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TileServer {

	private static final Pattern PATH = Pattern.compile("/(\\d{1,2})/(\\d{1,10})/(\\d{1,10})\\.png");

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", TileServer::handle);
		server.setExecutor(Executors.newFixedThreadPool(8));
		server.start();
		System.out.println("tile server on http://127.0.0.1:" + port + "/{z}/{x}/{y}.png");
	}

	private static void handle(HttpExchange exchange) throws java.io.IOException {
		try (exchange) {
			Matcher m = PATH.matcher(exchange.getRequestURI().getPath());
			int z = m.matches() ? Integer.parseInt(m.group(1)) : 99;
			long n = z <= 31 ? 1L << z : 0;
			long x = n > 0 ? Long.parseLong(m.group(2)) : -1;
			long y = n > 0 ? Long.parseLong(m.group(3)) : -1;
			if (x < 0 || x >= n || y < 0 || y >= n) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			byte[] png = draw(m.group(1) + "/" + x + "/" + y);
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			exchange.sendResponseHeaders(200, png.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(png);
			}
		}
	}

	// 画一张片：浅色底、边框、居中的 z/x/y
	private static byte[] draw(String name) throws java.io.IOException {
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0xEE, 0xF2, 0xE6));
		g.fillRect(0, 0, 256, 256);
		g.setColor(Color.GRAY);
		g.drawRect(0, 0, 255, 255);
		g.setColor(Color.DARK_GRAY);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
		int width = g.getFontMetrics().stringWidth(name);
		g.drawString(name, (256 - width) / 2, 134);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
