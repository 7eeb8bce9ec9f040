/*
 * Holds one map camera position (zoom, latitude, longitude, tilt, altitude), set in the
 * constructor and read through getters. The fields are package-private, so code in this package
 * can still change them directly.
 */
package com.zenlavik.fnmulticam.analysis;

public class MapViewport
{
	float zoom=0.0f;
	double latitude=0.0;
	double longitude=0.0;
	double tilt=0.0;
	double altitude=0.0;
	public MapViewport(float zoom, double latitude, double longitude, double tilt, double altitude)
	{
		this.zoom=zoom;
		this.latitude=latitude;
		this.longitude=longitude;
		this.tilt=tilt;
		this.altitude=altitude;
	}
	public double getAltitude()
	{
		return altitude;
	}
	public double getLatitude()
	{
		return latitude;
	}
	public double getTilt()
	{
		return tilt;
	}
	public double getLongitude()
	{
		return longitude;
	}
	public float getZoom()
	{
		return zoom;
	}
}
