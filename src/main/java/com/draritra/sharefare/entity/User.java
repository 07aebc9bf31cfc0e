/*
 * Holds a user profile parsed from a server JSON object, or an empty one built field by field
 * through the setters. Every field starts as "", so a User made with the no-argument constructor
 * returns "" and not null from any getter it has not been given. Status, Google id and the three
 * share counts have no setters and can only come from JSON.
 */
package com.draritra.sharefare.entity;

import org.json.JSONObject;

/**
 * A user as the server sends it under "sucess" or "profile". Every value is a string, empty when
 * the server leaves it out.
 */
public class User {

	/**
	 * Only the JSON constructor sets status; it stays "" on a user built by hand.
	 */
	private String status = "";
	private String userId = "";
	private String userName = "";
	private String firstName = "";
	private String lastName = "";
	private String dateOfBirth = "";
	private String gender = "";
	private String imageUrl = "";
	private String facebookId = "";
	private String googleId = "";
	/**
	 * Holds the "createdshares" value, as set in the JSON constructor.
	 */
	private String succesfulShares = "";
	/**
	 * Holds the "complaints" value.
	 */
	private String demeritShares = "";
	private String activeShares = "";

	public User() {
	}

	/**
	 * Every field is overwritten with optString, which yields "" for an absent key. The ""
	 * defaults therefore also hold for keys the server leaves out.
	 */
	public User(JSONObject json) {
		status = json.optString("status");
		userId = json.optString("userid");
		userName = json.optString("username");
		firstName = json.optString("firstname");
		lastName = json.optString("lastname");
		dateOfBirth = json.optString("dob");
		gender = json.optString("gender");
		imageUrl = json.optString("imageurl");
		facebookId = json.optString("facebookid");
		googleId = json.optString("googleid");
		succesfulShares = json.optString("createdshares");
		demeritShares = json.optString("complaints");
		activeShares = json.optString("activeshares");
	}

	public String getStatus() {
		return status;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getDateOfBirth() {
		return dateOfBirth;
	}

	public void setDateOfBirth(String dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getFacebookId() {
		return facebookId;
	}

	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}

	public String getGoogleId() {
		return googleId;
	}

	public String getSuccesfulShares() {
		return succesfulShares;
	}

	public String getDemeritShares() {
		return demeritShares;
	}

	public String getActiveShares() {
		return activeShares;
	}
}
