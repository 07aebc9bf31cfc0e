package com.draritra.sharefare.facebook;

/**
 * Stand-in for the Facebook SDK's error: a Graph error or a refused sign-in. It is no Exception,
 * so callers catch it on its own.
 */
public class FacebookError extends Throwable {

	public FacebookError(String message) {
		super(message);
	}
}
