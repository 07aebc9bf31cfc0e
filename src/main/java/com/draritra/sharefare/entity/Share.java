/*
 * Holds one share listing read from a server JSON object, together with the owning user's name,
 * gender, picture, Google id, birth date, rating and savings. The constructor reads every field
 * from its key, and the getters give read-only access, since no field has a setter. Screens build
 * a Share from each element of the server's share arrays and read it back through the getters.
 */
package com.draritra.sharefare.entity;

import org.json.JSONObject;

/**
 * A share as the server sends it, with its owner's details. Every value is a string, empty when
 * the server leaves it out.
 */
public class Share {

	private String shareId;
	private String userId;
	private String startName;
	private String destinationName;
	private String startLatitude;
	private String startLongitude;
	/**
	 * Filled from the "time" key. BrowseTest reads that key from server replies as epoch
	 * milliseconds.
	 */
	private String createdTime;
	private String username;
	private String gender;
	private String imageUrl;
	private String googleId;
	/**
	 * Filled from the "dob" key.
	 */
	private String userBirthDay;
	private String userRating;
	private String savings;

	/**
	 * optString gives "" for any key the object lacks, so a reply missing "savings" leaves
	 * getSavings() returning "" rather than null. Numeric values such as the latitudes come back
	 * in their string form.
	 */
	public Share(JSONObject json) {
		shareId = json.optString("shareid");
		userId = json.optString("userid");
		startName = json.optString("startname");
		destinationName = json.optString("destinationname");
		startLatitude = json.optString("startlatitude");
		startLongitude = json.optString("startlongitude");
		createdTime = json.optString("time");
		username = json.optString("username");
		gender = json.optString("gender");
		imageUrl = json.optString("imageurl");
		googleId = json.optString("googleid");
		userBirthDay = json.optString("dob");
		userRating = json.optString("rating");
		savings = json.optString("savings");
	}

	public String getShareId() {
		return shareId;
	}

	public String getUserId() {
		return userId;
	}

	public String getStartName() {
		return startName;
	}

	public String getDestinationName() {
		return destinationName;
	}

	public String getStartLatitude() {
		return startLatitude;
	}

	public String getStartLongitude() {
		return startLongitude;
	}

	public String getCreatedTime() {
		return createdTime;
	}

	public String getUsername() {
		return username;
	}

	public String getGender() {
		return gender;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getGoogleId() {
		return googleId;
	}

	public String getUserBirthDay() {
		return userBirthDay;
	}

	public String getUserRating() {
		return userRating;
	}

	public String getSavings() {
		return savings;
	}
}
