/*
 * Checks the downloader in parts and end to end. Tile.transform and GMap.size are checked with
 * fixed coordinates, and Download is fed file: URLs from a TemporaryFolder. In the GMap test, a
 * local HttpServer on a free port sends each request's path back as the body.
 * Parameter.IS_OVERRIDE is a shared static, so the test that sets it restores it in finally.
 */
package com.talvafen.gmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class GMapTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// 命令行下载：多线程把每片存到 path/tiles/z/x/y.png，服务器没有的片计入失败
	@Test
	public void downloadsEachTileToItsOwnFile() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when the URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.getBytes(StandardCharsets.UTF_8);
			// Echoing the path lets each file's content show which URL filled it, and the single
			// 404 path is the one failure expected.
			exchange.sendResponseHeaders(path.equals("/11/1686/776.png") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			GMap gmap = new GMap();
			gmap.setThread(4);
			gmap.setRound(2);
			gmap.setZoom(new int[] { 10, 11 });
			// At zoom 10 these corners give x 842..843 and y 387..388, which is four tiles. Zoom
			// 11 gives x 1685..1686 and y 775..776, four more, for the total of 8.
			gmap.setTop("116.30,39.98");
			gmap.setBottom("116.48,39.86");
			gmap.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/${z}/${x}/${y}.png");
			gmap.setPath(folder.getRoot().getPath() + "/");
			gmap.start();
			// Waits up to 30 seconds for the pool to terminate before the counts and files are
			// checked.
			gmap.getPool().awaitTermination(30, TimeUnit.SECONDS);

			assertEquals(8, gmap.getTotal());
			assertEquals(1, gmap.getFailed());
			String[] tiles = { "10/842/387", "10/842/388", "10/843/387", "10/843/388", "11/1685/775",
					"11/1685/776", "11/1686/775" };
			for (String tile : tiles) {
				File file = new File(folder.getRoot(), "tiles/" + tile + ".png");
				assertEquals("/" + tile + ".png", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			}
			assertFalse(new File(folder.getRoot(), "tiles/11/1686/776.png").exists());
		} finally {
			server.stop(0);
		}
	}

	// 西北角对应较小的 x、y；地图边缘的点归入边缘的片
	@Test
	public void transformsLnglatToTile() {
		// At zoom 2, n = 4. Lng 180 gives x = 4, which is clamped to 3. Lng -400 gives a negative
		// x, which is clamped to 0.
		int[][] expected = { { 0, 0 }, { 3, 3 }, { 511, 340 }, { 0, 3 } };
		Tile[] tiles = { Tile.transform(2, new Lnglat(-180, 85.05)), Tile.transform(2, new Lnglat(180, -85.05)),
				Tile.transform(10, new Lnglat(-0.1276, 51.5072)), Tile.transform(2, new Lnglat(-400, -90)) };
		for (int i = 0; i < tiles.length; i++) {
			assertArrayEquals(expected[i], new int[] { tiles[i].getX(), tiles[i].getY() });
		}
	}

	// 数量两端都算：每级 (x 差 + 1) * (y 差 + 1)
	@Test
	public void sizeCountsTilesOfEveryZoom() {
		GMap gmap = new GMap();
		gmap.setZoom(new int[] { 0, 2, 12 });
		gmap.setTop("116.30, 39.98");
		gmap.setBottom("116.48, 39.86");
		// Zoom 0 has one tile, and at zoom 2 both corners fall in one tile. At zoom 12, x runs
		// from 3371 to 3373, three columns, so 9 means three rows.
		assertEquals(1 + 1 + 9, gmap.size());
	}

	// 已存在的文件不覆盖，除非 IS_OVERRIDE
	@Test
	public void downloadKeepsExistingFileUnlessOverride() throws Exception {
		File source = folder.newFile("source.png");
		Files.write(source.toPath(), "new".getBytes());
		File target = new File(folder.getRoot(), "a/b/c.png");
		Download download = new Download();
		// A file: URL lets Download run with no network, since URLConnection also opens local
		// files.
		download.setUrl(source.toURI().toString());
		download.setPath(target.getPath());
		download.start();
		assertEquals("new", new String(Files.readAllBytes(target.toPath())));

		Files.write(target.toPath(), "old".getBytes());
		// The target now exists, so start returns before opening the URL and "old" stays.
		download.start();
		assertEquals("old", new String(Files.readAllBytes(target.toPath())));

		Parameter.IS_OVERRIDE = true;
		try {
			download.start();
		} finally {
			// Restoring the static keeps the other tests running with overwrite off.
			Parameter.IS_OVERRIDE = false;
		}
		assertEquals("new", new String(Files.readAllBytes(target.toPath())));
	}

	// 各线程共用一个 Download，地址和路径按线程保存
	@Test
	public void downloadKeepsUrlAndPathPerThread() throws Exception {
		File a = folder.newFile("a.txt");
		File b = folder.newFile("b.txt");
		Files.write(a.toPath(), "a".getBytes());
		Files.write(b.toPath(), "b".getBytes());
		Download download = new Download();
		download.setUrl(a.toURI().toString());
		download.setPath(a.getPath() + ".png");
		Thread other = new Thread(() -> {
			download.setUrl(b.toURI().toString());
			download.setPath(b.getPath() + ".png");
		});
		other.start();
		other.join();
		// The other thread set only its own copies, so this start still uses a's URL and path.
		download.start();
		assertEquals("a", new String(Files.readAllBytes(new File(a.getPath() + ".png").toPath())));
	}
}
