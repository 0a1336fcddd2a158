/*
 * Holds one point in degrees, set only by the constructor and read by Tile.transform.
 */
package com.talvafen.gmap;

// 经纬度
public class Lnglat {

	// 经度
	private double lng;

	// 纬度
	private double lat;

	public Lnglat(double lng, double lat) {
		this.lng = lng;
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public double getLat() {
		return lat;
	}
}
