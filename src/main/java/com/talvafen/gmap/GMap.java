/*
 * Downloads map tile images for a rectangle given by two corner coordinates, over a list of zoom
 * levels. The setters must be called before start or size. Both methods parse the top and bottom
 * strings and turn each corner into tile indices for each zoom with Tile.transform. start walks
 * every tile in each inclusive x/y range, groups the tiles into batches of round and gives each
 * batch as one task to a fixed pool of thread workers. Each worker fills in the URL template,
 * builds a file path and runs the one Download object held here; the completed and failed counters
 * are shared by all workers behind their locks.
 */
package com.talvafen.gmap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class GMap {

	// 线程池
	private ExecutorService pool;

	// 已完成
	private int current = 0;

	// 失败数
	private int failed = 0;

	// 总数
	private int total = 0;

	// 已完成锁
	private ReentrantReadWriteLock currentLock = new ReentrantReadWriteLock();

	// 失败锁
	private ReentrantReadWriteLock failedLock = new ReentrantReadWriteLock();

	// 下载类
	private Download download;

	// 存储路径
	private String path;

	// 下载地址
	private String url;

	// 线程数
	private int thread = 1;

	// 每轮的地图片数
	private int round = 50;

	// 级别
	private int[] zoom;

	// 左上范围经纬度
	private String top;

	// 右下范围经纬度
	private String bottom;

	public GMap() {
		download = new Download();
	}

	public GMap(Download download) {
		this.download = download;
	}

	// 已完成+1
	public int addCurrent() {
		// Increments and reads in one locked step, so each worker prints its own progress number
		// even when tasks finish together.
		int count = 0;
		synchronized (currentLock.writeLock()) {
			try {
				currentLock.writeLock().lock();
				current += 1;
				count = current;
			} finally {
				currentLock.writeLock().unlock();
			}
		}

		return count;
	}

	// 失败+1
	public void addFailed() {
		synchronized (failedLock.writeLock()) {
			try {
				failedLock.writeLock().lock();
				failed += 1;
			} finally {
				failedLock.writeLock().unlock();
			}
		}
	}

	// 获取失败数
	public int getFailed() {
		int count = 0;
		synchronized (failedLock.readLock()) {
			try {
				failedLock.readLock().lock();
				count = failed;
			} finally {
				failedLock.readLock().unlock();
			}
		}

		return count;
	}

	// 启动下载
	public void start() {
		// Each start makes a new pool and zeroes the counters, so the object can run again after
		// an earlier pool was shut down.
		pool = Executors.newFixedThreadPool(thread);
		current = 0;
		failed = 0;
		total = 0;

		// 获取左上范围经纬度
		String[] lnglat = top.split(",");
		// Each corner string is split on its comma; text that is not a number, or has no comma,
		// makes this throw before any task is queued.
		Lnglat left = new Lnglat(Double.parseDouble(lnglat[0].trim()),
				Double.parseDouble(lnglat[1].trim()));

		// 获取右下范围经纬度
		lnglat = bottom.split(",");
		Lnglat right = new Lnglat(Double.parseDouble(lnglat[0].trim()),
				Double.parseDouble(lnglat[1].trim()));

		download(zoom, left, right);
	}

	// 获取要下载的数量
	public int size() {
		// 获取左上范围经纬度
		String[] lnglat = top.split(",");
		Lnglat left = new Lnglat(Double.parseDouble(lnglat[0].trim()),
				Double.parseDouble(lnglat[1].trim()));

		// 获取右下范围经纬度
		lnglat = bottom.split(",");
		Lnglat right = new Lnglat(Double.parseDouble(lnglat[0].trim()),
				Double.parseDouble(lnglat[1].trim()));

		return downloadSize(zoom, left, right);
	}

	// 获取要下载的数量
	private int downloadSize(int[] zoom, Lnglat left, Lnglat right) {
		int size = 0;
		// For each zoom the count is the inclusive width times height in tiles; corners at tiles
		// (10,20) and (12,21) give (12-10+1)*(21-20+1)=6, and the counts of all levels are summed.
		for (int i = 0, len = zoom.length; i < len; i++) {
			Tile top = Tile.transform(zoom[i], left);
			Tile bottom = Tile.transform(zoom[i], right);

			size += (bottom.getX() - top.getX() + 1)
					* (bottom.getY() - top.getY() + 1);
		}

		return size;
	}

	// map各级别图片
	private void download(int[] zoom, Lnglat left, Lnglat right) {

		// 获取tile
		total = downloadSize(zoom, left, right);
		System.out.println(new StringBuilder("下载tile数量:").append(total));
		System.out.println(new StringBuilder("下载大小:").append(total * 22)
				.append("k, ").append(total * 22 / 1024).append("M, ")
				.append(total * 22 / 1024 / 1024).append("G"));
		// tileSize is not reset between zoom levels, so one batch can hold tiles from several
		// levels.
		List<Tile> tiles = new ArrayList<Tile>();
		int tileSize = 0;
		for (int i = 0, len = zoom.length; i < len; i++) {
			Tile top = Tile.transform(zoom[i], left);
			Tile bottom = Tile.transform(zoom[i], right);

			for (int x = top.getX(); x <= bottom.getX(); x++) {
				for (int y = top.getY(); y <= bottom.getY(); y++) {
					tiles.add(new Tile(x, y, zoom[i]));
					tileSize += 1;

					// With round 50 and 120 tiles, tasks of 50 and 50 are sent here and the last
					// 20 by the remainder check after the loops; a round of 0 or less sends every
					// tile as its own batch.
					if (tileSize >= round) {
						tileSize = 0;
						download(tiles);
					}
				}
			}
		}

		if (tileSize != 0) {
			tileSize = 0;
			download(tiles);
		}

		// 全部任务提交后关闭线程池
		pool.shutdown();
	}

	// 多线程下载
	private void download(List<Tile> tiles) {

		// The array gives the task its own copy, so the caller can clear and refill the list
		// without changing this batch.
		final Tile[] batch = tiles.toArray(new Tile[0]);
		tiles.clear();

		pool.execute(new Runnable() {
			@Override
			public void run() {
				for (int i = 0, len = batch.length; i < len; i++) {
					// 下载图片
					try {
						// The completed counter goes up before the download is tried, so it counts
						// tiles started, failed ones included.
						System.out.println(new StringBuilder("进度：").append("第 ")
								.append(addCurrent()).append(" 个，").append("总 ")
								.append(total).append(" 个，").append("失败 ")
								.append(getFailed()).append(" 个"));

						download(batch[i]);
					} catch (Exception e) {
						addFailed();
						System.out.println(new StringBuilder("下载失败:x(")
								.append(batch[i].getX()).append("),y(")
								.append(batch[i].getY()).append("),z(")
								.append(batch[i].getZoom()).append(")"));
						e.printStackTrace();
					}
				}
			}
		});
	}

	// 下载图片
	private void download(Tile tile) throws Exception {
		download.setUrl(transformURL(url, tile));
		// Files go to path/tiles/zoom/x/y.png and doubled slashes are collapsed, so path "/data/"
		// with x 5, y 2, zoom 3 gives "/data/tiles/3/5/2.png".
		download.setPath(new StringBuilder(String.valueOf(path)).append("/tiles/")
				.append(tile.getZoom()).append("/").append(tile.getX())
				.append("/").append(tile.getY()).append(".png").toString()
				.replace("//", "/"));
		download.start();
	}

	// 格式化URL
	public static String transformURL(String str, Tile tile) {
		// Every occurrence of each placeholder is replaced, so ".../${z}/${x}/${y}" with x 5, y 2,
		// zoom 3 becomes ".../3/5/2".
		str = str.replace("${x}", String.valueOf(tile.getX()));
		str = str.replace("${y}", String.valueOf(tile.getY()));
		str = str.replace("${z}", String.valueOf(tile.getZoom()));

		return str;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getRound() {
		return round;
	}

	public void setRound(int round) {
		this.round = round;
	}

	public int getThread() {
		return thread;
	}

	public void setThread(int thread) {
		this.thread = thread;
	}

	public int[] getZoom() {
		return zoom;
	}

	public void setZoom(int[] zoom) {
		this.zoom = zoom;
	}

	public String getBottom() {
		return bottom;
	}

	public void setBottom(String bottom) {
		this.bottom = bottom;
	}

	public String getTop() {
		return top;
	}

	public void setTop(String top) {
		this.top = top;
	}

	public int getCurrent() {
		return current;
	}

	public int getTotal() {
		return total;
	}

	public static void main(String[] args) {
		GMap gmap = new GMap();
		gmap.setThread(Parameter.THREAD_COUNT);
		gmap.setRound(Parameter.ROUND_COUNT);
		gmap.setZoom(Parameter.ZOOM);
		gmap.setTop(Parameter.LEFT_TOP_LNGLAT);
		gmap.setBottom(Parameter.RIGHT_BOTTOM_LNGLAT);
		gmap.setUrl(Parameter.DOWNLOAD_MAP_URL);
		gmap.setPath(Parameter.DOWNLOAD_DIR);

		gmap.start();
	}

	public ExecutorService getPool() {
		return pool;
	}
}
