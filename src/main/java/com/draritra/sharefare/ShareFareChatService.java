/*
 * Each time the service is started, it attaches the app's chat listener to the XMPP connection of
 * the registered user, and it disconnects that connection when the service is destroyed. The
 * user's id comes from the googleid preference; with none saved, the service opens
 * ShareFareActivity instead. A connection is used only when ChatUtil returns one that is already
 * authenticated, and the OnlineCheckerThread is started at most once per process.
 */
package com.draritra.sharefare;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.draritra.sharefare.chat.ShareFareChatListener;
import com.draritra.sharefare.util.ChatUtil;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.PrivateDataManager;

public class ShareFareChatService extends Service
{

	/**
	 * The one listener on the shared connection. The connection keeps its listeners by listener, so
	 * adding it again on a further start replaces it, and adds it back after a reconnect.
	 */
	private static final ShareFareChatListener chatListener = new ShareFareChatListener();
	/**
	 * Static and never reset, so once a thread has been started later starts of this service
	 * create no other.
	 */
	private static OnlineCheckerThread onlineCheckerThread;

	@Override
	public IBinder onBind(Intent arg0)
	{

		return null;
	}

	@Override
	public void onCreate()
	{

		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId)
	{

		super.onStart(intent, startId);

		String googleId = PreferenceManager.getDefaultSharedPreferences(
        		getApplicationContext()).getString("googleid", "");
		System.out.println("google id check "+googleId);
		if (googleId!=null && googleId.length() > 0) {

			XMPPConnection conn = 	ChatUtil.getXmppConnection(googleId);

			if (conn != null && conn.isAuthenticated()) {
				ProviderManager pm = ProviderManager.getInstance();
				// Registers Smack's parser for the jabber:iq:private namespace in the process-wide
				// ProviderManager before the listener is attached.
				pm.addIQProvider("query", "jabber:iq:private",
						new PrivateDataManager.PrivateDataIQProvider());
				// Only chat-type messages reach the listener; messages of every other type are
				// filtered out.
				PacketFilter packetFilter = new MessageTypeFilter(Message.Type.chat);
				ShareFareChatListener.context = getApplicationContext();
				conn.addPacketListener(chatListener, packetFilter);
				System.out.println("Adding packet listener ShareFareChatService");
				if (onlineCheckerThread == null) {
					onlineCheckerThread = new OnlineCheckerThread(getApplicationContext());
					onlineCheckerThread.start();
				}

			} else {
				System.out.println("CONNECTION NULL");
			}
		} else {
			System.out.println("NO USER");
			Intent sharefareIntent = new Intent(
					getApplicationContext(),ShareFareActivity.class);
			// Needed because the activity is started from the application context rather than from
			// an activity.
			sharefareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(sharefareIntent);
		}

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		 String googleId = PreferenceManager.getDefaultSharedPreferences(
	        		getApplicationContext()).getString("googleid", "");
			ChatUtil.getXmppConnection(googleId).disconnect();

	}

}
