/*
 * A worker thread bound to one ChatActivity takes messages one at a time from a single slot. It
 * appends each one to the open conversation, opens a conversation when none is set, or raises a
 * notification when the message comes from someone else. It then saves the message on a
 * short-lived thread. Both the slot filler and run synchronize on this thread object, and run
 * gives up the monitor only inside wait(). It reads and sets ChatUtil.CURRENT_RECIPIENT_CHAT_ID,
 * which is shared with other code.
 */
package com.draritra.sharefare.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.draritra.sharefare.ChatActivity;
import com.draritra.sharefare.entity.ChatMessage;
import com.draritra.sharefare.util.ChatUtil;
import com.draritra.sharefare.util.ShareFareDBHelper;

import org.jivesoftware.smack.packet.Message;

public class ShareFareChatScreenUpdaterThread extends Thread {

	/**
	 * The pending message; null means nothing to handle, and it is cleared after each one.
	 */
	private Message message;
	private boolean stop;
	/**
	 * Package-visible so the listener can compare it with the screen currently in front.
	 */
	ChatActivity chatActivity;

	public ShareFareChatScreenUpdaterThread(ChatActivity chatActivity) {
		this.chatActivity = chatActivity;
	}

	/**
	 * Blocks until run is parked in wait(), then fills the slot and wakes it.
	 */
	public synchronized void notifyAMessageHasArrived(Message message) {
		this.message = message;
		notify();
	}

	@Override
	public synchronized void run() {
		super.run();
		try {
			while (!this.stop) {
				if (this.message != null) {

					String currentChatterId = ChatUtil.CURRENT_RECIPIENT_CHAT_ID;

					System.out.println("Message " + currentChatterId + " " + this.message.getFrom());

					if (currentChatterId != null) {
						// Compares bare addresses, e.g. "user1@xmpp-host.example/Smack" becomes
						// "user1@xmpp-host.example".
						String messageFrom = this.message.getFrom().replace("/Smack", "");
						if (currentChatterId.equals(messageFrom)) {
							System.out.println("I got the message from the same person " + this.message.getBody());
							ChatMessage chatMessage = new ChatMessage();
							chatMessage.setContent(this.message.getBody());
							chatMessage.setInOut("IN");
							this.chatActivity.addMessage(chatMessage);
						} else {
							System.out.println("Chat from a different person");

							// The open conversation stays unchanged; the user is told about the
							// other sender instead.
							int notificationIcon = android.R.drawable.btn_star;
							CharSequence tickerText = "ShareFare notification";
							long when = System.currentTimeMillis();

							Notification notification = new Notification(notificationIcon,
									tickerText, when);
							CharSequence contentTitle = "ShareFare";
							CharSequence contentText = this.message.getFrom() + " wants to share the ride with you";

							Bundle bundle = new Bundle();
							bundle.putBoolean("directlyToChat", true);
							String senderName = this.message.getFrom().substring(0, this.message.getFrom().indexOf("@xmpp-host.example"));
							System.out.println("CHAT SENDER IS " + senderName);
							bundle.putString("senderGoogleId", senderName);
							Intent notificationIntent = new Intent(
									ShareFareChatListener.currentActivity, ChatActivity.class);

							notificationIntent.putExtras(bundle);

							// FLAG_UPDATE_CURRENT gives the matching PendingIntent this sender's extras.
							PendingIntent contentIntent = PendingIntent.getActivity(
									ShareFareChatListener.currentActivity, 0, notificationIntent,
									PendingIntent.FLAG_UPDATE_CURRENT);

							notification.setLatestEventInfo(ShareFareChatListener.currentActivity, contentTitle,
									contentText, contentIntent);
							String ns = Context.NOTIFICATION_SERVICE;
							NotificationManager mNotificationManager = (NotificationManager) ShareFareChatListener.currentActivity
									.getSystemService(ns);

							// Same id as the listener's notification, so the two replace each
							// other.
							final int CHAT_NOTIFICATION = 111222333;
							mNotificationManager.notify(CHAT_NOTIFICATION, notification);
						}
					} else {
						// With no conversation open, this loads the history for the user part
						// before "@", shows the message, then makes this sender the current
						// recipient so their next messages append directly.
						this.chatActivity.loadPreviousData(this.message.getFrom().substring(0, this.message.getFrom().indexOf("@")));
						ChatMessage chatMessage = new ChatMessage();
						chatMessage.setContent(this.message.getBody());
						chatMessage.setInOut("IN");
						this.chatActivity.addMessage(chatMessage);

						ChatUtil.CURRENT_RECIPIENT_CHAT_ID = this.message.getFrom().replace("/Smack", "");
						System.out.println("I got the message from this person for the 1st timen " + this.message.getBody());
					}

					// Every branch ends here, so each handled message is stored; clearing the slot
					// sends the next pass into wait().
					MessageStoringManagerThread messageStoringManagerThread = new MessageStoringManagerThread(
							this.message, System.currentTimeMillis());
					messageStoringManagerThread.start();
					this.message = null;

				} else {
					System.out.println("I am waiting");
					// Releases the monitor so notifyAMessageHasArrived can enter and fill the
					// slot.
					this.wait();
				}

			}
		} catch (Exception e) {
			// Any exception ends the loop and the thread; the listener then sees isAlive() false
			// and starts a new one.
			e.printStackTrace();
		}
	}

	/**
	 * Same row insert as the listener's saver, but it uses the bound ChatActivity as the database
	 * context.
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
						ShareFareChatScreenUpdaterThread.this.chatActivity);
				SQLiteDatabase shareFareDB = shareFareDBHelper
						.getWritableDatabase();
				ContentValues contentValues = new ContentValues();
				contentValues.put("chat_from", message.getFrom()
						.substring(0, message.getFrom().indexOf("@")));
				contentValues.put("chat_content", message
						.getBody());
				contentValues.put("in_out", "IN");
				contentValues.put("chat_date_time", time);

				shareFareDB.beginTransaction();
				shareFareDB.insert("chat_message", null,
						contentValues);
				shareFareDB.setTransactionSuccessful();
				shareFareDB.endTransaction();
				shareFareDB.close();

				System.out.println("Message saved");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
