/*
 * Background thread that keeps the user's chat presence alive by sending an "available" presence
 * every 60 seconds. The id stored under "googleid" is read once and used on each pass to fetch the
 * XMPP connection from ChatUtil.
 */
package com.draritra.sharefare;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.draritra.sharefare.util.ChatUtil;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

public class OnlineCheckerThread extends Thread {
	
	private Context context;
	
	public OnlineCheckerThread(Context context) {
		this.context = context;
	}
	
	@Override
	public void run() {
		super.run();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String googleId = sharedPreferences.getString("googleid", "");
		while (true) {
			XMPPConnection xmppConnection = ChatUtil.getXmppConnection(googleId);
			Presence presence=new Presence(Presence.Type.available);
			// Sends the presence only once the connection is authenticated; otherwise this pass is
			// skipped.
			if (xmppConnection.isAuthenticated()) {
				xmppConnection.sendPacket(presence);
			}
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
	}

}
