package com.draritra.sharefare.facebook;

/**
 * Stand-in for the Facebook SDK's asynchronous Graph runner: it answers a request on a background
 * thread from the signed-in stand-in session.
 */
public class AsyncFacebookRunner {

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	public void request(final String graphPath, final BaseRequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				listener.onComplete(facebook.request(graphPath), null);
			}
		}.start();
	}
}
