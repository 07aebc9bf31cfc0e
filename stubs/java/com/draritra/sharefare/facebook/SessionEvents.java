package com.draritra.sharefare.facebook;

/**
 * Stand-in for the Facebook SDK's session events. Nothing listens for them here.
 */
public class SessionEvents {

	public static void onLogoutBegin() {
	}
}
