package com.draritra.sharefare.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the Facebook sign-in service, which is not rebuilt here. It holds no account of its
 * own: authorize() signs in the account that the run gives as the system property "facebook.me"
 * (a Graph "me" JSON object), and refuses when none is given.
 */
public class Facebook {

	/** Hears how a sign-in ended; on success it gets the screen that asked. */
	public interface DialogListener {
		void onComplete(Activity caller, Bundle values);

		void onFacebookError(FacebookError e);
	}

	private String me;

	public Facebook(String appId, Context context) {
	}

	public boolean isSessionValid() {
		return me != null;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		String account = System.getProperty("facebook.me");
		if (account == null) {
			listener.onFacebookError(new FacebookError("No Facebook account to sign in"));
			return;
		}
		me = account;
		listener.onComplete(activity, new Bundle());
	}

	/** The Graph answer for a path: the signed-in account for "me", else a Graph error object. */
	String request(String graphPath) {
		if ("me".equals(graphPath) && me != null) {
			return me;
		}
		return "{\"error\":{\"type\":\"OAuthException\",\"message\":\"No session for " + graphPath + "\"}}";
	}
}
