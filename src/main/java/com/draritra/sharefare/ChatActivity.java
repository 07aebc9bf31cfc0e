package com.draritra.sharefare;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draritra.sharefare.chat.ShareFareChatListener;
import com.draritra.sharefare.entity.ChatMessage;
import com.draritra.sharefare.entity.User;
import com.draritra.sharefare.util.ChatUtil;
import com.draritra.sharefare.util.ShareFareDBHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chat screen for one recipient. It shows stored history, sends messages over XMPP and saves sent
 * messages to the local chat_message table.
 */
public class ChatActivity extends Activity implements View.OnClickListener {

	private List<ChatMessage> chatMessages = new ArrayList<ChatMessage>();
	private ListView chatListView;

	private ChatAdapter chatAdapter = new ChatAdapter();

	private XMPPConnection xmppConnection;

	private String username;
	private String recipientsName;

	/**
	 * Set from the profile data fetched from the server when this Activity is
	 * opened directly from a chat notification. Otherwise this field is null
	 * and the recipient's data is taken from the ChatUtil class.
	 */
	private User chatRecepient;

	private Bitmap recipientsProfileImage;
	private Bitmap currentUsersProfileImage;

	/**
	 * A message from addMessage is added to the list, and notifyDataSetChanged runs, on the thread
	 * that created this Handler, the main thread, whichever thread calls addMessage or
	 * loadPreviousData.
	 */
	private Handler reloadChatMessagesHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.obj != null) {
				chatMessages.add((ChatMessage) msg.obj);
			}
			chatAdapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_layout);

		// The chat listener holds this Activity only between onCreate/onResume and onPause. Any
		// code that reads currentActivity must allow for null.
		ShareFareChatListener.currentActivity = this;

		Bundle data = getIntent().getExtras();

		Button findAnotherShareButton = (Button) findViewById(R.id.find_another_share_button);
		findAnotherShareButton.setOnClickListener(this);

		// When no "fburl" is stored, no image is fetched and the user's own rows show
		// unknown_user.
		String currentUserImgUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("fburl", null);

		if (currentUserImgUrl != null) {
			currentUsersProfileImage = getBitMap(currentUserImgUrl);
			System.out.println("fb image NOT null " + recipientsProfileImage);
		}

		// On this path, the list view shows nothing, and xmppConnection and the send button
		// listener stay null or unset, until the profile request succeeds in onPostExecute.
		if (data.getBoolean("directlyToChat")) {

			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			// remove the chat notification
			notificationManager.cancel(111222333);

			data.putBoolean("directlyToChat", false);

			String googleId = data.getString("senderGoogleId");

			/**
			 * Only the sender's google ID is known here, so the sender's
			 * profile is loaded from the server before the chat screen is set
			 * up
			 */
			getChatSendersDataByGoogleIdAndLoadTheChatScreen(googleId);

		} else {
			chatListView = (ListView) findViewById(R.id.chat_list);
			chatMessages = new ArrayList<ChatMessage>();

			chatAdapter = new ChatAdapter();
			chatListView.setAdapter(chatAdapter);

			Button sendChatMessageButton = (Button) findViewById(R.id.send_button);
			sendChatMessageButton.setOnClickListener(this);

			SharedPreferences sharePreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

			/**
			 * This is the username the user of this phone logged in with
			 */
			this.username = sharePreferences.getString("username", "");

			/**
			 * This is the name of the person to whom this chat is being sent.
			 */
			this.recipientsName = ChatUtil.CURRENT_RECIPIENT_NAME;

			this.recipientsProfileImage = getBitMap(ChatUtil.CURRENT_RECIPIENT_FB_IMAGE);

			// will start the chat listening service
			Intent serviceIntent = new Intent(this, ShareFareChatService.class);
			startService(serviceIntent);
			xmppConnection = ChatUtil.getXmppConnection(sharePreferences.getString("googleid", ""));

			// this method will clear current chat messges
			loadPreviousData(ChatUtil.CURRENT_RECIPIENT_CHAT_ID.substring(0,
					ChatUtil.CURRENT_RECIPIENT_CHAT_ID.indexOf("@")));

		}

		Button backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ShareFareChatListener.currentActivity = this;
	}

	/**
	 * This method is called only when the chat activity was opened directly
	 * from a chat notification, without navigating to it from the inbox.
	 * 
	 * @param senderGoogleId
	 */
	private void getChatSendersDataByGoogleIdAndLoadTheChatScreen(String senderGoogleId) {

		System.out.println("Loading From google ID " + senderGoogleId);
		/**************************************************************************************/
		/******************** The following AsyncTask connects to the server *******************/
		/**********************************************************************************/
		class UserDataLoaderWithGoogleIdAsyncTask extends AsyncTask<String, Void, String> {
			ProgressDialog progressDialog = null;

			/**
			 * The dialog is shown from the constructor, on the thread that creates the task, and
			 * onPostExecute dismisses it on both success and failure.
			 */
			public UserDataLoaderWithGoogleIdAsyncTask() {
				progressDialog = new ProgressDialog(ChatActivity.this);
				progressDialog.setMessage("Loading previous chat messages");
				progressDialog.show();
			}

			@Override
			protected String doInBackground(String... params) {
				String urlSuffix = "informationsbygoogleid.php";

				try {
					HttpPost httppost = new HttpPost("http://" + ChatUtil.SERVER_HOST + "/sharefare/" + urlSuffix);
					List<NameValuePair> data = new ArrayList<NameValuePair>();
					data.add(new BasicNameValuePair("googleid", params[0]));

					System.out.println("google id when loading chat direct " + params[0]);
					httppost.setEntity(new UrlEncodedFormEntity(data));
					HttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setStaleCheckingEnabled(httpParameters, false);
					// Both the connect and the read wait are limited to 30 seconds.
					HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
					HttpConnectionParams.setSoTimeout(httpParameters, 30000);
					HttpClient httpclient = new DefaultHttpClient(httpParameters);

					HttpResponse httpResponse = httpclient.execute(httppost);
					InputStream inputStream = httpResponse.getEntity().getContent();
					BufferedReader bufferreader = new BufferedReader(new InputStreamReader(inputStream));

					StringBuilder stringbuilder = new StringBuilder();

					String responseLineStr = null;

					while ((responseLineStr = bufferreader.readLine()) != null) {
						stringbuilder.append(responseLineStr);
					}
					bufferreader.close();
					inputStream.close();
					return stringbuilder.toString();

				} catch (Exception e) {
					System.out.println("inside doInBackground()(CreateShare): " + e);
				}
				// Any failure yields null, and onPostExecute then only logs, leaving the chat
				// screen unset.
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				System.out.println("inside the onPostExecute() google " + result);
				progressDialog.dismiss();
				if (result != null) {
					try {
						JSONObject obj = new JSONObject(result);
						JSONArray array = obj.getJSONArray("profile");
						JSONObject nextObject = null;

						// Only the first profile is used. An empty or missing "profile" array
						// throws a JSONException, which the catch below logs.
						nextObject = array.getJSONObject(0);
						chatRecepient = new User(nextObject);

						System.out.println("From google id, I got " + chatRecepient.getUserName());

						chatListView = (ListView) findViewById(R.id.chat_list);
						chatMessages = new ArrayList<ChatMessage>();

						chatAdapter = new ChatAdapter();
						chatListView.setAdapter(chatAdapter);

						Button sendChatMessageButton = (Button) findViewById(R.id.send_button);
						sendChatMessageButton.setOnClickListener(ChatActivity.this);

						SharedPreferences sharePreferences = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());

						/**
						 * This is the username the user of this phone logged
						 * in with
						 */
						ChatActivity.this.username = sharePreferences.getString("username", "");

						/**
						 * Use the recipient's full name when it is known,
						 * otherwise the user name
						 */

						if (chatRecepient.getFirstName() != null && chatRecepient.getFirstName().length() > 0) {
							recipientsName = chatRecepient.getFirstName() + " " + chatRecepient.getLastName();
						} else {
							recipientsName = chatRecepient.getUserName();
						}

						// A profile without an image URL keeps the previous value of
						// CURRENT_RECIPIENT_FB_IMAGE.
						if (chatRecepient.getImageUrl() != null) {
							ChatUtil.CURRENT_RECIPIENT_FB_IMAGE = chatRecepient.getImageUrl();
						}

						if (ChatUtil.CURRENT_RECIPIENT_FB_IMAGE != null) {
							recipientsProfileImage = getBitMap(ChatUtil.CURRENT_RECIPIENT_FB_IMAGE);
							System.out.println("RECI HAS Image");
						}

						// The local part of the chat id is the sender's google id, so the history
						// lookup below and the stored rows use the same key.
						ChatUtil.CURRENT_RECIPIENT_CHAT_ID = chatRecepient.getGoogleId() + "@"
								+ ChatUtil.SERVICE_NAME;

						System.out.println("CHAT UTIL CURRENT RECIPIENT " + ChatUtil.CURRENT_RECIPIENT_CHAT_ID);

						// will start the chat listening service
						Intent serviceIntent = new Intent(ChatActivity.this, ShareFareChatService.class);
						ChatActivity.this.startService(serviceIntent);

						xmppConnection = ChatUtil.getXmppConnection(sharePreferences.getString("googleid", ""));

						// loads the stored chat history with this person
						loadPreviousData(ChatUtil.CURRENT_RECIPIENT_CHAT_ID.substring(0,
								ChatUtil.CURRENT_RECIPIENT_CHAT_ID.indexOf("@")));

					} catch (Exception e) {

						System.out.println("EXCEPTION " + e);
						e.printStackTrace();
					}
				} else {
					System.out.println("RESULT NULL");
				} // end if else construct
			}
		}
		/*****************************************************************************/
		/************************** END OF AsyncTask Declaration ********************/
		/*****************************************************************************/

		UserDataLoaderWithGoogleIdAsyncTask userDataLoaderWithGoogleIdAsyncTask = new UserDataLoaderWithGoogleIdAsyncTask();
		userDataLoaderWithGoogleIdAsyncTask.execute(senderGoogleId);
	}

	/**
	 * Adds a new chat message to the view and refreshes the list.
	 * 
	 * @param chatMessage
	 */
	public void addMessage(ChatMessage chatMessage) {
		reloadChatMessagesHandler.obtainMessage(0, chatMessage).sendToTarget();

	}

	/**
	 * Loads stored messages whose chat_from equals the local part of a chat id and replaces the
	 * current list with them.
	 */
	public void loadPreviousData(String from) {
		// The list is emptied first, so switching recipients never mixes two conversations.
		chatMessages.clear();

		System.out.println("Loading previous Data for " + from);
		ShareFareDBHelper shareFareDBHelper = new ShareFareDBHelper(this);
		SQLiteDatabase db = shareFareDBHelper.getWritableDatabase();

		// Ascending chat_date_time puts the oldest message first, matching the order in which
		// addMessage appends new ones.
		String sql = "SELECT * FROM chat_message WHERE chat_from=? ORDER BY chat_date_time";

		Cursor cursor = db.rawQuery(sql, new String[] { from });

		startManagingCursor(cursor);

		while (cursor.moveToNext()) {
			ChatMessage chatMessage = new ChatMessage();
			chatMessage.setContent(cursor.getString(cursor.getColumnIndex("chat_content")));
			chatMessage.setInOut(cursor.getString(cursor.getColumnIndex("in_out")));

			chatMessages.add(chatMessage);
		}

		cursor.close();
		db.close();

		reloadChatMessagesHandler.sendEmptyMessage(0);
	}

	public void onClick(View v) {

		if (v.getId() == R.id.send_button) {

			org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message(
					ChatUtil.CURRENT_RECIPIENT_CHAT_ID, org.jivesoftware.smack.packet.Message.Type.chat);
			EditText chatMessageEditText = ((EditText) findViewById(R.id.chat_message_edit_text));
			String message = chatMessageEditText.getText().toString();
			// Empty and whitespace-only input is not sent, nor is anything while the chat login has
			// failed; the text then stays in the field. Text that passes is sent and stored untrimmed.
			if (message != null && message.trim().length() > 0 && xmppConnection.isAuthenticated()) {
				msg.setBody(message);
				xmppConnection.sendPacket(msg);
				chatMessageEditText.setText("");

				ChatMessage chatMessage = new ChatMessage();
				chatMessage.setContent(message);
				chatMessage.setInOut("OUT");

				/**
				 * This thread will save this message to local SQLite DB
				 */
				MessageStoringManagerThread messageStoringManagerThread = new MessageStoringManagerThread(chatMessage,
						System.currentTimeMillis());
				messageStoringManagerThread.start();

				addMessage(chatMessage);
			}
		} else if (v.getId() == R.id.back_button) {
			finish();

		} else if (v.getId() == R.id.find_another_share_button) {
			Intent intent = new Intent(ChatActivity.this, BrowseSharesActivity.class);
			startActivity(intent);

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// This is cleared on every pause, which is why onResume sets it again. Otherwise a resumed
		// chat screen would stay unregistered.
		ShareFareChatListener.currentActivity = null;
	}

	private class ChatAdapter extends BaseAdapter {

		public int getCount() {
			return chatMessages.size();
		}

		public Object getItem(int position) {
			return chatMessages.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View row = null;
			if (convertView == null) {
				row = getLayoutInflater().inflate(R.layout.chat_row_ui, null);
			} else {
				row = convertView;
			}

			ChatMessage chatMessage = chatMessages.get(position);
			// Only "IN" shows as the other person's message. Every other value is drawn as the
			// user's own message.
			if (chatMessage.getInOut().equals("IN")) {

				TextView contentTextView = (TextView) row.findViewById(R.id.content);
				contentTextView.setText(Html.fromHtml("<b>" + htmlText(recipientsName) + ": </b>"
						+ htmlText(chatMessage.getContent())));

				ImageView imageView = (ImageView) row.findViewById(R.id.profile_pic);
				if (recipientsProfileImage != null) {
					imageView.setImageBitmap(recipientsProfileImage);
				} else {
					imageView.setImageResource(R.drawable.unknown_user);
				}

			} else {

				TextView contentTextView = (TextView) row.findViewById(R.id.content);
				contentTextView.setText(Html.fromHtml("<b>You: </b>" + htmlText(chatMessage.getContent())));

				ImageView imageView = (ImageView) row.findViewById(R.id.profile_pic);
				if (currentUsersProfileImage != null) {
					imageView.setImageBitmap(currentUsersProfileImage);
				} else {
					imageView.setImageResource(R.drawable.unknown_user);
				}
			}
			return row;
		}

		private String htmlText(String text) {
			// Escaping keeps message text from being read as markup by Html.fromHtml. A null value
			// shows as the literal text "null".
			return text == null ? "null" : TextUtils.htmlEncode(text);
		}
	}

	/**
	 * This thread will store a message to the local SQLite database
	 * 
	 */
	private class MessageStoringManagerThread extends Thread {

		private ChatMessage message;
		private long time;

		public MessageStoringManagerThread(ChatMessage message, long time) {
			this.message = message;
			this.time = time;
		}

		public void run() {
			super.run();

			try {
				ShareFareDBHelper shareFareDBHelper = new ShareFareDBHelper(ChatActivity.this);
				SQLiteDatabase db = shareFareDBHelper.getWritableDatabase();

				ContentValues contentValues = new ContentValues();

				contentValues.put("chat_from", "You");
				contentValues.put("chat_content", message.getContent());
				contentValues.put("in_out", "OUT");
				contentValues.put("chat_date_time", time);

				/**
				 * Since I as the sender sent this message to a receipent, the
				 * chat identifier will be of the receipent
				 */

				contentValues
						.put("chat_from", ChatUtil.CURRENT_RECIPIENT_CHAT_ID.substring(0,
								ChatUtil.CURRENT_RECIPIENT_CHAT_ID.indexOf("@")));

				db.beginTransaction();
				db.insert("chat_message", null, contentValues);

				db.setTransactionSuccessful();
				db.endTransaction();

				db.close();

				System.out.println("Message saved");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// Downloads an image from the given URL; returns null on failure
	private Bitmap getBitMap(String url) {
		Bitmap bitmap = null;
		try {

			// Set the URL
			HttpGet httpRequest = new HttpGet(url);

			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpRequest);
			final HttpEntity entity = response.getEntity();

			// The whole response body is buffered in memory before decoding.
			BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
			InputStream instream = bufHttpEntity.getContent();

			// Decode the image
			bitmap = BitmapFactory.decodeStream(instream);
		} catch (Exception e) {
			// Ignored; a null bitmap is returned
		}
		// This is null on any request error or when the data is not a decodable image. Callers
		// then fall back to the unknown_user drawable.
		return bitmap;
	}

}
