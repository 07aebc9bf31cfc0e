/*
 * Shows the shares of one user, identified by the "userid" extra, as a tappable list, and offers a
 * chat button that is enabled when a chat message arrives. onCreate starts a background POST to
 * the server; its JSON reply is turned into Share objects and bound to the list through the inner
 * adapter once the request finishes. Tapping a row opens ShareDetailsActivity for that share, and
 * the chat button opens ChatActivity for the sender stored by the notification handler. The
 * activity sets itself as ShareFareChatListener.currentActivity while in the foreground.
 */
package com.draritra.sharefare;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draritra.sharefare.chat.ShareFareChatListener;
import com.draritra.sharefare.entity.Share;
import com.draritra.sharefare.util.ChatUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserSharesActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Holds the shares parsed from the latest server reply; replaced by a new list each time a
	 * reply is parsed, and indexed by row position in onItemClick.
	 */
	private ArrayList<Share> userShareList;
	private Share userShare;
	/**
	 * googleId is filled by the chat notification handler and handed to ChatActivity when the chat
	 * button is tapped.
	 */
	private String userId,googleId;
	private ListView shareItemListView;
	private UserShareAdapter userShareAdapter;
	private Bundle bundleFromViewProfileActivity;
	private Button chatNotificationButton;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_shares);
		Intent intent = getIntent();
		bundleFromViewProfileActivity = intent.getExtras();
		userId = bundleFromViewProfileActivity.getString("userid");
		// The request runs asynchronously, so userShareList is still unset when the adapter below
		// is built; the list view gets its adapter only in onPostExecute.
		gettingUserShares(userId);
		
		chatNotificationButton = (Button) findViewById(R.id.chat_notification);
		chatNotificationButton.setOnClickListener(this);
		
		Button backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(this);

		userShareAdapter = new UserShareAdapter(this, R.layout.user_share_row_ui,	userShareList);
		shareItemListView = (ListView) findViewById(R.id.share_list);
		shareItemListView.setOnItemClickListener(this);
		
	
		// Set here and in onResume and cleared in onPause, so the static reference points at this
		// activity only while it is in the foreground.
		ShareFareChatListener.currentActivity = this;
	}
 
	// Enables the chat button when a chat message arrives
	private Handler chatNotificationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A no-argument Handler binds to the looper of the thread that creates it, here the
			// main thread, so touching the button is allowed.
			chatNotificationButton.setEnabled(true);
			
			// The sender id comes from the activity's own intent extras, not from the message.
			Bundle extras = getIntent().getExtras();
			googleId = extras.getString("senderGoogleId");
		}
	};
	
	public Handler getChatNotificationHandler() {
		return chatNotificationHandler;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ShareFareChatListener.currentActivity = this;
	};

	@Override
	protected void onPause() {
		super.onPause();
		ShareFareChatListener.currentActivity = null;
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
		// Positions line up with the adapter because the adapter is built over this same list in
		// onPostExecute.
		Share selectedShare = userShareList.get(position);
		selectedShare.getShareId();
		
		Bundle bundle = new Bundle();
		// Passes the selected share's id and owner as extras to the details screen.
		bundle.putString("shareId", selectedShare.getShareId());
		bundle.putString("userId", selectedShare.getUserId());

		Intent i = new Intent(UserSharesActivity.this, ShareDetailsActivity.class);
		i.putExtras(bundle);
		startActivity(i);

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_button) {
			finish();
		}else if(v.getId() == R.id.chat_notification){
			// The button stays disabled until the next notification enables it again.
			chatNotificationButton.setEnabled(false);
			
			Bundle bundle = new Bundle();
			// Asks ChatActivity to open the chat directly with the sender from the last
			// notification.
			bundle.putBoolean("directlyToChat", true);
			bundle.putString("senderGoogleId", googleId);
			Intent i = new Intent(UserSharesActivity.this, ChatActivity.class);
			i.putExtras(bundle);
			startActivity(i);
			
		}else if (v.getId() == R.id.back_button) {
			finish();
		}
			
	}

	/**
	 * Renders each Share as a row with start and destination names, creation date and time, and an
	 * icon choosing between active and inactive.
	 */
	private class UserShareAdapter extends ArrayAdapter<Share> {

		private List<Share> shares;

		public UserShareAdapter(Context context, int textViewResourceId,List<Share> shares) {
			super(context, textViewResourceId, shares);
			this.shares = shares;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses a recycled row when the list offers one and inflates a new row otherwise.
			if (v == null) {
				LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = li.inflate(R.layout.user_share_row_ui, null);
			}
			
			
			Share share = shares.get(position);
			TextView st = (TextView) v.findViewById(R.id.toptext);
			TextView bt = (TextView) v.findViewById(R.id.bottomtext);
			TextView shareTime = (TextView) v.findViewById(R.id.share_time);
			TextView shareDate = (TextView) v.findViewById(R.id.share_date);
			

			ImageView statusIcon = (ImageView) v.findViewById(R.id.user_profile_img);
			ImageView arrowImage = (ImageView) v.findViewById(R.id.arrow);
			
			statusIcon.setImageResource(R.drawable.active_shares);
			
			String createdDateTime = share.getCreatedTime();
			GregorianCalendar gc = new GregorianCalendar();
			// createdTime is read as epoch milliseconds; a non-numeric value throws
			// NumberFormatException out of getView.
			gc.setTimeInMillis(Long.parseLong(createdDateTime));
			
		    // The date shows an abbreviated month and two-digit day; the time uses a 12-hour clock
		    // with an AM/PM marker, both in the default locale.
		    SimpleDateFormat dateOnlyFormatter = new SimpleDateFormat("MMM dd");
		    SimpleDateFormat timeOnlyFormatter = new SimpleDateFormat("hh:mma");
		    
		    shareDate.setText(dateOnlyFormatter.format(gc.getTime()));
		    shareTime.setText(timeOnlyFormatter.format(gc.getTime()));
		    
		    
		    Date today = new Date();
		    // The active icon is used only when the creation time is more than 600000 ms (ten
		    // minutes) ahead of now: a share stamped 15 minutes ahead is active, while one 5
		    // minutes ahead or in the past is inactive.
		    if(gc.getTime().getTime() - 600000 > today.getTime()){
		    	statusIcon.setImageResource(R.drawable.active_shares);
		    }else{
		    	statusIcon.setImageResource(R.drawable.inactive_shares);
		    }
		    
		    arrowImage.setVisibility(View.VISIBLE);
			st.setText(share.getStartName());
			bt.setText(share.getDestinationName());
			statusIcon.setPadding(5, 7, 5, 7);
			
			return v;
		}
	}

	/**
	 * Fetches the given user's shares in the background and fills the list view when the reply
	 * arrives.
	 */
	private void gettingUserShares(String userIndex) {

		class UserSharesAsyncTask extends AsyncTask<String, Void, String> {
			private ProgressDialog progressDialog = null;

			public UserSharesAsyncTask() {
				// The dialog is shown as the task is constructed on the main thread, before
				// execute, and dismissed in onPostExecute.
				progressDialog = new ProgressDialog(UserSharesActivity.this);
				progressDialog.setMessage("Obtaining the user shares....");
				progressDialog.show();
			}

			@Override
			protected String doInBackground(String... param) {
				String result = null;
				try {
					// Posts the user id as form field "id" to the server host from ChatUtil.
					HttpPost httpPost = new HttpPost("http://" + ChatUtil.SERVER_HOST + "/sharefare/getsharesbyuserid.php");
					
					List<NameValuePair> data = new ArrayList<NameValuePair>();
					data.add(new BasicNameValuePair("id", userIndex));
					httpPost.setEntity(new UrlEncodedFormEntity(data));
					
					HttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setStaleCheckingEnabled(httpParameters, false);
					// Connect and read timeouts are both 30 seconds.
					HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
					HttpConnectionParams.setSoTimeout(httpParameters, 30000);
					HttpClient httpClient = new DefaultHttpClient(httpParameters);
					HttpResponse httpResponse = httpClient.execute(httpPost);
					InputStream inputStream = httpResponse.getEntity().getContent();
					BufferedReader bufferreader = new BufferedReader(new InputStreamReader(inputStream));
					StringBuilder responseStr = new StringBuilder();
					String responseLineStr = null;
					
					// readLine strips line breaks, so a multi-line reply becomes one string, which
					// still parses as JSON.
					while ((responseLineStr = bufferreader.readLine()) != null) {
						responseStr.append(responseLineStr);
					}
					
					bufferreader.close();
					inputStream.close();
					result = responseStr.toString();
				} catch (Exception e) {
				}
				// Returns null if any step throws, which onPostExecute treats as no data and
				// leaves the list unchanged.
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				progressDialog.dismiss();

				try {
					if (result != null) {
						
						// Expects an object whose "sharesfromsuserid" array holds one JSON object
						// per share, each passed to the Share constructor.
						JSONObject completeObject = new JSONObject(result);
						JSONArray items = completeObject.getJSONArray("sharesfromsuserid");
						userShareList = new ArrayList<Share>();
						for (int i = 0; i < items.length(); i++) {

							JSONObject user = items.getJSONObject(i);

							userShare = new Share(user);

							userShareList.add(userShare);
						}

						// A fresh adapter over the new list is attached on every successful reply.
						userShareAdapter = new UserShareAdapter(UserSharesActivity.this, R.layout.user_share_row_ui,userShareList);
						shareItemListView.setAdapter(userShareAdapter);
						
					}
				} catch (Exception e) {
				}
			}
		}

		UserSharesAsyncTask userSharesAsyncTask = new UserSharesAsyncTask();

		// execute runs doInBackground off the main thread and then onPostExecute back on it.
		userSharesAsyncTask.execute(userIndex);

	}

}
