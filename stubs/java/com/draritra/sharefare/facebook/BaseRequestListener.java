package com.draritra.sharefare.facebook;

/**
 * Stand-in for the Facebook SDK's request listener: the answer comes to onComplete, on the
 * runner's background thread.
 */
public abstract class BaseRequestListener {

	public abstract void onComplete(String response, Object state);

	public void onFacebookError(FacebookError e, Object state) {
		System.out.println("Facebook request failed: " + e.getMessage());
	}
}
