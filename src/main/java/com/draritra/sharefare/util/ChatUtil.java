/*
 * Keeps one process-wide XMPP connection plus chat constants and the current chat recipient's id,
 * image and name as shared mutable state. getXmppConnection creates the connection on first use,
 * then connects and logs in only if those steps are not already done, so repeated calls reuse one
 * session.
 */
package com.draritra.sharefare.util;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

public class ChatUtil {

	public static final String IN = "IN";
	public static final String OUT = "OUT";
	public static final String SERVICE_NAME = "xmpp-host.example";
	public static final String SERVER_HOST = System.getProperty("sharefare.host", "203.0.113.10");
	public static final int SERVER_PORT = 5222;
	private static XMPPConnection xmppConnection = null;
	public static String CURRENT_RECIPIENT_CHAT_ID = null;
	public static String CURRENT_RECIPIENT_FB_IMAGE = null;
	public static String CURRENT_RECIPIENT_NAME = null;

	@SuppressWarnings("deprecation")
	public static XMPPConnection getXmppConnection(String google_login_id) {
		try {
			if (xmppConnection == null) {
				ConnectionConfiguration config = new ConnectionConfiguration(
						SERVER_HOST, SERVER_PORT, SERVICE_NAME);
				xmppConnection = new XMPPConnection(config);
			}
			if (!xmppConnection.isConnected()) {
				xmppConnection.connect();
				System.out.println("Connecting");
			}
			System.out.println("Google id get xmpp " + google_login_id);
			// The login id only matters for the first authentication; once logged in, a call with
			// a different id keeps the earlier session.
			if (!xmppConnection.isAuthenticated()) {
				xmppConnection.login(google_login_id, "XMPP_PASSWORD_PLACEHOLDER");
				System.out.println("Login");
			}
			// Available presence is sent on every call that gets this far, even when already
			// logged in.
			Presence presence = new Presence(Presence.Type.available);
			xmppConnection.sendPacket(presence);

		} catch (Exception e) {
			System.out.println("Login " + e);
		}

		// Errors are only printed, so the result may be null, unconnected or not logged in; callers
		// check isAuthenticated() before they send.
		return xmppConnection;
	}
}
