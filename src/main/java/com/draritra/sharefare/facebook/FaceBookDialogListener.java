package com.draritra.sharefare.facebook;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hears how a Facebook sign-in ended. On success the screen that asked, a FaceBookLoginListener,
 * gets onLoginSuccess(); a refused sign-in changes nothing.
 */
public class FaceBookDialogListener implements Facebook.DialogListener {

	public void onComplete(Activity caller, Bundle values) {
		((FaceBookLoginListener) caller).onLoginSuccess();
	}

	public void onFacebookError(FacebookError e) {
		System.out.println("Facebook sign-in refused: " + e.getMessage());
	}
}
