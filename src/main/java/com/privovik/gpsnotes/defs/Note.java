/*
 * Holds one note's values in memory as plain fields with getters and setters; nothing is checked
 * or converted here. Position and motion are doubles, although the t_notes table stores them as
 * text. The date-times are kept as text that is already formatted for display.
 */
package com.privovik.gpsnotes.defs;

/**
 * One geotagged note, as stored in t_notes by NoteDBHelper.
 */
public class Note {
	/**
	 * The table's row id; 0 until it is set.
	 */
	private int id;
	/**
	 * Local and UTC date-time as display text, for example "12/16/26 10:00 AM". The text is never
	 * parsed here.
	 */
	private String lDateTime;
	private String uDateTime;
	private double latitude;
	private double longitude;
	private double bearing;
	/**
	 * Speed in metres per second and accuracy in metres. The detail screen converts them to the
	 * chosen units.
	 */
	private double speed;
	private double accuracy;
	private String provider;
	private String title;
	private String note;
	/**
	 * Null when the note has no photo.
	 */
	private String photoPath;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLDateTime() {
		return lDateTime;
	}

	public void setLDateTime(String lDateTime) {
		this.lDateTime = lDateTime;
	}

	public String getUDateTime() {
		return uDateTime;
	}

	public void setUDateTime(String uDateTime) {
		this.uDateTime = uDateTime;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getBearing() {
		return bearing;
	}

	public void setBearing(double bearing) {
		this.bearing = bearing;
	}

	public double getSpeed() {
		return speed;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}

	public double getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(double accuracy) {
		this.accuracy = accuracy;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getPhotoPath() {
		return photoPath;
	}

	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
	}
}
