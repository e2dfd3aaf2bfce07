/*
 * Holds a map route for a place group and section: name, dates, stroke style and a path kept as a
 * serialized double[][] of [latitude, longitude] rows. The path comes in from JSON through
 * setPath, which swaps the [longitude, latitude] input order, or directly as an array. Reads turn
 * the rows into Google Maps LatLng for getPathList and into Mapbox LatLng for the offline methods,
 * where length sums meters and lengthString shows kilometers.
 */
package com.pelretec.panda.model;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

@DatabaseTable(daoClass = RouteDao.class, tableName = "routes")
public class Route extends TTUniqueIdObject {
	
	public static final String COLUMN_UUID = "uuid";
	public static final String COLUMN_GROUPID = "group";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_ACTIVE = "active";
	public static final String COLUMN_CREATED = "created";
	public static final String COLUMN_UPDATED = "updated";
	public static final String COLUMN_STROKECOLOR = "strokeColor";
	public static final String COLUMN_LINEWIDTH = "lineWidth";
	public static final String COLUMN_DASHPATTERN = "dashPattern";
	public static final String COLUMN_PATH = "serializedPathArray";
	public static final String COLUMN_SECTION = "section";
	
	
	@SerializedName("uuid")
	@DatabaseField(columnName = COLUMN_UUID)
	public String uuid;
	
	@DatabaseField(columnName = COLUMN_GROUPID, foreign = true)
	public PlaceGroup group;
	
	@SerializedName(Route.COLUMN_NAME)
	@DatabaseField(columnName = Route.COLUMN_NAME)
	public String name;	
	
	@SerializedName(Route.COLUMN_ACTIVE)
	@DatabaseField(columnName = Route.COLUMN_ACTIVE)
	public boolean active;
	
	@SerializedName(Route.COLUMN_CREATED)
	@DatabaseField(columnName = Route.COLUMN_CREATED)
	public Date created;
	
	@SerializedName(Route.COLUMN_UPDATED)
	@DatabaseField(columnName = Route.COLUMN_UPDATED)
	public Date updated;
	
	@DatabaseField(columnName = Route.COLUMN_STROKECOLOR)
	protected int strokeColor;
	
	@SerializedName("line_width")
	@DatabaseField(columnName = Route.COLUMN_LINEWIDTH)
	public double lineWidth;
	
	@SerializedName("line_dash_pattern")
	@DatabaseField(columnName = Route.COLUMN_DASHPATTERN)
	protected String dashPattern;
	
	/**
	 * Stored as one serialized column; each row holds latitude at index 0 and longitude at index
	 * 1, which every reader below depends on.
	 */
	@DatabaseField(columnName = Route.COLUMN_PATH, dataType = DataType.SERIALIZABLE)
	protected double[][] pathArray;
	
	@DatabaseField(columnName = COLUMN_SECTION, foreign = true)
	public TTSection section;
	
	/**
	 * Null or empty input leaves the current path untouched. Example: [[13.4, 52.5], "x"] becomes
	 * {{52.5, 13.4}, {0.0, 0.0}}, since an entry that is not an array, or a missing number, yields
	 * 0.0.
	 */
	public void setPath(JSONArray pathJsonArray) {
		if ((pathJsonArray != null) && (pathJsonArray.length() > 0)) {
			double[][] path = new double[pathJsonArray.length()][2];
			JSONArray coordPairArray;
			double lat = 0.0, lon = 0.0;
			
			for (int i = 0; i < pathJsonArray.length(); i++) {
				// Reset for each point so an unreadable pair does not inherit the previous point's
				// values.
				lat = 0.0;
				lon = 0.0;
				coordPairArray = pathJsonArray.optJSONArray(i);
				
				// points are given as [longitude, latitude]
				if (coordPairArray != null) {
					lat = coordPairArray.optDouble(1, 0.0);
					lon = coordPairArray.optDouble(0, 0.0);
				}
				
				path[i][0] = lat;
				path[i][1] = lon;
			}
			
			this.setPath(path);
		}		
	}
	
	public void setPath(double[][] path) {		
		pathArray = path;
	}
	
	/**
	 * Null when no path is stored; otherwise Arrays.asList gives a fixed-size list over a fresh
	 * array, so add and remove throw UnsupportedOperationException.
	 */
	public List<LatLng> getPathList() {
		LatLng[] pathArrayLatLng = getPathArrayLatLng();
		
		List<LatLng> pathList = null;
		
		if (pathArrayLatLng != null) {
			pathList = Arrays.asList(pathArrayLatLng);
		}
		
		return pathList;
	}
	
	/**
	 * Returns the stored array itself, so a caller's changes alter this route's path.
	 */
	public double[][] getPathArray() {
		return pathArray;
	}
	
