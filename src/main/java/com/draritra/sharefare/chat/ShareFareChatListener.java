/*
 * Routes each incoming chat message by the statically held foreground screen. If that screen is a
 * ChatActivity, the message goes to a per-screen updater thread, which saves it. For the other
 * listed screens, the sender's id goes into the screen's intent extras, its chat-notification
 * handler is signalled and a short thread saves the message. Any other case posts a status-bar
 * notification that opens ChatActivity, then saves the message. Callers must set the static
 * currentActivity and context fields before packets arrive; context serves the notification and
 * the saving thread.
 */
package com.draritra.sharefare.chat;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.draritra.sharefare.BrowseSharesActivity;
import com.draritra.sharefare.ChatActivity;
import com.draritra.sharefare.CreateShareActivity;
import com.draritra.sharefare.EditProfileActivity;
import com.draritra.sharefare.R;
import com.draritra.sharefare.ShareDetailsActivity;
import com.draritra.sharefare.UserSharesActivity;
import com.draritra.sharefare.ViewProfileActivity;
import com.draritra.sharefare.util.ShareFareDBHelper;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

public class ShareFareChatListener implements PacketListener {

	/**
	 * Reused only while it is alive and bound to the same ChatActivity instance that is currently
	 * in front; otherwise a new one replaces it.
	 */
	private ShareFareChatScreenUpdaterThread shareFareChatScreenUpdaterThread;
	/**
	 * Stays false until the first updater thread starts, so the check below never touches a null
	 * thread field.
	 */
	private boolean chatUIUpdaterStarted;

