/*
 * Callback contract for code that reacts when a Facebook login succeeds.
 */
package com.draritra.sharefare.facebook;

public interface FaceBookLoginListener {
	public void onLoginSuccess();

}
