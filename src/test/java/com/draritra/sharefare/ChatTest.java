/*
 * Robolectric tests of chat between the signed-up user and a second registered user. The second
 * user's phone is played by a separate Smack XMPPConnection whose incoming chat messages collect
 * in a queue. Each test starts the chat service twice and tears it down afterwards. The tests
 * check that messages flow both ways and are stored once in the chat_message table as IN or OUT.
 * They also cover notifications for messages arriving behind other screens, chat buttons enabled
 * on the screen in front, and the service start after boot.
 */
package com.draritra.sharefare;

import static com.draritra.sharefare.TestSupport.app;
import static com.draritra.sharefare.TestSupport.open;
import static com.draritra.sharefare.TestSupport.post;
import static com.draritra.sharefare.TestSupport.preferences;
import static com.draritra.sharefare.TestSupport.signUp;
import static com.draritra.sharefare.TestSupport.started;
import static com.draritra.sharefare.TestSupport.text;
import static com.draritra.sharefare.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draritra.sharefare.chat.ShareFareChatScreenUpdaterThread;
import com.draritra.sharefare.util.ChatUtil;
import com.draritra.sharefare.util.ShareFareDBHelper;
import com.draritra.sharefare.util.StaticData;

import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	/**
	 * Used as the chat user name: messages from the app arrive from me + "@" + SERVICE_NAME.
	 */
	private String me;
	/**
	 * The other user's googleid, which is also its chat login name.
	 */
	private String other;
	private XMPPConnection otherConnection;
	/**
	 * Filled by the second connection's listener and polled with timeouts in the tests.
	 */
	private final BlockingQueue<Message> otherReceived = new LinkedBlockingQueue<>();
	private ServiceController<ShareFareChatService> service;

	/** A user registered with the server, which gives it a chat account, and its googleid. */
	private static String registered(String userName) throws Exception {
		// nanoTime gives each run its own googleid, so repeated runs do not collide on the server.
		String googleId = "chat" + System.nanoTime();
		post("userregistration.php", "username", userName, "googleid", googleId);
		return googleId;
	}

	/** The other user's phone: a second Smack connection. */
	private static XMPPConnection connect(String googleId) throws Exception {
		// Connects with the same host, port and service name the app uses, so both sides reach the
		// same chat server.
		XMPPConnection connection = new XMPPConnection(
				new ConnectionConfiguration(ChatUtil.SERVER_HOST, ChatUtil.SERVER_PORT, ChatUtil.SERVICE_NAME));
		connection.connect();
		connection.login(googleId, "XMPP_PASSWORD_PLACEHOLDER");
		return connection;
	}

	private static void say(XMPPConnection from, String to, String body) {
		// Addresses the recipient as "<googleid>@SERVICE_NAME" with type chat, the only type the
		// listener in twoUsers keeps.
		Message message = new Message(to + "@" + ChatUtil.SERVICE_NAME, Message.Type.chat);
		message.setBody(body);
		from.sendPacket(message);
	}

	@Before
	public void twoUsers() throws Exception {
		me = signUp("wes");
		other = registered("xena");
		otherConnection = connect(other);
		otherConnection.addPacketListener(packet -> otherReceived.add((Message) packet), new MessageTypeFilter(Message.Type.chat));
		// started by home, then again by the chat screen
		service = Robolectric.buildService(ShareFareChatService.class).create().startCommand(0, 1).startCommand(0, 2);
	}

	@After
	public void disconnect() {
		// The service is destroyed before the second connection closes.
		service.destroy();
		otherConnection.disconnect();
	}

	private static String stored(String from, String inOut) {
		// Returns the newest matching row via moveToLast, or null when that sender has none in
		// that direction.
		SQLiteDatabase db = new ShareFareDBHelper(app()).getReadableDatabase();
		try (Cursor cursor = db.rawQuery("SELECT chat_content FROM chat_message WHERE chat_from=? AND in_out=?",
				new String[] { from, inOut })) {
			return cursor.moveToLast() ? cursor.getString(0) : null;
		}
	}

	/** Waits for a received message to be stored, while the main thread does nothing else. */
	private static void storedWithoutTheMainThread(String from, String content) throws InterruptedException {
		// The deadline is 20000 ms in 20 ms sleeps, about 1000 checks before the assertion fails.
		for (long end = System.currentTimeMillis() + 20000; !content.equals(stored(from, "IN"));) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private static long updaterThreads() {
		// Counts live threads of the screen-updater type, so a test can see how many a
		// conversation created.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof ShareFareChatScreenUpdaterThread).count();
	}

	private static ListView chatList(ChatActivity chat, int count) {
		ListView list = (ListView) chat.findViewById(R.id.chat_list);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		return list;
	}

	private static String line(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.content)).getText().toString();
	}

	@Test
	public void chatToCoordinateGoesBothWaysAndIsStored() throws Exception {
		// Gives the other user a share an hour ahead, so a details screen with a chat button can
		// be opened for it.
		String otherId = post("informationsbygoogleid.php", "googleid", other).getJSONArray("profile").getJSONObject(0)
				.getString("userid");
		post("saveshares.php", "userid", otherId, "time", "" + (System.currentTimeMillis() + 3600000L), "startname", "Park",
				"destinationname", "Zoo", "startlatitude", "1", "startlongitude", "1", "destinationlatitude", "2",
				"destinationlongitude", "2");
		String shareId = post("getsharesbyuserid.php", "id", otherId).getJSONArray("sharesfromsuserid").getJSONObject(0)
				.getString("shareid");
		// An earlier incoming message with chat_date_time 1, so it is the oldest row and should
		// show first when the chat opens.
		ContentValues earlier = new ContentValues();
		earlier.put("chat_from", other);
		earlier.put("chat_content", "see you at the park");
		earlier.put("in_out", "IN");
		earlier.put("chat_date_time", 1L);
		new ShareFareDBHelper(app()).getWritableDatabase().insert("chat_message", null, earlier);

		ShareDetailsActivity details = open(ShareDetailsActivity.class,
				new Intent().putExtra("shareId", shareId).putExtra("userId", otherId));
		waitUntil(() -> text(details, R.id.start_point_text_view).length() > 0);
		details.findViewById(R.id.chat_to_coordinate_button).performClick();
		ChatActivity chat = open(ChatActivity.class, started(details, ChatActivity.class));
		ListView list = chatList(chat, 1);
		assertEquals("xena: see you at the park", line(list, 0));

		EditText field = (EditText) chat.findViewById(R.id.chat_message_edit_text);
		field.setText("I am at the gate");
		chat.findViewById(R.id.send_button).performClick();
		// The sent text must reach the other phone within 10 seconds. The sender check uses
		// startsWith because the address may carry a resource after the service name.
		Message sent = otherReceived.poll(10, TimeUnit.SECONDS);
		assertEquals("I am at the gate", sent.getBody());
		assertTrue(sent.getFrom().startsWith(me + "@" + ChatUtil.SERVICE_NAME));
		// Outgoing messages are stored under the recipient's id with in_out "OUT".
		waitUntil(() -> "I am at the gate".equals(stored(other, "OUT")));
		// A blank message adds no row: the list stays at two, the old message plus the one just
		// sent.
		field.setText("  ");
		chat.findViewById(R.id.send_button).performClick();
		chatList(chat, 2);

		say(otherConnection, me, "coming");
		// stored only after the screen has it; the list is laid out before the main thread runs again
		storedWithoutTheMainThread(other, "coming");
		// Forces a new layout of the list with a changed size before its row count is checked.
		list.layout(0, 0, list.getWidth() + 1, list.getHeight() + 1);
		chatList(chat, 3);
		assertEquals("xena: coming", line(list, 2));
		waitUntil(() -> "coming".equals(stored(other, "IN")));
		// The incoming message is not echoed back to the sender, and it is stored exactly once.
		assertEquals(null, otherReceived.poll(1, TimeUnit.SECONDS));
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(1, DatabaseUtils.queryNumEntries(new ShareFareDBHelper(app()).getReadableDatabase(),
				"chat_message", "chat_content=?", new String[] { "coming" }));

		chat.findViewById(R.id.find_another_share_button).performClick();
		// Finding another share leaves chat for the browse list.
		started(chat, BrowseSharesActivity.class);
	}

	@Test
	public void messagesToAChatOpenedFromANotificationWhoseProfileFailedAreKeptAsOneConversation() throws Exception {
		// No current recipient, and a sender id with no profile. After the failed load's dialog
		// closes, the conversation is known only from incoming messages.
		ChatUtil.CURRENT_RECIPIENT_CHAT_ID = null;
		ChatActivity chat = open(ChatActivity.class, new Intent().putExtra("directlyToChat", true)
				.putExtra("senderGoogleId", "unknown" + System.nanoTime()));
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		long updaters = updaterThreads();
		say(otherConnection, me, "first");
		storedWithoutTheMainThread(other, "first");
		say(otherConnection, me, "second");
		storedWithoutTheMainThread(other, "second");
		shadowOf(Looper.getMainLooper()).idle();
		// Two messages add exactly one updater thread and set the current recipient to the sender.
		// No notification is posted, so both count as one open conversation.
		assertEquals(updaters + 1, updaterThreads());
		assertEquals(other + "@" + ChatUtil.SERVICE_NAME, ChatUtil.CURRENT_RECIPIENT_CHAT_ID);
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
	}

	@Test
	public void aMessageIsNotShownAsSentWhenTheChatLoginFailed() {
		// Drops the app's connection and switches to a googleid with no chat account, so the next
		// login fails.
		ChatUtil.getXmppConnection(me).disconnect();
		preferences().edit().putString("googleid", "nochat" + System.nanoTime()).commit();
		ChatUtil.CURRENT_RECIPIENT_CHAT_ID = other + "@" + ChatUtil.SERVICE_NAME;
		ChatActivity chat = open(ChatActivity.class, new Intent().putExtra("directlyToChat", false));
		EditText field = (EditText) chat.findViewById(R.id.chat_message_edit_text);
		field.setText("anyone?");
		chat.findViewById(R.id.send_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The failed send keeps the typed text and adds no row.
		assertEquals("anyone?", field.getText().toString());
		assertEquals(0, ((ListView) chat.findViewById(R.id.chat_list)).getAdapter().getCount());
	}

	@Test
	public void aMessageEnablesTheChatButtonOfTheScreenInFront() throws Exception {
		// Sets a starting address at latitude -80 and a pending "checkForMyShares" request before
		// each screen opens.
		Address here = new Address(Locale.US);
		here.setLatitude(-80);
		here.setLongitude(0);
		StaticData.STARTING_ADDRESS = here;
		preferences().edit().putString("requestFor", "checkForMyShares").commit();
		for (String screen : new String[] { "create", "browse", "details" }) {
			Activity front;
			int button;
			if (screen.equals("create")) {
				front = open(CreateShareActivity.class, new Intent().putExtra("previousScreen", "browse"));
				button = R.id.chat_notification;
			} else if (screen.equals("browse")) {
				front = open(BrowseSharesActivity.class, new Intent());
				button = R.id.browse_chat_notification;
			} else {
				front = open(ShareDetailsActivity.class, new Intent().putExtra("shareId", "0").putExtra("userId", "0"));
				button = R.id.chat_notification;
			}
			// On each of the three screens the chat button starts disabled. A message enables it,
			// and pressing it opens chat straight to that sender.
			assertTrue(!front.findViewById(button).isEnabled());
			say(otherConnection, me, "hello from " + screen);
			waitUntil(() -> front.findViewById(button).isEnabled());
			front.findViewById(button).performClick();
			Intent chat = started(front, ChatActivity.class);
			assertEquals(other, chat.getStringExtra("senderGoogleId"));
			assertTrue(chat.getBooleanExtra("directlyToChat", false));
		}
	}

	@Test
	public void aMessageBehindAnotherScreenIsANotificationThatOpensItsChat() throws Exception {
		// With home in front, an incoming message becomes a single notification. A second sender's
		// message updates the same notification to open that sender's chat.
		Robolectric.buildActivity(HomeActivity.class).setup();
		say(otherConnection, me, "are you there?");
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		waitUntil(() -> shadowOf(notifications).getAllNotifications().size() == 1);
		XMPPConnection third = connect(registered("yuri"));
		// The chat login name is the part of the connection's user before '@'.
		String yuri = third.getUser().substring(0, third.getUser().indexOf('@'));
		say(third, me, "me too");
		waitUntil(() -> yuri.equals(savedIntent(notifications).getStringExtra("senderGoogleId")));
		third.disconnect();

		waitUntil(() -> "are you there?".equals(stored(other, "IN")));
		// The message that produced the notification is stored, and opening its chat shows it.
		ChatActivity chat = open(ChatActivity.class, new Intent().putExtra("directlyToChat", true)
				.putExtra("senderGoogleId", other));
		ListView list = chatList(chat, 1);
		assertEquals("xena: are you there?", line(list, 0));
	}

	private static Intent savedIntent(NotificationManager notifications) {
		// Reads the intent saved in the content PendingIntent of the notification posted with this
		// id.
		return shadowOf(shadowOf(notifications).getNotification(111222333).contentIntent).getSavedIntent();
	}

	@Test
	public void bootStartsTheChatServiceWhichOpensTheLoginScreenWhenNoUserSignedIn() {
		// A boot-completed broadcast leads to a start of the chat service.
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		assertEquals(ShareFareChatService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

		preferences().edit().clear().commit();
		// With no signed-in user, starting the service opens the login screen.
		// FLAG_ACTIVITY_NEW_TASK is required because the start comes from a service, not an
		// activity.
		Robolectric.buildService(ShareFareChatService.class).create().startCommand(0, 1);
		Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ShareFareActivity.class.getName(), login.getComponent().getClassName());
		assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
