/*
 * Shows one user's profile, either the signed-in user's own or another user's, depending on the
 * profileType extra of the launching intent. The profile is fetched by a background HTTP POST; the
 * JSON reply becomes a User kept in a field, and setUserStats then fills the name, gender,
 * picture, age and share counters from it. Button taps open that user's shares, open the edit
 * screen, report the user and refetch, or open the chat screen. While the activity is in the
 * foreground it registers itself in ShareFareChatListener.currentActivity, so a chat notification
 * can reach its handler and enable the chat button.
 */
package com.draritra.sharefare;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.draritra.sharefare.chat.ShareFareChatListener;
import com.draritra.sharefare.entity.User;
import com.draritra.sharefare.util.ChatUtil;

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

public class ViewProfileActivity extends Activity implements View.OnClickListener{

	/**
	 * Profile from the last successful load; null until the first reply is parsed, so edit and
	 * demerit taps are ignored before then.
	 */
	private User userProfileForRegisteredUser;
	private String userId;
	private Button viewSharesButton,editProfileButton;
	private ImageView profileTitleTextImageView, userProfileImageView;
	private Bundle bundleFromHomeActivity;
	/**
	 * True when showing the signed-in user's own profile, false when showing someone else's.
	 */
	private Boolean profileType = false;
	private SharedPreferences sharePreferences;
	private String myProfile = " ";
	/**
	 * Id of the user being shown, kept as a string and parsed with Integer.parseInt for each load,
	 * so it must hold digits.
	 */
	private String profileUserId;
	private  Button chatNotificationButton;
	/**
	 * Sender id taken from the intent when a chat notification arrives, forwarded to ChatActivity
	 * on a chat-button tap.
	 */
	private String googleId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile);
		
		sharePreferences = PreferenceManager.getDefaultSharedPreferences(this);
		Button backButton = (Button)findViewById(R.id.view_profile_back_button);
		backButton.setOnClickListener(this);
		
		viewSharesButton = (Button)findViewById(R.id.view_shares_button);
		viewSharesButton.setOnClickListener(this);
		
		editProfileButton = (Button)findViewById(R.id.edit_profile_button);
		editProfileButton.setOnClickListener(this);
		
		profileTitleTextImageView = (ImageView)findViewById(R.id.profile_title_text_image_view);
		
		userProfileImageView = (ImageView)findViewById(R.id.profile_picture_image_view);
		
		//retrieve the userid from home activity
		Intent intent = getIntent();
		bundleFromHomeActivity = intent.getExtras();
		// The launching intent must carry extras; a missing bundle fails here with a
		// NullPointerException.
		profileUserId = bundleFromHomeActivity.getString("getUserIdFromBundle");
			
		if( sharePreferences.getString("profileType", "-1") != "-1"){
			myProfile = sharePreferences.getString("profileType", "-1");
		}

		// The intent's profileType extra sets the mode; if it is absent, equalsIgnoreCase on the
		// next line throws.
		myProfile = bundleFromHomeActivity.getString("profileType");

		if(myProfile.equalsIgnoreCase("myProfile")){
			profileType = true;	
		}else{
			profileType = false;
		}		

		if(!profileType){ 
			// Other user's profile: the button becomes a red demerit button and the title image
			// names it a user profile.
			profileUserId = bundleFromHomeActivity.getString("getUserIdFromBundle");	
			editProfileButton.setBackgroundResource(R.drawable.red_button_xml);
			editProfileButton.setText("Demerit User");	
			viewSharesButton.setText("View Shares");	
			profileTitleTextImageView.setImageResource(R.drawable.user_profile_text);
		}else{
			//edit the profile
			profileUserId = sharePreferences.getString("userid", "");
			editProfileButton.setBackgroundResource(R.drawable.orange_button_xml);
			editProfileButton.setText("Edit Profile");	
			viewSharesButton.setText("View Your Shares");	
			profileTitleTextImageView.setImageResource(R.drawable.your_profile_text);
			
		}
		
		//load profile
		loadProfile(Integer.parseInt(profileUserId));
		
		chatNotificationButton = (Button)findViewById(R.id.chat_notification);
		chatNotificationButton.setOnClickListener(this);
		
		// Registering here lets ShareFareChatListener reach this activity's handler; onPause
		// clears it so nothing is delivered while it is hidden.
		ShareFareChatListener.currentActivity = this;
		
		
	}
	
	protected void onPause(){
		super.onPause();
		ShareFareChatListener.currentActivity = null;
		
	}
	
	/**
	 * Runs on the main thread for messages sent through getChatNotificationHandler; it enables the
	 * chat button and reads senderGoogleId from this activity's own launching intent.
	 */
	private Handler chatNotificationHandler = new Handler(){
		public void handleMessage(Message msg) {
			chatNotificationButton.setEnabled(true);
			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
			googleId = bundle.getString("senderGoogleId");
		}
	};
	
	public Handler getChatNotificationHandler(){
		return chatNotificationHandler;
	}
	
	protected void onResume(){
		super.onResume();
		ShareFareChatListener.currentActivity = this;
		// Refetches on each return to the foreground, for example after EditProfileActivity
		// finishes, so the shown details match the server.
		loadProfile(Integer.parseInt(profileUserId));
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.view_shares_button){
			
			// Both modes pass profileUserId under the key userid to UserSharesActivity.
			if(profileType){
				Bundle bundleToViewShares = new Bundle();
				bundleToViewShares.putString("userid", profileUserId);
				Intent viewIntent = new Intent(this, UserSharesActivity.class);
				viewIntent.putExtras(bundleToViewShares);
				System.out.println( "sent the userid to the UserShareActivity : " + userId);
				startActivity(viewIntent);
			}else{
				
				Bundle bundleToViewShares = new Bundle();
				bundleToViewShares.putString("userid", profileUserId);
				Intent viewIntent = new Intent(this, UserSharesActivity.class);
				viewIntent.putExtras(bundleToViewShares);
				System.out.println( "sent the userid to the UserShareActivity : " + userId);
				startActivity(viewIntent);
			}
		}else if(v.getId() == R.id.edit_profile_button && userProfileForRegisteredUser != null){
			// The edit screen receives the fields of the loaded User as strings, including the
			// image URL.
			if(profileType){//edit the profile
				Bundle bundleToEditProfile = new Bundle();
				bundleToEditProfile.putString("userid", userProfileForRegisteredUser.getUserId());
				bundleToEditProfile.putString("username", userProfileForRegisteredUser.getUserName());
				bundleToEditProfile.putString("dateofbirth", userProfileForRegisteredUser.getDateOfBirth());
				bundleToEditProfile.putString("gender", userProfileForRegisteredUser.getGender());
				bundleToEditProfile.putString("imageurl", userProfileForRegisteredUser.getImageUrl());

				Intent editProfilentent = new Intent(this, EditProfileActivity.class);
				editProfilentent.putExtras(bundleToEditProfile);
				startActivity(editProfilentent);
			}else{//demerit the user
				// A demerit is only sent when the shown user has more than zero successful shares;
				// a non-numeric count throws NumberFormatException here.
				if(Integer.parseInt(userProfileForRegisteredUser.getSuccesfulShares()) > 0 ){
					// The reload starts right after the demerit task without waiting for it, since
					// both run as separate AsyncTasks.
					demeriteUser(Integer.parseInt(profileUserId));
					//reload the profile
					loadProfile(Integer.parseInt(profileUserId));
				}
			} 
		}else if(v.getId() == R.id.chat_notification){
			// The button stays disabled until the next chat notification reaches
			// chatNotificationHandler.
			chatNotificationButton.setEnabled(false);
			Bundle data = new Bundle();
			data.putBoolean("directlyToChat", true);
			data.putString("senderGoogleId", googleId);
			Intent chatIntent = new Intent(this, ChatActivity.class);
			chatIntent.putExtras(data);
			startActivity(chatIntent);
		}else if(v.getId() == R.id.view_profile_back_button){
			this.finish();
		}
	}

	/**
	 * Starts one background fetch for the given user id; on success it replaces
	 * userProfileForRegisteredUser and redraws the views.
	 */
	private void loadProfile(int userIndex){
		class UserProfileAsyncTask extends AsyncTask<Integer, Void, String>{

			private ProgressDialog progressDialog = null;
			/**
			 * The constructor runs on the calling main thread, so the dialog appears before the
			 * request starts and onPostExecute dismisses it.
			 */
			public  UserProfileAsyncTask() {
				progressDialog = new ProgressDialog(ViewProfileActivity.this);
				progressDialog.setMessage("Profile View of the user");
				progressDialog.show();
			}

			@Override
			protected String doInBackground(Integer... profileIndex) {
				String result = null;
				try{
					// get the date
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String dateString = formatter.format(new Date());

					final HttpPost httpPost = new HttpPost("http://" + ChatUtil.SERVER_HOST + "/sharefare/getuserinformation.php");
					final List<NameValuePair> data = new ArrayList<NameValuePair>();

					// The server receives the user id plus the current local time formatted as
					// yyyy-MM-dd HH:mm:ss.
					data.add(new BasicNameValuePair("userid", profileIndex[0].toString()));
					data.add(new BasicNameValuePair("time", dateString));
					httpPost.setEntity(new UrlEncodedFormEntity(data));
					final HttpParams params = new BasicHttpParams();
					HttpConnectionParams.setStaleCheckingEnabled(params, false);
					// Connect and read timeouts are both 30000 ms, so a dead server ends the task
					// with an exception after at most about 30 s per phase.
					HttpConnectionParams.setConnectionTimeout(params, 30000);
					HttpConnectionParams.setSoTimeout(params, 30000);
					final HttpClient httpClient = new DefaultHttpClient(params);
					// Execute HTTP Post Request

					final HttpResponse httpResponse = httpClient.execute(httpPost);
					final InputStream inputStream = httpResponse.getEntity().getContent();
					final BufferedReader bufferreader = new BufferedReader(new InputStreamReader(inputStream));
					final StringBuilder responseStr = new StringBuilder();
					String responseLineStr = null;
					while ((responseLineStr = bufferreader.readLine()) != null) {
						// Lines are joined without separators, which is enough for JSON but drops
						// any newline inside the reply.
						responseStr.append(responseLineStr);
					}
					bufferreader.close();
					inputStream.close();
					result = responseStr.toString();
				}catch(Exception e){
				}
				// Null here means the request or read failed; the exception is discarded and
				// onPostExecute only logs it.
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				progressDialog.dismiss();

				try {
					if (result != null) {
						// The reply is expected as an object whose profile array holds the user as
						// its first element; any other shape is logged and leaves the old profile
						// in place.
						final JSONObject json = new JSONObject(result);
						JSONArray jArray = json.getJSONArray("profile");
						JSONObject user = jArray.getJSONObject(0);
						userProfileForRegisteredUser = new User(user);
						setUserStats();
					} else {
						System.out.println("json is null");
					}
				} catch (final Exception e) {
					System.out.println("ViewProfileActivity json error :" + e);
				}
			}

		}
		final UserProfileAsyncTask userProfileAsyncTask = new UserProfileAsyncTask();
		userProfileAsyncTask.execute(userIndex);

	}

	/**
	 * Sends a report against the shown user; the reported id is read from the profileUserId field
	 * and the reporter from the userid preference.
	 */
	private void demeriteUser(int userIndex){

		class DemeriteUserAsyncTask extends AsyncTask<Integer, Void, String>{

			private ProgressDialog progressDialog = null;
			public  DemeriteUserAsyncTask() {
				progressDialog = new ProgressDialog(ViewProfileActivity.this);
				progressDialog.setMessage("Reporting the user.....");
				progressDialog.show();
			}

			@Override
			protected String doInBackground(Integer... profileIndex) {
				String result = null;
				try{
					// get the date
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String dateString = formatter.format(new Date());

					final HttpPost httpPost = new HttpPost("http://" + ChatUtil.SERVER_HOST + "/sharefare/demerituser.php");
					final List<NameValuePair> data = new ArrayList<NameValuePair>();

					data.add(new BasicNameValuePair("userid", sharePreferences.getString("userid", "")));
					data.add(new BasicNameValuePair("demeriteduser", profileUserId));
					// Each report carries the same fixed comment text.
					data.add(new BasicNameValuePair("comment", "report the user"));
					data.add(new BasicNameValuePair("time", dateString));
					httpPost.setEntity(new UrlEncodedFormEntity(data));
					final HttpParams params = new BasicHttpParams();
					HttpConnectionParams.setStaleCheckingEnabled(params, false);
					HttpConnectionParams.setConnectionTimeout(params, 30000);
					HttpConnectionParams.setSoTimeout(params, 30000);
					final HttpClient httpClient = new DefaultHttpClient(params);
					// Execute HTTP Post Request

					final HttpResponse httpResponse = httpClient.execute(httpPost);
					final InputStream inputStream = httpResponse.getEntity().getContent();
					final BufferedReader bufferreader = new BufferedReader(new InputStreamReader(inputStream));
					final StringBuilder responseStr = new StringBuilder();
					String responseLineStr = null;
					while ((responseLineStr = bufferreader.readLine()) != null) {
						responseStr.append(responseLineStr);
					}
					bufferreader.close();
					inputStream.close();
					result = responseStr.toString();
					System.out.println("result string from demeriting user: " + result);
				}catch(Exception e){
					System.out.println("report user error:" + e);
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				progressDialog.dismiss();

				try {
					if (result != null) {
						final JSONObject json = new JSONObject(result);
						JSONArray jArray = json.getJSONArray("profile");
						// The reply is only checked to parse and contain a profile array; nothing
						// on screen changes here.
						jArray.getJSONObject(0);

					} else {
						System.out.println("json is null");
					}
				} catch (final Exception e) {
					System.out.println("Report user json error :" + e);
				}
			}

		}
		final DemeriteUserAsyncTask demeriteUserAsyncTask = new DemeriteUserAsyncTask();
		demeriteUserAsyncTask.execute(userIndex);
	}

	/**
	 * Must run after userProfileForRegisteredUser is set, since each view reads from it.
	 */
	private void setUserStats(){
		TextView userNameTextView = (TextView)findViewById(R.id.name_text_view);
		userNameTextView.setText(userProfileForRegisteredUser.getUserName());

		TextView genderTextView = (TextView)findViewById(R.id.gender_text_view);
		final String originalGender = userProfileForRegisteredUser.getGender();
		// Null or empty gender shows Undisclosed; any other value than male or undisclosed,
		// ignoring case, shows Female.
		if(originalGender != null && originalGender.length() > 0){
			if(originalGender.equalsIgnoreCase("male")){
				genderTextView.setText("Male");
			}else if(originalGender.equalsIgnoreCase("undisclosed")){
				genderTextView.setText("Undisclosed");
			}else{
				genderTextView.setText("Female");
			}
		}else{
			genderTextView.setText("Undisclosed");
		}

		//setup the image
		if(!userProfileForRegisteredUser.getImageUrl().equalsIgnoreCase(null)){
			// The picture is downloaded and decoded here; any failure is swallowed and the image
			// view keeps its previous picture.
			try{
				String imageUrlString = userProfileForRegisteredUser.getImageUrl();
				URL imageUrl = new URL(imageUrlString);
				HttpURLConnection con = (HttpURLConnection) 
						imageUrl.openConnection();
				InputStream is = con.getInputStream();
				Bitmap bmp = BitmapFactory.decodeStream(is);
				if(bmp != null){
					userProfileImageView.setImageBitmap(bmp);	
				}else{
					System.out.println("The Bitmap is NULL");
				}
			}catch(Exception e){

			}
		}

		//age
		//retrieve the data of birth
		TextView agetTextView = (TextView)findViewById(R.id.user_age_text_view);
		// That string marks an unset birth date and blanks the age text.
		if(!userProfileForRegisteredUser.getDateOfBirth().equalsIgnoreCase("0000-00-00 00:00:00")){
			try {
				
				GregorianCalendar gc = new GregorianCalendar();
				// Otherwise the stored value must be epoch milliseconds; a value that is not a
				// number throws, and the age text is left unchanged.
				gc.setTimeInMillis( Long.parseLong( userProfileForRegisteredUser.getDateOfBirth() ) );
				int userAge = calculateAge(gc.getTime() );
				agetTextView.setText("Age: " + userAge);		

			} catch (Exception e) {

			}
		}else{
			agetTextView.setText("");
		}

		//load the successful shares
		TextView successfulSharestTextView = (TextView)findViewById(R.id.successful_shares_text_view);
		successfulSharestTextView.setText( Html.fromHtml("&nbsp;<b><font color=\"#00733b\">" +userProfileForRegisteredUser.getSuccesfulShares()+"</font></b> shares created"));

		//load the user complaints
		TextView complaintstTextView = (TextView)findViewById(R.id.complaints_text_view);
		complaintstTextView.setText("testing");
		complaintstTextView.setText(Html.fromHtml("&nbsp;<b><font color=\"#fd1e1e\">" +userProfileForRegisteredUser.getDemeritShares()+"</font></b> complaints"));

		//load the active shares
		TextView activeSharestTextView = (TextView)findViewById(R.id.active_shares_text_view);
		activeSharestTextView.setText("testing");
		activeSharestTextView.setText(Html.fromHtml("&nbsp;<b><font color=\"#fab012\">" +userProfileForRegisteredUser.getActiveShares()+"</font></b> active shares"));
	}
	
	 /**
	  * Returns whole years since the birth date, counting the birthday as passed once the current
	  * moment is not before it.
	  */
	 public static int calculateAge(Date  dateOfBirth) {
         
		 Calendar cd = Calendar.getInstance();
		 
	        cd.setTime(new Date());
	        int age = 0;

	        // Date.getYear() is years since 1900, corrected at the end
	        int year = dateOfBirth.getYear();
	        int month = dateOfBirth.getMonth();
	        int day = dateOfBirth.getDate();

	        // This calendar gets the 1900-based year as its year, so a birth year of 1990 gives
	        // year 90.
	        Calendar bd = new GregorianCalendar(year, month, day);

	        // With year 90, this is the current year minus 90; subtracting 1900 at the end yields
	        // current year minus 1990.
	        age = cd.get(Calendar.YEAR) - bd.get(Calendar.YEAR);

	        GregorianCalendar gc = new GregorianCalendar(cd.get(Calendar.YEAR), month, day);

	        // The birthday is rebuilt in the current year at midnight; before that moment one year
	        // is taken off, so a mid-year birthday not yet reached gives one less.
	        if (cd.before(gc)) {
	            age--;
	        } else {
	            age = cd.get(Calendar.YEAR) - bd.get(Calendar.YEAR);
	        }

	        age = age - 1900;

	        return age;
	    }

	
}