	public void processPacket(Packet packet) {
		System.out.println("PROCESSING PACKET");
		// The cast assumes the listener only ever receives Message packets; messages without a
		// body are ignored.
		Message message = (Message) packet;

		if (message.getBody() != null) {
			// Drops the resource part, e.g. "user1@xmpp-host.example/Smack" becomes
			// "user1@xmpp-host.example".
			String fromName = StringUtils.parseBareAddress(message.getFrom());
			String body = message.getBody();
			System.out.println("Message " + body);

			// This branch saves nothing itself; the updater thread stores the message once it has
			// handled it.
			if (ShareFareChatListener.currentActivity instanceof ChatActivity) {

				// One updater thread serves each chat screen for as long as it runs.
				if (this.chatUIUpdaterStarted && this.shareFareChatScreenUpdaterThread.isAlive()
						&& this.shareFareChatScreenUpdaterThread.chatActivity == ShareFareChatListener.currentActivity) {
					this.shareFareChatScreenUpdaterThread
							.notifyAMessageHasArrived(message);
				} else {
					// A new thread is made for the screen now in front; any earlier thread is left
					// as it is.
					ChatActivity chatActivity = (ChatActivity) ShareFareChatListener.currentActivity;
					shareFareChatScreenUpdaterThread = new ShareFareChatScreenUpdaterThread(
							chatActivity);
					shareFareChatScreenUpdaterThread.start();
					this.chatUIUpdaterStarted = true;

					// Calling this right after start is fine either way: if run has not yet taken
					// the monitor, the slot is filled and run finds it on its first pass; if run
					// already holds it, this call blocks until run reaches wait().
					shareFareChatScreenUpdaterThread
							.notifyAMessageHasArrived(message);
				}
			} else if (ShareFareChatListener.currentActivity instanceof CreateShareActivity) {
				System.out.println("Current Activity CreateShare");
				CreateShareActivity createShareActivity = (CreateShareActivity) ShareFareChatListener.currentActivity;

				Bundle bundle = new Bundle();
				bundle.putBoolean("directlyToChat", true);
				// Keeps only the user part, e.g. "user1@xmpp-host.example" becomes "user1", which
				// is what the screen receives as senderGoogleId.
				fromName = fromName.substring(0, fromName.indexOf("@xmpp-host.example"));
				bundle.putString("senderGoogleId", fromName);

				// The extras go onto the screen's own intent, where its handler can read them when
				// it reacts to message 0.
				createShareActivity.getIntent().putExtras(bundle);

				// The handler runs on the screen's thread, so all UI work stays off the
				// packet-delivery thread.
				createShareActivity.getChatNotificationHandler().sendEmptyMessage(0);

				MessageStoringManagerThread messageStoringManagerThread = new MessageStoringManagerThread(
						message, System.currentTimeMillis());
				messageStoringManagerThread.start();

			} else if (ShareFareChatListener.currentActivity instanceof BrowseSharesActivity) {
				System.out.println("Current Activity BrowseSharesActivity");
				BrowseSharesActivity browseSharesActivity = (BrowseSharesActivity) ShareFareChatListener.currentActivity;

				Bundle bundle = new Bundle();
				bundle.putBoolean("directlyToChat", true);
				fromName = fromName.substring(0, fromName.indexOf("@xmpp-host.example"));
				bundle.putString("senderGoogleId", fromName);

				browseSharesActivity.getIntent().putExtras(bundle);

				browseSharesActivity.getChatNotificationHandler().sendEmptyMessage(0);

				MessageStoringManagerThread messageStoringManagerThread = new MessageStoringManagerThread(
						message, System.currentTimeMillis());
				messageStoringManagerThread.start();

			} else if (ShareFareChatListener.currentActivity instanceof ViewProfileActivity) {
				ViewProfileActivity viewProfileActivity = (ViewProfileActivity) ShareFareChatListener.currentActivity;

				Bundle bundle = new Bundle();
				bundle.putBoolean("directlyToChat", true);
				fromName = fromName.substring(0, fromName.indexOf("@xmpp-host.example"));
				bundle.putString("senderGoogleId", fromName);

				viewProfileActivity.getIntent().putExtras(bundle);

				viewProfileActivity.getChatNotificationHandler().sendEmptyMessage(0);

				MessageStoringManagerThread messageStoringManagerThread = new MessageStoringManagerThread(
						message, System.currentTimeMillis());
				messageStoringManagerThread.start();
			} else if (ShareFareChatListener.currentActivity instanceof ShareDetailsActivity) {
				ShareDetailsActivity shareDetailsActivity = (ShareDetailsActivity) ShareFareChatListener.currentActivity;

				Bundle bundle = new Bundle();
				bundle.putBoolean("directlyToChat", true);
				fromName = fromName.substring(0, fromName.indexOf("@xmpp-host.example"));
				bundle.putString("senderGoogleId", fromName);

				shareDetailsActivity.getIntent().putExtras(bundle);

				shareDetailsActivity.getChatNotificationHandler().sendEmptyMessage(0);

				MessageStoringManagerThread messageStoringManagerThread = new MessageStoringManagerThread(
						message, System.currentTimeMillis());
				messageStoringManagerThread.start();
			} else if (ShareFareChatListener.currentActivity instanceof UserSharesActivity) {
				UserSharesActivity userSharesActivity = (UserSharesActivity) ShareFareChatListener.currentActivity;

				Bundle bundle = new Bundle();
				bundle.putBoolean("directlyToChat", true);
				fromName = fromName.substring(0, fromName.indexOf("@xmpp-host.example"));
				bundle.putString("senderGoogleId", fromName);

				userSharesActivity.getIntent().putExtras(bundle);

				userSharesActivity.getChatNotificationHandler().sendEmptyMessage(0);

				MessageStoringManagerThread messageStoringManagerThread = new MessageStoringManagerThread(
						message, System.currentTimeMillis());
				messageStoringManagerThread.start();
			} else if (ShareFareChatListener.currentActivity instanceof EditProfileActivity) {
				EditProfileActivity editProfileActivity = (EditProfileActivity) ShareFareChatListener.currentActivity;

				Bundle bundle = new Bundle();
				bundle.putBoolean("directlyToChat", true);
				fromName = fromName.substring(0, fromName.indexOf("@xmpp-host.example"));
				bundle.putString("senderGoogleId", fromName);

				editProfileActivity.getIntent().putExtras(bundle);

				editProfileActivity.getChatNotificationHandler().sendEmptyMessage(0);

				MessageStoringManagerThread messageStoringManagerThread = new MessageStoringManagerThread(
						message, System.currentTimeMillis());
				messageStoringManagerThread.start();

			} else {
				// Reached when no listed screen is in front, including when currentActivity is
				// null, since instanceof is false for null.
				int notificationIcon = R.drawable.chat_notify;
				CharSequence tickerText = "ShareFare notification";
				long when = System.currentTimeMillis();

				Notification notification = new Notification(
						notificationIcon, tickerText, when);
				CharSequence contentTitle = "ShareFare";
				// Built before fromName is trimmed below, so the text shows the full bare address.
				CharSequence contentText = fromName + " says " + body;
				Intent notificationIntent = null;

				Bundle bundle = new Bundle();
				bundle.putBoolean("directlyToChat", true);
				fromName = fromName.substring(0, fromName.indexOf("@xmpp-host.example"));
				System.out.println("CHAT SENDER IS " + fromName);
				bundle.putString("senderGoogleId", fromName);
				// Uses the static context rather than an activity, because no known screen is in
				// front.
				notificationIntent = new Intent(
						ShareFareChatListener.context, ChatActivity.class);

				notificationIntent.putExtras(bundle);

				// Intents that differ only in extras match the same PendingIntent, so
				// FLAG_UPDATE_CURRENT gives it this sender's extras.
				PendingIntent contentIntent = PendingIntent.getActivity(
						ShareFareChatListener.context, 0,
						notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				notification.setLatestEventInfo(
						ShareFareChatListener.context, contentTitle,
						contentText, contentIntent);
				String ns = Context.NOTIFICATION_SERVICE;
				NotificationManager mNotificationManager = (NotificationManager) ShareFareChatListener.context
						.getSystemService(ns);

				// A fixed id means each new chat notification replaces the previous one instead of
				// adding another.
				final int CHAT_NOTIFICATION = 111222333;
				mNotificationManager.notify(CHAT_NOTIFICATION,
						notification);

				MessageStoringManagerThread messageStoringManagerThread = new MessageStoringManagerThread(
						message, System.currentTimeMillis());
				messageStoringManagerThread.start();
			}
		}
	}

	/**
	 * One-shot thread per message that inserts one incoming row into the chat_message table off
	 * the packet thread.
	 */
	private class MessageStoringManagerThread extends Thread {

		private Message message;
		private long time;

		public MessageStoringManagerThread(Message message, long time) {
			this.message = message;
			this.time = time;
		}

		@Override
		public void run() {
			super.run();
			try {
				ShareFareDBHelper shareFareDBHelper = new ShareFareDBHelper(
						ShareFareChatListener.context);
				SQLiteDatabase shareFareDB = shareFareDBHelper
						.getWritableDatabase();
				ContentValues contentValues = new ContentValues();
				// Stores the text before the first "@", e.g. "user1@xmpp-host.example/Smack" gives
				// "user1".
				contentValues.put("chat_from", message.getFrom()
						.substring(0, message.getFrom().indexOf("@")));
				contentValues.put("chat_content", message
						.getBody());
				contentValues.put("in_out", "IN");
				contentValues.put("chat_date_time", time);

				// Marking the transaction successful before endTransaction commits the insert;
				// without that call it would roll back.
				shareFareDB.beginTransaction();
				shareFareDB.insert("chat_message", null,
						contentValues);
				shareFareDB.setTransactionSuccessful();
				shareFareDB.endTransaction();
				shareFareDB.close();
				System.out.println("Message saved");
			} catch (Exception e) {
				// Any failure is only printed, and the message is not retried.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Decides the branch in processPacket; it must point at the screen in front for chat messages
	 * to reach it.
	 */
	public static Activity currentActivity;
	/**
	 * Needed by the notification branch and by every save thread in this class.
	 */
	public static Context context;

}
