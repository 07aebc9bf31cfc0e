/*
 * Shows one fare share. On creation it posts the share id from the launching intent to the server,
 * builds a Share from the JSON reply and fills the start, end, time, photo and name views, then
 * chains a request for the owner's rating. Each request runs in an AsyncTask whose constructor
 * shows a progress dialog and whose onPostExecute dismisses it and parses a JSON array.
 * selectedShare stays null until the first reply is parsed, and the clicks and the split request
 * depend on it. While in the foreground the activity is registered with ShareFareChatListener.
 */
package com.draritra.sharefare;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.draritra.sharefare.chat.ShareFareChatListener;
import com.draritra.sharefare.entity.Share;
import com.draritra.sharefare.util.ChatUtil;
import com.draritra.sharefare.util.StaticData;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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

public class ShareDetailsActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Null until the share-details reply is parsed in onPostExecute; onClick checks it before the
	 * profile, chat and add-destination actions use it.
	 */
	private Share selectedShare;
	private TextView startPointTextView;
	private TextView destinationPointTextView;
	private TextView timeTextView;
	private TextView userRatingTextView;
	private TextView userNameTextView;
	private Button backButton;
	private Button viewFullProfileLinkButton;
	private Button addDestionationButton;
	private LinearLayout destinationContainer;
	private ImageView shareUserImageView;
	private String userId;
	private boolean isDestinationButtonHasClicked = false;
	private boolean isShareCreated = false;
	/**
	 * Owner id passed in by the launching screen; it is forwarded to the profile screen in place
	 * of the share's own user id when the viewer owns the share.
	 */
	private String userIdFromBundle = null;

	Button chatToCoordinateButton;
	private Button chatNotificationButton;

	private SharedPreferences.Editor editor;
	private SharedPreferences sharedPreferences;
	/**
	 * Shared by the share-details and split tasks; the rating task builds its own dialog instead.
	 */
	private ProgressDialog progressDialog = null;
	private String shareId;

	private SimpleDateFormat formatter;
	
	private Bundle bundleFromUserShareActivity;

	/**
	 * Created during construction on the UI thread, so handleMessage runs there; any message,
	 * whatever its content, re-enables the notification button that onClick disabled before
	 * opening the chat.
	 */
	private Handler chatNotificationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			chatNotificationButton.setEnabled(true);
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_details);

		// Gives text such as a short month name, day, 12-hour time and AM/PM marker.
		formatter = new SimpleDateFormat("MMM dd, hh:mma");
		Intent intent = getIntent();
		bundleFromUserShareActivity = intent.getExtras();
		progressDialog = new ProgressDialog(this);

		// The launching intent must carry extras; without a bundle these reads throw before any
		// view is set up.
		shareId = bundleFromUserShareActivity.getString("shareId");
		userIdFromBundle = bundleFromUserShareActivity.getString("userId");

		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(ShareDetailsActivity.this);

		startPointTextView = (TextView) findViewById(R.id.start_point_text_view);
		destinationPointTextView = (TextView) findViewById(R.id.destination_text_view);
		timeTextView = (TextView) findViewById(R.id.when_text_view);
		userRatingTextView = (TextView) findViewById(R.id.user_rating_text_view);
		userNameTextView = (TextView) findViewById(R.id.name_text_view);
		backButton = (Button) findViewById(R.id.share_details_back_button);
		backButton.setOnClickListener(this);

		viewFullProfileLinkButton = (Button) findViewById(R.id.view_profile_link_button);
		viewFullProfileLinkButton.setOnClickListener(this);

		chatToCoordinateButton = (Button) findViewById(R.id.chat_to_coordinate_button);
		chatToCoordinateButton.setOnClickListener(this);

		addDestionationButton = (Button) findViewById(R.id.share_details_add_destination_button);
		addDestionationButton.setOnClickListener(this);

		destinationContainer = (LinearLayout) findViewById(R.id.destinationContainer);
		shareUserImageView = (ImageView) findViewById(R.id.profile_picture_image_view);

		shareUserImageView.setBackgroundResource(R.drawable.unknown_user);
		// Set here and again in onResume, cleared in onPause, so the chat listener holds this
		// activity only while it is in the foreground.
		ShareFareChatListener.currentActivity = ShareDetailsActivity.this;

		chatNotificationButton = (Button) findViewById(R.id.chat_notification);
		chatNotificationButton.setOnClickListener(this);

		// Starts the chain: the details reply fills the views, and only then is the rating
		// requested.
		getShareDetails(shareId);
	}

	/**
	 * Lets other code post to the UI-thread handler from any thread.
	 */
	public Handler getChatNotificationHandler() {
		return chatNotificationHandler;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Defaults to false; when set, the split is fetched on every resume, and that request
		// reads selectedShare and StaticData.DESTINATION_ADDRESS.
		if (sharedPreferences.getBoolean("calculateSplit", false)) {
			getSplitAndDisplay();
		}
		ShareFareChatListener.currentActivity = ShareDetailsActivity.this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		ShareFareChatListener.currentActivity = null;
	}

	private void setUserFileds() {

		if (!selectedShare.getStartName().equalsIgnoreCase(null)) {
			// Names longer than 23 characters are cut to their first 23 plus an ellipsis, so a
			// 30-character name shows 23 characters and ...; shorter names show whole.
			if (selectedShare.getStartName().length() > 23) {
				String startingPoint = selectedShare.getStartName().substring(
						0, 23);
				startPointTextView.setText("Start: "
						+ startingPoint + "...");
			} else {

				startPointTextView.setText("Start: "
						+ selectedShare.getStartName());
			}
		}

		if (selectedShare.getDestinationName() != null) {
			// Same truncation for the destination, with a 25-character limit.
			if (selectedShare.getDestinationName().length() > 25) {
				String destinationPoint = selectedShare.getDestinationName()
						.substring(0, 25);
				destinationPointTextView.setText("End: "
						+ destinationPoint + "...");
			} else {
				destinationPointTextView.setText("End: "
						+ selectedShare.getDestinationName());
			}
		}

		GregorianCalendar gc = new GregorianCalendar();
		// createdTime holds epoch milliseconds as text; a non-numeric value throws out of this
		// method, the caller's catch swallows it, and the rating request is then never made.
		gc.setTimeInMillis(Long.parseLong(selectedShare.getCreatedTime()));

		timeTextView.setText("When: " + formatter.format(gc
				.getTime()));

		// Any failure loading or decoding the photo is swallowed, leaving the unknown_user
		// background set in onCreate.
		if (selectedShare.getImageUrl() != null) {
			try {
				String imgUrl = selectedShare.getImageUrl();
				if (imgUrl != null) {
					URL url = new URL(imgUrl);
					HttpURLConnection con = (HttpURLConnection) url
							.openConnection();
					InputStream is = con.getInputStream();
					Bitmap bmp = BitmapFactory.decodeStream(is);
					if (null != bmp)
						shareUserImageView.setImageBitmap(bmp);
				}
			} catch (Exception e) {

			}

		}

		// Age stays 0 when the birthday is missing or not numeric, and 0 then drops the age from
		// the name line.
		int userAge = 0;
		try {
			Date dateOfBirth = new Date(Long.parseLong(selectedShare.getUserBirthDay()));
			if (dateOfBirth != null) {
				userAge = calculateAge(dateOfBirth);
			}
		} catch (Exception e) {
			Log.e("DATE Error", e.toString());
		}
		// Builds HTML such as bold name, a dash and the gender, then the age; Html.fromHtml
		// renders the bold tag, and the age part is empty when userAge is 0.
		String userNameGenderAndAge = "<b>" + selectedShare.getUsername()
				+ "</b>"
				+ ((!(selectedShare.getGender().equalsIgnoreCase(null))) ? " - "
						+ selectedShare.getGender() : "") + " "
				+ ((userAge == 0) ? "" : userAge);
		userNameTextView.setText(Html.fromHtml(userNameGenderAndAge));
		TextView addDestinationLabelTextView = (TextView) findViewById(R.id.add_destination_label_text_view);
		addDestinationLabelTextView
				.setText(Html
						.fromHtml("Add your destination to see protential <font color=\"#097001\">savings</font>"));
		viewFullProfileLinkButton.setText(Html
				.fromHtml("<u><font color=\"#474747\">View Full Profile</font></u>"));
	}

	private void getShareDetails(final String shareId) {
		// Local class so doInBackground can read the final shareId; constructing it shows the
		// shared dialog, so it is created on the UI thread.
		class ShareDetailsAsyncTask extends AsyncTask<String, Void, String> {
			public ShareDetailsAsyncTask() {
				progressDialog.setMessage("Obtaining the share Details....");
				progressDialog.show();

			}

			@Override
			protected String doInBackground(String... args) {
				String result = null;
				try {
					HttpPost httpPost = new HttpPost(
							"http://" + ChatUtil.SERVER_HOST + "/sharefare/getsharesbyshare.php");
					System.out.println(" // shareId // "
							+ shareId);
					List<NameValuePair> data = new ArrayList<NameValuePair>();
					data.add(new BasicNameValuePair("id", shareId));
					httpPost.setEntity(new UrlEncodedFormEntity(data));
					HttpParams params = new BasicHttpParams();
					// Connect and read timeouts are each 30000 ms, after which the request throws
					// and the task returns null.
					HttpConnectionParams.setStaleCheckingEnabled(params, false);
					HttpConnectionParams.setConnectionTimeout(params,
							30000);
					HttpConnectionParams.setSoTimeout(params,
							30000);

					HttpClient httpClient = new DefaultHttpClient(params);
					HttpResponse httpResponse = httpClient.execute(httpPost);

					InputStream inputStream = httpResponse.getEntity()
							.getContent();

					BufferedReader bufferreader = new BufferedReader(
							new InputStreamReader(inputStream));

					StringBuilder responseStr = new StringBuilder();
					String responseLineStr;
					// Lines are joined without separators, which JSON parsing tolerates.
					while ((responseLineStr = bufferreader.readLine()) != null) {

						responseStr.append(responseLineStr);
					}
					bufferreader.close();
					inputStream.close();
					result = responseStr.toString();
					System.out
							.println("result string: "
									+ result);

				} catch (Exception e) {

					System.out.println("inside doInBackground(): " + e);

				}
				// Null after any exception; onPostExecute then only logs and the views keep their
				// layout defaults.
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				System.out
						.println("inside the onPostExecute() share details ");
				super.onPostExecute(result);
				progressDialog.dismiss();
				System.out
						.println("inside the onPostExecute( result string for shareDetails: "
								+ result);
				try {
					System.out
							.println("try block  , json");
					if (result != null) {
						System.out
								.println("inside the if................");
						JSONArray items = new JSONObject(result)
								.getJSONArray("shares");
						// Each element overwrites selectedShare, so only the last share is kept;
						// an empty array leaves it null, the getUserId call below then throws, and
						// the empty catch ends the handler with nothing filled in.
						for (int i = 0; i < items.length(); i++) {
							JSONObject user = items.getJSONObject(i);
							selectedShare = new Share(user);

						}

						// Hides the chat button when the share's owner matches the stored userid,
						// compared without regard to case.
						if (selectedShare
								.getUserId()
								.equalsIgnoreCase(
										sharedPreferences.getString(
												"userid", ""))) {
							chatToCoordinateButton.setVisibility(View.GONE);
						}

						setUserFileds();
						// Requested only after the details are shown, since it needs the owner's
						// id.
						gettingUserRating(selectedShare.getUserId());
					} else {
						System.out
								.println("json is null (shareDetails)");

					}

				} catch (Exception e) {

				}
			}
		}

		ShareDetailsAsyncTask shareDetailsAsyncTask = new ShareDetailsAsyncTask();
		shareDetailsAsyncTask.execute();
	}

	@Override
	public void onClick(View v) {

		// Profile, chat-to-coordinate and add-destination taps do nothing until selectedShare is
		// loaded.
		if (v.getId() == R.id.view_profile_link_button && selectedShare != null) {

			Bundle bundleToViewProfileActivity = new Bundle();
			userId = sharedPreferences
					.getString("userid", "");
			String userIdOfShare = selectedShare.getUserId();
			String profileType = "";
			// Your own share opens myProfile with the id from the launching bundle; anyone else's
			// opens otherProfile with the share's user id.
			if (userId.equalsIgnoreCase(userIdOfShare)) {
				profileType = "myProfile";
				bundleToViewProfileActivity.putString("userId",
						userIdFromBundle);

			} else {
				profileType = "otherProfile";
				bundleToViewProfileActivity.putString("userId",
						userIdOfShare);

			}
			bundleToViewProfileActivity.remove("profileType");
			bundleToViewProfileActivity.putString("profileType",
					profileType);
			// While the stored spliteSavedTempTest value is the default -1 the launching bundle's
			// id is forwarded; otherwise the id saved under getUserIdFromBundle is used, itself
			// defaulting to -1.
			if(sharedPreferences.getString("spliteSavedTempTest", "-1").equals("-1")){
			bundleToViewProfileActivity.putString("getUserIdFromBundle",
					userIdFromBundle);
			}else{
				bundleToViewProfileActivity.putString("getUserIdFromBundle",
						sharedPreferences.getString("getUserIdFromBundle", "-1"));
			}
			Intent intent = new Intent(ShareDetailsActivity.this,
					ViewProfileActivity.class);
			intent.putExtras(bundleToViewProfileActivity);
			startActivity(intent);

		} else if (v.getId() == R.id.share_details_add_destination_button) {

			if (selectedShare != null) {
				isDestinationButtonHasClicked = true;
				Intent intent = new Intent(ShareDetailsActivity.this,
						CreateShareActivity.class);
				Bundle bundle = new Bundle();
				// Passes this share's start address and time as the starting point, marks the
				// start as already found, and names this screen as the previous one.
				bundle.putString("address", selectedShare.getStartName());
				bundle.putBoolean("startingLocationFound", true);
				bundle.putLong("startingTime", Long.parseLong(selectedShare.getCreatedTime()));
				bundle.putString("previousScreen", "shareDetails");
				intent.putExtras(bundle);
				startActivity(intent);
			}
		} else if (v.getId() == R.id.chat_to_coordinate_button && selectedShare != null) {
			// Recipient details go into static ChatUtil fields rather than the intent, with the
			// chat id formed as the owner's Google id, @ and SERVICE_NAME; only directlyToChat
			// travels in the bundle.
			ChatUtil.CURRENT_RECIPIENT_CHAT_ID = selectedShare.getGoogleId()
					+ "@" + ChatUtil.SERVICE_NAME;
			ChatUtil.CURRENT_RECIPIENT_NAME = selectedShare.getUsername();
			ChatUtil.CURRENT_RECIPIENT_FB_IMAGE = selectedShare.getImageUrl();
			Bundle data = new Bundle();
			data.putBoolean("directlyToChat", false);
			Intent intent = new Intent(ShareDetailsActivity.this,
					ChatActivity.class);
			intent.putExtras(data);
			startActivity(intent);
		} else if (v.getId() == R.id.chat_notification) {
			// Disabled to block repeat taps until chatNotificationHandler gets a message; the
			// sender's Google id is read from the intent that opened this screen.
			chatNotificationButton.setEnabled(false);
			Bundle data = new Bundle();
			data.putBoolean("directlyToChat", true);
			data.putString("senderGoogleId", getIntent().getExtras().getString("senderGoogleId"));
			Intent intent = new Intent(ShareDetailsActivity.this, ChatActivity.class);
			intent.putExtras(data);
			startActivity(intent);
		} else if (v.getId() == R.id.share_details_back_button) {

			// Returns to the browse list with FROM_ADD_DESTINATION as both key and value, then
			// finishes so this screen leaves the back stack.
			Intent intent = new Intent(ShareDetailsActivity.this,
					BrowseSharesActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString(StaticData.FROM_ADD_DESTINATION, StaticData.FROM_ADD_DESTINATION);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Uses the Date getters: the year gap is taken against the raw getYear value, one is
	 * subtracted when this year's birthday on the same month and day is still ahead, and 1900
	 * comes off at the end. With getYear 90 and current year Y, a birthday already passed gives
	 * Y-90-1900, one still ahead gives one less.
	 */
	public int calculateAge(Date dateOfBirth) {
		Calendar cd = Calendar.getInstance();
		cd.setTime(new Date());
		int year = dateOfBirth.getYear();
		int month = dateOfBirth.getMonth();
		int day = dateOfBirth.getDate();
		System.out.println("DOB CHECK: " + year
				+ "-" + month + "-day");
		// year holds the Date.getYear() value (offset by 1900), corrected below
		Calendar bd = new GregorianCalendar(year, month, day);
		int years = cd.get(Calendar.YEAR) - bd.get(Calendar.YEAR); // year
																	// difference
		if (cd.before(new GregorianCalendar(cd.get(Calendar.YEAR), month, day))) {
			years = years - 1;
		} else {
			years = cd.get(Calendar.YEAR) - bd.get(Calendar.YEAR);
		}

		years = years - 1900;
		return years;
	}

	/**
	 * Share of created shares not demerited, as a percent: no demerits gives 100, demerits equal
	 * to created shares give 0, otherwise 100 minus the truncated demerit percentage, so 2 of 8
	 * gives 25 and a rating of 75. Null arguments throw on unboxing.
	 */
	public int getUserRating(Integer demeritedCount, Integer createdShares) {

		int rating = 0;
		if (demeritedCount > 0) {
			if (demeritedCount.intValue() == createdShares.intValue()) {
				rating = 0;
			} else {
				Float res = ((float) demeritedCount / (float) createdShares) * 100;
				rating = 100 - res.intValue();

			}
		} else {
			rating = 100;
		}

		return rating;

	}

	private void setSplitAndSavings(String split, String savings) {
		// split must contain a slash, as in 3/5: the part before it is drawn green and the part
		// after red; without a second part the index below throws.
		String[] splitting = split.split("/");
		LinearLayout destinationContainer = (LinearLayout) findViewById(R.id.destinationContainer);
		// Cleared first so each call replaces earlier content with a fresh two-row table of labels
		// over values.
		destinationContainer.removeAllViews();

		TableRow.LayoutParams tableLayoutParams = new TableRow.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 16.0f);
		TableLayout tableLayout = new TableLayout(this);
		tableLayout.setLayoutParams(tableLayoutParams);
		// Rows share height by weight, and the text cells split each row's width equally through
		// zero width and weight 1.
		TableRow.LayoutParams layoutParamsForRow = new TableRow.LayoutParams(
				LayoutParams.WRAP_CONTENT, 0, 1.0f);
		TableRow.LayoutParams layoutParamsTextView = new TableRow.LayoutParams(
				0, LayoutParams.WRAP_CONTENT, 1.0f);

		TableRow tableRowOne = new TableRow(this);
		tableRowOne.setLayoutParams(layoutParamsForRow);
		tableRowOne.setGravity(Gravity.CENTER_VERTICAL);
		TextView suggestedSplitLabel = new TextView(this);
		suggestedSplitLabel.setLayoutParams(layoutParamsTextView);
		suggestedSplitLabel
				.setText(Html
						.fromHtml("<font color=\"#5f5f5f\">Suggested Split:</font>"));
		suggestedSplitLabel.setGravity(Gravity.CENTER_HORIZONTAL);
		suggestedSplitLabel.setTextSize(14);
		tableRowOne.addView(suggestedSplitLabel);

		TextView percentageSavingsLabel = new TextView(this);
		percentageSavingsLabel.setLayoutParams(layoutParamsTextView);
		percentageSavingsLabel
				.setText(Html
						.fromHtml("<font color=\"#5f5f5f\">Percent Savings:</font>"));
		percentageSavingsLabel.setGravity(Gravity.CENTER_HORIZONTAL);
		percentageSavingsLabel.setTextSize(14);
		tableRowOne.addView(percentageSavingsLabel);

		TableRow tableRowTwo = new TableRow(this);
		tableRowTwo.setLayoutParams(layoutParamsForRow);
		tableRowTwo.setGravity(Gravity.CENTER_VERTICAL);

		TextView splitText = new TextView(this);
		splitText.setLayoutParams(layoutParamsTextView);
		splitText.setText(Html
				.fromHtml("<font color=\"#097001\">"
						+ splitting[0]
						+ "</font><font color=\"#5f5f5f\">/</font><font color=\"#9d2727\">"
						+ splitting[1]
						+ "</font>"));
		splitText.setGravity(Gravity.CENTER_HORIZONTAL);
		splitText.setTextSize(40);
		splitText.setTypeface(null, Typeface.BOLD);
		tableRowTwo.addView(splitText);

		TextView savingsText = new TextView(this);
		savingsText.setLayoutParams(layoutParamsTextView);
		// The savings value gets a percent sign, so 40 shows as 40%.
		savingsText
				.setText(Html
						.fromHtml("<font color=\"#097001\">"
								+ savings
								+ "%</font>"));
		savingsText.setGravity(Gravity.CENTER_HORIZONTAL);
		savingsText.setTextSize(40);

		savingsText.setTypeface(null, Typeface.BOLD);
		tableRowTwo.addView(savingsText);

		tableLayout.addView(tableRowOne, new TableLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		tableLayout.addView(tableRowTwo, new TableLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		destinationContainer.addView(tableLayout);
	}

	private void getSplitAndDisplay() {
		class HttpAsyncTask extends AsyncTask<Void, Void, String> {
			public HttpAsyncTask() {
				// Constructed from onResume on the UI thread, where showing the dialog is allowed.
				progressDialog.setMessage("Getting Split details");
				progressDialog.show();
			}

			@Override
			protected String doInBackground(Void... share) {
				String result = null;
				try {

					HttpPost httpPost = new HttpPost(
							"http://" + ChatUtil.SERVER_HOST + "/sharefare/sharesaving.php");
					List<NameValuePair> data = new ArrayList<NameValuePair>();
					// Sends the share's id and start coordinates with the destination held in
					// StaticData.DESTINATION_ADDRESS, its numbers turned into text by joining them
					// to an empty string.
					data.add(new BasicNameValuePair("shareid",
							selectedShare.getShareId()));
					data.add(new BasicNameValuePair(
							"startinglatitude", selectedShare
									.getStartLatitude()));
					data.add(new BasicNameValuePair(
							"startinglongitude", selectedShare
									.getStartLongitude()));
					data.add(new BasicNameValuePair(
							"destinationlatitude", ""
									+ StaticData.DESTINATION_ADDRESS
											.getLatitude()));
					data.add(new BasicNameValuePair(
							"destinationlongitude", ""
									+ StaticData.DESTINATION_ADDRESS
											.getLongitude()));
					httpPost.setEntity(new UrlEncodedFormEntity(data));
					HttpParams params = new BasicHttpParams();
					HttpConnectionParams.setStaleCheckingEnabled(params, false);
					HttpConnectionParams.setConnectionTimeout(params,
							30000);
					HttpConnectionParams.setSoTimeout(params,
							30000);

					HttpClient httpClient = new DefaultHttpClient(params);
					HttpResponse httpResponse = httpClient.execute(httpPost);

					InputStream inputStream = httpResponse.getEntity()
							.getContent();

					BufferedReader bufferreader = new BufferedReader(
							new InputStreamReader(inputStream));

					StringBuilder responseStr = new StringBuilder();
					String responseLineStr;
					while ((responseLineStr = bufferreader.readLine()) != null) {

						responseStr.append(responseLineStr);
					}
					bufferreader.close();
					inputStream.close();
					result = responseStr.toString();

				} catch (Exception e) {

					System.out.println("EXCEPTION: " + e);

				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {

				progressDialog.dismiss();
				try {
					if (result != null) {
						// The reply must hold a sharessaving array; each element redraws the
						// table, so only the last stays visible, and bad JSON or a missing key
						// ends silently in the empty catch.
						JSONArray jsonArray = new JSONObject(result)
								.getJSONArray("sharessaving");

						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject splitedvalues = jsonArray
									.getJSONObject(i);
							String userSplit = splitedvalues
									.getString("usersplit");
							String shareSplit = splitedvalues
									.getString("sharesplit");
							String savings = splitedvalues
									.getString("savings");

							setSplitAndSavings(userSplit
									+ "/" + shareSplit,
									savings);
						}

					}
				} catch (Exception e) {

				}
			}
		}
		HttpAsyncTask httpAsyncTask = new HttpAsyncTask();
		httpAsyncTask.execute();
	}

	private void gettingUserRating(final String userId) {
		class UserRatingAsyncTask extends AsyncTask<String, Void, String> {
			/**
			 * Its own dialog, which inside this task hides the activity's field of the same name.
			 */
			private ProgressDialog progressDialog = null;

			public UserRatingAsyncTask() {
				progressDialog = new ProgressDialog(ShareDetailsActivity.this);
				progressDialog.setMessage("Obtaining the user rating....");
				progressDialog.show();
			}

			@Override
			protected String doInBackground(String... args) {
				String result = null;
				try {
					HttpPost httpPost = new HttpPost(
							"http://" + ChatUtil.SERVER_HOST + "/sharefare/userrating.php");

					List<NameValuePair> data = new ArrayList<NameValuePair>();
					// Form field userid carries the share owner's id; the reply holds a userrating
					// array.
					data.add(new BasicNameValuePair("userid", userId));

					httpPost.setEntity(new UrlEncodedFormEntity(data));

					HttpParams params = new BasicHttpParams();
					HttpConnectionParams.setStaleCheckingEnabled(params, false);
					HttpConnectionParams.setConnectionTimeout(params,
							30000);
					HttpConnectionParams.setSoTimeout(params,
							30000);

					HttpClient httpClient = new DefaultHttpClient(params);
					HttpResponse httpResponse = httpClient.execute(httpPost);

					InputStream inputStream = httpResponse.getEntity()
							.getContent();

					BufferedReader bufferreader = new BufferedReader(
							new InputStreamReader(inputStream));

					StringBuilder responseStr = new StringBuilder();
					String responseLineStr;
					while ((responseLineStr = bufferreader.readLine()) != null) {

						responseStr.append(responseLineStr);
					}
					bufferreader.close();
					inputStream.close();
					result = responseStr.toString();

				} catch (Exception e) {

					System.out
							.println("inside doInBackground(): "
									+ e);

				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				progressDialog.dismiss();

				try {
					if (result != null) {
						JSONArray items = new JSONObject(result)
								.getJSONArray("userrating");
						// Looked up by the same view id as userRatingTextView, so both name the
						// same view.
						TextView userRating = (TextView) findViewById(R.id.user_rating_text_view);
						for (int i = 0; i < items.length(); i++) {
							JSONObject rating = items.getJSONObject(i);

							userRating.setText("User Rating: "
									+ rating.getString("rating")
									+ "%");
							// Each rating, with a percent sign, is also saved under userRating in
							// the default preferences; the last element's value is the one left
							// there, and commit writes it synchronously on the UI thread.
							editor = sharedPreferences.edit();
							editor.putString(
									"userRating", rating
											.getString("rating")
											+ "%");
							editor.commit();
						}

					} else {
						System.out.println("json is null (user rating)");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		UserRatingAsyncTask userRatingAsyncTask = new UserRatingAsyncTask();
		userRatingAsyncTask.execute();

	}
}