	/**
	 * Expects [r, g, b] or [r, g, b, a]; with only three entries the color is opaque.
	 */
	public void setStrokeColor(JSONArray colorArray) {
		// Fewer than three entries leave the color unchanged. Example: [255, 128, 0, 128] gives a
		// half-transparent orange through Color.argb(128, 255, 128, 0); a non-numeric entry reads
		// as 0.
		if ((colorArray != null) && (colorArray.length() >= 3)) {
			int red = colorArray.optInt(0);
			int green = colorArray.optInt(1);
			int blue = colorArray.optInt(2);
			int alpha = colorArray.optInt(3, 255);
			
			int strokeColor = Color.argb(alpha, red, green, blue);
			setStrokeColor(strokeColor);
		}
	}
	
	public void setStrokeColor(int strokeColor) {
		this.strokeColor = strokeColor;
	}
	
	public int getStrokeColor() {
		return strokeColor;
	}
	
	@Override
	public String toString() {
		// Prints the parent group's id field, not its _id.
		return String.format("Route: %s; parent group: %s", name, Integer.toString(group.id));
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setLineWidth(double lineWidth) {
		this.lineWidth = lineWidth;
	}
	
	public void setDashPattern(String dashPattern) {
		this.dashPattern = dashPattern;
	}
	
	// OFFLINE
	
	public String lengthString() {
		// Rounds to whole kilometers: 2400 m gives "2km", and anything under 500 m gives "0km".
		float lengthInMeter = this.length();
		float lengthInKM = lengthInMeter / 1000;
		
		return String.format("%.0fkm", lengthInKM);
	}
	
	/**
	 * Adds distanceTo between each point and the one before it, in meters as Mapbox reports them.
	 * The first step measures the start point to itself and adds 0; an empty path skips the loop
	 * and returns 0.
	 */
	public float length() {
		float length = 0.0f;
		
		com.mapbox.mapboxsdk.geometry.LatLng prevLatLng = this.getOfflineStartLatLng();
		
		for (com.mapbox.mapboxsdk.geometry.LatLng currentLatLng : this.getOfflinePathArray()) {
			float distance = (float) currentLatLng.distanceTo(prevLatLng);
			length += distance;
			
			prevLatLng = currentLatLng;
		}
		
		return length;
	}
	
	/**
	 * Null for an empty or missing path. Each call to getOfflinePathArray rebuilds the list from
	 * pathArray, so this builds it twice.
	 */
	public com.mapbox.mapboxsdk.geometry.LatLng getOfflineStartLatLng() {		
		com.mapbox.mapboxsdk.geometry.LatLng startLatLng = null;
		
		if (this.getOfflinePathArray().size() > 0) {
			startLatLng = this.getOfflinePathArray().get(0);
		}
		
		return startLatLng;
	}
	
	/**
	 * Returns a new list every time, empty when no path is stored, so edits to it never reach
	 * pathArray.
	 */
	public ArrayList<com.mapbox.mapboxsdk.geometry.LatLng> getOfflinePathArray() {
		ArrayList<com.mapbox.mapboxsdk.geometry.LatLng> pathArray = new ArrayList<com.mapbox.mapboxsdk.geometry.LatLng>();
		com.mapbox.mapboxsdk.geometry.LatLng[] pathArrayLatLng = this.getOfflinePathArrayLatLng();
		
		if (pathArrayLatLng != null) {
			for (com.mapbox.mapboxsdk.geometry.LatLng latLng : pathArrayLatLng) {
				pathArray.add(new com.mapbox.mapboxsdk.geometry.LatLng(latLng.getLatitude(), latLng.getLongitude()));
			}
		}
		
		return pathArray;
	}
	
	/**
	 * Array.getLength equals pathArray.length here; each row needs at least two entries, which
	 * rows from the JSON setPath always have.
	 */
	public LatLng[] getPathArrayLatLng() {
		LatLng[] pathArrayLatLng = null;
		
		if (pathArray != null) {
			int arrayLength = Array.getLength(pathArray);
			pathArrayLatLng = new LatLng[arrayLength];
			
			for (int i = 0; i < pathArray.length; i++) {
				LatLng latLng = new LatLng(pathArray[i][0], pathArray[i][1]);
				pathArrayLatLng[i] = latLng;
			}
		}
		
		return pathArrayLatLng;
	}
	
	/**
	 * Same conversion as getPathArrayLatLng but into Mapbox LatLng for the offline methods; null
	 * when no path is stored.
	 */
	public com.mapbox.mapboxsdk.geometry.LatLng[] getOfflinePathArrayLatLng() {
		com.mapbox.mapboxsdk.geometry.LatLng[] pathArrayLatLng = null;
		
		if (pathArray != null) {
			int arrayLength = Array.getLength(pathArray);
			pathArrayLatLng = new com.mapbox.mapboxsdk.geometry.LatLng[arrayLength];
			
			for (int i = 0; i < pathArray.length; i++) {
				com.mapbox.mapboxsdk.geometry.LatLng latLng = new com.mapbox.mapboxsdk.geometry.LatLng(pathArray[i][0], pathArray[i][1]);
				pathArrayLatLng[i] = latLng;
			}
		}
		
		return pathArrayLatLng;
	}
	
}
