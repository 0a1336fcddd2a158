/*
 * Finds the tile that holds a longitude/latitude at a zoom: transform projects the point to
 * fractional tile coordinates, and edge turns each into an index in 0..n-1.
 */
package com.talvafen.gmap;

// 地图片：球面墨卡托，每级 2^zoom x 2^zoom 片，x 自经度 -180 向东，y 自北边向南
public class Tile {

	private int x;

	private int y;

	private int zoom;

	public Tile(int x, int y, int zoom) {
		this.x = x;
		this.y = y;
		this.zoom = zoom;
	}

	// 经纬度所在的地图片，超出地图边缘的点归入边缘的片
	public static Tile transform(int zoom, Lnglat lnglat) {
		int n = 1 << zoom;
		double lat = Math.toRadians(lnglat.getLat());
		// Example: lng -0.1276 at zoom 10 gives 179.8724 / 360 * 1024 = 511.64, so x = 511.
		double x = (lnglat.getLng() + 180) / 360 * n;
		// At lat 0, log(tan 0 + 1 / cos 0) = log 1 = 0, so y = n / 2.
		double y = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * n;

		return new Tile(edge(x, n), edge(y, n), zoom);
	}

	private static int edge(double value, int n) {
		return (int) Math.max(0, Math.min(n - 1, Math.floor(value)));
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getZoom() {
		return zoom;
	}
}
