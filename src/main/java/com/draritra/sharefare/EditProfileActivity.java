/*
 * Lets the signed-in user edit their name, date of birth and gender, or fill them from a Facebook
 * login, and posts the result to the app server. onCreate fills the form from the extras sent by
 * the profile screen, and keeps the birth date both as display text and in the Date field `date`.
 * The picker, the gender dialog and the Facebook reply all write to these fields. Saving runs
 * validateSave and then saveProfile, whose background task posts the form and, on a JSON reply,
 * opens the user's own profile through profileSavedHandler. While in the foreground the activity
 * registers itself in ShareFareChatListener.currentActivity, and chatNotificationHandler
 * re-enables the chat button.
 */
package com.draritra.sharefare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;

import com.draritra.sharefare.chat.ShareFareChatListener;
import com.draritra.sharefare.entity.User;
import com.draritra.sharefare.facebook.AsyncFacebookRunner;
import com.draritra.sharefare.facebook.BaseRequestListener;
import com.draritra.sharefare.facebook.FaceBookDialogListener;
import com.draritra.sharefare.facebook.FaceBookLoginListener;
import com.draritra.sharefare.facebook.Facebook;
import com.draritra.sharefare.facebook.FacebookError;
import com.draritra.sharefare.facebook.SessionEvents;
import com.draritra.sharefare.facebook.Util;
import com.draritra.sharefare.util.ChatUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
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
import org.json.JSONObject;

public class EditProfileActivity extends Activity implements View.OnClickListener, View.OnFocusChangeListener, DatePickerDialog.OnDateSetListener, FaceBookLoginListener {
	/**
	 * Id passed to showDialog; onCreateDialog builds the date picker for it.
	 */
	private static final int DATE_DIALOG_ID = 1;
	
	public static final String APP_ID ="YOUR_FACEBOOK_APP_ID";
	private boolean isFacebookLogin = false;
	private ImageView userProfileImageView;
	private Button editUserNameButton;
	private Button editDateOfBirthButton;
	private EditText dateOfBirthEditText;
	private Button editGenderButton;
	private EditText genderEditText;
	private EditText userNameEditText;
	private Button backButton;
	private Button chatNotificationButtonEditProfileButton;
	private Button saveChangesButton;
	private SharedPreferences sharePreferences;
	/**
	 * Set by saveChangesButton() when the name, birth date and gender fields are all non-empty; it
	 * only selects the save button's background.
	 */
	private boolean isOkToSave = false;
	private SimpleDateFormat simpleDateFormatter;
	private User normalUser;
	private Bundle bundleFromViewProfile;
	private ProgressDialog loadingFbData;
	/**
	 * Holds the values the screen opened with; validateSave and checkDobAndGenderChanges compare
	 * against it.
	 */
	private User earlierUser;
	private String googleId;
	private Button facebookLoginButton;
	private Facebook facebook;
	private AsyncFacebookRunner asyncRunner;
	/**
	 * Set only after a Facebook profile reply is parsed; when non-null, saveProfile adds the
	 * Facebook id, names and picture URL to the post.
	 */
	private User facebookUser;
	private InputMethodManager inputMethodManager;
	/**
	 * Birth date in use: taken from the extras, the picker or Facebook, and sent to the server as
	 * epoch milliseconds.
	 */
	private Date date;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_profile);
		sharePreferences = PreferenceManager.getDefaultSharedPreferences(this);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		simpleDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		normalUser = new User();
		Intent intent = getIntent();
		bundleFromViewProfile = intent.getExtras();
		// The extras must be present: bundleFromViewProfile is read without a null check, so a
		// missing bundle throws here.
		String dob=bundleFromViewProfile.getString("dateofbirth");
		normalUser.setUserId(bundleFromViewProfile.getString("userid"));
		normalUser.setUserName(bundleFromViewProfile.getString("username"));
		normalUser.setDateOfBirth(dob);
		normalUser.setGender(bundleFromViewProfile.getString("gender"));
		normalUser.setImageUrl(bundleFromViewProfile.getString("imageurl"));
		// earlierUser refers to the same User object as normalUser here; later replacing
		// normalUser with the Facebook user leaves earlierUser on the original values.
		earlierUser = normalUser;
		userProfileImageView = (ImageView) findViewById(R.id.profilePicture);
		editUserNameButton = (Button) findViewById(R.id.user_name_edit_button);
		editUserNameButton.setOnClickListener(this);
		userNameEditText = (EditText) findViewById(R.id.user_name_edit_text);
		userNameEditText.setOnClickListener(this);
		editDateOfBirthButton = (Button) findViewById(R.id.dateofbirth_edit_button);
		editDateOfBirthButton.setOnClickListener(this);
		dateOfBirthEditText = (EditText) findViewById(R.id.dateofbirth_edit_text);
		dateOfBirthEditText.setOnClickListener(this);
		dateOfBirthEditText.setOnFocusChangeListener(this);
		editGenderButton = (Button) findViewById(R.id.gender_edit_button);
		editGenderButton.setOnClickListener(this);
		genderEditText = (EditText) findViewById(R.id.gender_edit_text);
		genderEditText.setOnClickListener(this);
		genderEditText.setOnFocusChangeListener(this);
		backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(this);
		saveChangesButton = (Button) findViewById(R.id.save_changes_button_to_edit);
		saveChangesButton.setOnClickListener(this);
		facebookLoginButton = (Button) findViewById(R.id.connect_with_facebook_button);
		facebookLoginButton.setOnClickListener(this);
		chatNotificationButtonEditProfileButton = (Button) findViewById(R.id.chat_notification_button);
		chatNotificationButtonEditProfileButton.setOnClickListener(this);
		date = new Date();
		// Display pattern used for every date shown from here on, replacing the yyyy-MM-dd pattern
		// set above; e.g. 5 March 1990 is shown as "March 05, 1990".
		simpleDateFormatter= new SimpleDateFormat("MMMMM dd, yyyy");
		facebook = new Facebook(APP_ID, this);
		asyncRunner = new AsyncFacebookRunner(facebook);
		userNameEditText.setText(normalUser.getUserName());
		// The dateofbirth extra is expected as epoch milliseconds in a string; a non-numeric value
		// would make Long.parseLong throw. An empty or missing value leaves `date` at the current
		// time.
		if (normalUser.getDateOfBirth() != null && normalUser.getDateOfBirth().length() > 0) {
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTimeInMillis(Long.parseLong(normalUser.getDateOfBirth()));
			dateOfBirthEditText.setText(simpleDateFormatter.format(gc.getTime()));
			date = gc.getTime();
		}
		String originalGender = normalUser.getGender();
		// Matching ignores case, and any value other than male or undisclosed is shown as Female.
		if (originalGender != null && originalGender.length() > 0) {
			if (originalGender.equalsIgnoreCase("male")) {
				genderEditText.setText("Male");
			} else if (originalGender.equalsIgnoreCase("undisclosed")) {
				genderEditText.setText("Undisclosed");
			} else {
				genderEditText.setText("Female");
			}
		}
		ShareFareChatListener.currentActivity = this;
		// Loads the picture synchronously from its URL; if decoding yields null or any exception
		// occurs, the view keeps its current image.
		if(normalUser.getImageUrl() != null)
		{
			try{
				URL url = new URL(normalUser.getImageUrl());
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				InputStream is = con.getInputStream();
				Bitmap bmp = BitmapFactory.decodeStream(is);
				if (null != bmp) {
					userProfileImageView.setImageBitmap(bmp);
				}
				else{
					System.out.println("The Bitmap is NULL");
				}
				
			}
			catch(Exception e){
				
			}
		}
		// Sets the save button's look for the prefilled values; the watcher below repeats this on
		// each name edit.
		saveChangesButton();
		userNameEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				saveChangesButton();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Clears the registration so this paused activity is no longer set as
		// ShareFareChatListener.currentActivity; onResume sets it again.
		ShareFareChatListener.currentActivity = null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ShareFareChatListener.currentActivity = this;
		saveChangesButton();
	}
	
	/**
	 * Activity.showDialog creates this dialog on its first use and reuses it afterward, so the
	 * picker opens on `date` as it was at that first call.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DATE_DIALOG_ID:
			// Date.getYear counts from 1900 and months from 0, so a stored 1990 (90) is passed as
			// 1990, and month 2 is March.
			dialog = new DatePickerDialog(this, this, date.getYear() + 1900, date.getMonth(), date.getDate());
			break;
		}
		return dialog;
	}
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		
		// Converts back to Date's offsets, e.g. a picked 1990 is stored as 90; the month index is
		// already 0-based in both.
		date.setYear(year - 1900);
		date.setMonth(monthOfYear);
		date.setDate(dayOfMonth);
		dateOfBirthEditText.setText(simpleDateFormatter.format(date));
		
	}
	@Override
	public void onClick(View v) {
		
		if(v.getId() == R.id.dateofbirth_edit_button){
			// Focus moves to the date field before the picker opens, so onFocusChange may also
			// call showDialog for the same id.
			dateOfBirthEditText.requestFocus();  
			showDialog(DATE_DIALOG_ID);
			
		}
		else if(v.getId() == R.id.dateofbirth_edit_text){
			// Hides the keyboard because the date is only set through the picker, not typed.
			inputMethodManager.hideSoftInputFromWindow(dateOfBirthEditText.getWindowToken(), 0);
			showDialog(DATE_DIALOG_ID);
		}
		else if(v.getId() == R.id.gender_edit_button){
			
			showGenderSelector();
		}
		else if (v.getId()==R.id.connect_with_facebook_button){
			// Authorizes with no extra permissions only when there is no valid session; with a
			// valid session nothing is requested.
			SessionEvents.onLogoutBegin();
			if (!facebook.isSessionValid()) {
				facebook.authorize(this, new String[] {},new FaceBookDialogListener());
			} else {
				System.out.println("onComplete firing error");
			}
		}
			
		
		else if(v.getId()==R.id.save_changes_button_to_edit){
			// Save runs only when validateSave passes; the button's background state from
			// saveChangesButton is not checked here.
			boolean validate=validateSave();
			if (validate){
				saveProfile();
				
			}
		}
		
		else if(v.getId() == R.id.chat_notification_button)
		{
			// Disabled to stop repeated launches; chatNotificationHandler turns it back on.
			chatNotificationButtonEditProfileButton.setEnabled(false);
			Bundle data=new Bundle();
			data.putBoolean("directlyToChat", true);
			
			// googleId is null until chatNotificationHandler has read senderGoogleId from this
			// activity's intent.
			data.putString("senderGoogleId", googleId);
			
			Intent i=new Intent(this, ChatActivity.class);
			i.putExtras(data);
			startActivity(i);
		}
		else if(v.getId() == R.id.back_button)
		{
			finish();
		}
		else if(v.getId() == R.id.user_name_edit_button)
		{
			InputMethodManager imm = (InputMethodManager)getSystemService(
				      Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		System.out.println(" gender edit button ");
		}
			
		
	}
	
public	Handler getChatNotificationHandler() {
		return chatNotificationHandler;
	}
	
	// Opens the user's own profile once the save has succeeded
	private Handler profileSavedHandler = new Handler()
	{
		
		public void handleMessage(Message msg){
			System.out.println(" #####################  saved data 2 ############ ");
			Bundle bundle=new Bundle();
			// Uses the stored user id, or an empty string if none is saved.
			bundle.putString("userId", sharePreferences.getString("userid", ""));
			bundle.putString("profileType", "myProfile");
			Intent intent=new Intent(EditProfileActivity.this, ViewProfileActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};
	
	private View.OnClickListener mKeypadbtnListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) 
        {
        }
    };
	
	/**
	 * Exposed through getChatNotificationHandler; on any message it re-enables the chat button and
	 * reads senderGoogleId from the extras that started this activity.
	 */
	private Handler chatNotificationHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			chatNotificationButtonEditProfileButton.setEnabled(true);
			Bundle bundle = getIntent().getExtras();
			googleId = bundle.getString("senderGoogleId");
		}
	};
	
	private void showGenderSelector() {
	
		// No item starts selected (-1); tapping an item writes it to the field at once, before Ok
		// is pressed.
		final String gender[] = { "Male", "Female", "Undisclosed" };
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle("Select Gender");
		ab.setSingleChoiceItems(gender, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				genderEditText.setText(gender[whichButton]);
			}
		}).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				genderEditText.clearFocus();
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Cancel restores normalUser's gender, which after a Facebook login is the
				// Facebook value, not the value the screen opened with.
				if (normalUser != null) {
					genderEditText.setText(normalUser.getGender());
				}
				dialog.dismiss();
				genderEditText.clearFocus();
			}
		});
		ab.show();
	}
	
	public void onFocusChange(View v, boolean hasFocus) {
		
		if(hasFocus){
			if(v.getId() == R.id.dateofbirth_edit_text){
				showDialog(DATE_DIALOG_ID);
				// Focus is cleared so the next focus on the field fires this callback again.
				dateOfBirthEditText.clearFocus();
			}
			else if(v.getId() == R.id.gender_edit_text){
				showGenderSelector();
			}
		}
		
	}
	
	@Override
	public void onLoginSuccess() {
		isFacebookLogin=true;
		Log.e("FaceBook signup", "true");
		// Requests the "me" object; FaceBookUserDetails handles the reply.
		asyncRunner.request("me", new FaceBookUserDetails());
	}
	private class FaceBookUserDetails extends BaseRequestListener {
		
		
		@Override
		public void onComplete(final String response, final Object state) {
			JSONObject json;
			try {
				json = Util.parseJson(response);
				final StringBuffer buffer = new StringBuffer();
				buffer.append("Id : " + json.getString("id") + "\n");
				buffer.append("Name : " + json.getString("name") + "\n");
				buffer.append("Gender : " + json.getString("gender") + "\n");
				buffer.append("Birthday : " + json.getString("birthday"));
				String facebookId = json.getString("id");
				String firstName = json.getString("first_name");
				String lastName = json.getString("last_name");
				String gender =json.getString("gender");
				String dateOfBirth = json.getString("birthday");
				// Upper-cases the first letter, e.g. "male" becomes "Male" to match the gender
				// selector's items.
				String capitalizedGender = gender.substring(0, 1).toUpperCase() + gender.substring(1);
				facebookUser = new User();
				facebookUser.setFacebookId(facebookId);
				facebookUser.setUserName(firstName);
				facebookUser.setFirstName(firstName);
				facebookUser.setLastName(lastName);
				// Updating `date` makes the picker and the save request use the Facebook birthday;
				// it is stored as milliseconds so it can be parsed the same way as the opening
				// extras.
				date=new Date(dateOfBirth);
				facebookUser.setDateOfBirth(""+date.getTime());
				facebookUser.setGender(capitalizedGender);
				facebookUser.setImageUrl("http://graph.facebook.com/"  + facebookId + "/picture");
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(EditProfileActivity.this);
				SharedPreferences.Editor edit = sharedPreferences.edit();
				// Keeps the Facebook picture URL in the default preferences under "fburl".
				edit.putString("fburl", facebookUser.getImageUrl());
				edit.commit();
				normalUser = facebookUser;
				// The form fields are views, so they are filled on the UI thread rather than in
				// this callback's thread.
				EditProfileActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						userNameEditText.setText(normalUser.getUserName());
						GregorianCalendar gc = new GregorianCalendar();
						gc.setTimeInMillis(Long.parseLong(normalUser.getDateOfBirth()));
						dateOfBirthEditText.setText(simpleDateFormatter.format(gc.getTime()));
						genderEditText.setText(normalUser.getGender());
				
						if (!normalUser.getImageUrl().equalsIgnoreCase(null)) {
							try {
								
								URL url = new URL(normalUser.getImageUrl());
								HttpURLConnection con = (HttpURLConnection) url.openConnection();
								InputStream is = con.getInputStream();
								Bitmap bmp = BitmapFactory.decodeStream(is);
								if (null != bmp)
									userProfileImageView.setImageBitmap(bmp);

								else {
									System.out.println("The Bitmap is NULL");
								}
								

							} catch (Exception e) {
							}
						}
						
					}
				});
				
			} catch (FacebookError e) {
				e.printStackTrace();
			} catch (Exception e) {
			
				e.printStackTrace();
			}
		}
		public void onFacebookError(FacebookError e, final Object state) {
			super.onFacebookError(e, state);
		}
	}
	
	/**
	 * Returns true only when earlierUser exists and the name field is non-empty; otherwise it
	 * shows an alert and returns false. With no earlierUser, pressing Ok also closes the screen.
	 */
	private boolean validateSave() {
		boolean validationSuccess = false;
		if (earlierUser != null) {
			if (userNameEditText.getText().toString().length() > 0) {
				validationSuccess = true;
				System.out.println(" #########/// checkDobAndGenderChanges() #### "+checkDobAndGenderChanges());
				
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(EditProfileActivity.this);
				builder.setTitle("Oops!");
				builder.setMessage("User name require .");
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(EditProfileActivity.this);
			builder.setTitle("Error!");
			builder.setMessage("An error occurred, Please try again later.");
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
			builder.show();
		}
		return validationSuccess;
	}
	
	/**
	 * True only when both the birth date text and the gender text differ, ignoring case, from
	 * earlierUser's stored values; one changed field alone gives false.
	 */
	private boolean checkDobAndGenderChanges(){
		System.out.println(" ####### date of birth "+dateOfBirthEditText.getText().toString().equalsIgnoreCase(earlierUser.getDateOfBirth()));
		System.out.println(" ####### gender "+genderEditText.getText().toString().equalsIgnoreCase(earlierUser.getGender()));
		return (!dateOfBirthEditText.getText().toString().equalsIgnoreCase(earlierUser.getDateOfBirth()) && !genderEditText.getText().toString().equalsIgnoreCase(earlierUser.getGender()));
		
	}
	
	/**
	 * The task is built on the UI thread, so its progress dialog shows before the request starts;
	 * doInBackground reads the form fields from the worker thread.
	 */
	private void saveProfile() {
		class SaveProfileAsyncTask extends AsyncTask<String, Void, String>{
			private ProgressDialog progressDialog = null;
			public SaveProfileAsyncTask() {
				progressDialog = new ProgressDialog(EditProfileActivity.this);
				progressDialog.setMessage("Saving your profile....");
				progressDialog.show();
			}
			@Override
			protected String doInBackground(String... arg0) {
				String result = null;
				try {
					HttpPost httpPost = new HttpPost("http://" + ChatUtil.SERVER_HOST + "/sharefare/updateinfo.php");
					List<NameValuePair> data = new ArrayList<NameValuePair>();
					System.out.println( "user name "+userNameEditText.getText().toString());
				    System.out.println( "dob "+date.getTime());
                    System.out.println( "gender"+genderEditText.getText().toString());
					data.add(new BasicNameValuePair("username", userNameEditText.getText().toString()));
					
					// Sends `date`, not the displayed text, as epoch milliseconds.
					data.add(new BasicNameValuePair("dob", ""+date.getTime()));
					
					data.add(new BasicNameValuePair("gender", genderEditText.getText().toString()));
					
					if (facebookUser != null) {
						data.add(new BasicNameValuePair("facebookid", facebookUser.getFacebookId()));
						data.add(new BasicNameValuePair("Firstname", facebookUser.getFirstName()));
						data.add(new BasicNameValuePair("Lastname", facebookUser.getLastName()));
						data.add(new BasicNameValuePair("imageurl", facebookUser.getImageUrl()));
					}
					// Missing preference values are sent as empty strings.
					data.add(new BasicNameValuePair("userid", sharePreferences.getString("userid", "")));
					data.add(new BasicNameValuePair("googleid", sharePreferences.getString("googleid", "")));
					// Sends the current time in milliseconds with each save.
					data.add(new BasicNameValuePair("date", ""+System.currentTimeMillis()));
					httpPost.setEntity(new UrlEncodedFormEntity(data));
					HttpParams params = new BasicHttpParams();
					HttpConnectionParams.setStaleCheckingEnabled(params, false);
					// Both the connection and the read time out after 30 seconds; a timeout ends
					// in the catch below and returns null.
					HttpConnectionParams.setConnectionTimeout(params, 30000);
					HttpConnectionParams.setSoTimeout(params, 30000);
					HttpClient httpClient = new DefaultHttpClient(params);
					HttpResponse httpResponse = httpClient.execute(httpPost);// executing the request
					InputStream inputStream = httpResponse.getEntity().getContent();
					BufferedReader bufferreader = new BufferedReader(new InputStreamReader(inputStream));
					StringBuilder responseStr = new StringBuilder();
					String responseLineStr = "temp";
					while ((responseLineStr = bufferreader.readLine()) != null) {// reading the response
						responseStr.append(responseLineStr);
					}
					bufferreader.close();
					inputStream.close();// close the input stream
					// The reply's lines are joined without separators before JSON parsing.
					result = responseStr.toString();
					System.out.println("result string SAVE PROFILE: " + result);
				} catch (Exception e) {
					System.out.println("inside doInBackground() SAVE PROFILE: " + e);
				}
				// Null means the request or the read failed.
				return result;
			}
			@Override
			protected void onPostExecute(String json) {
				super.onPostExecute(json);
				progressDialog.dismiss();
				try
				{
					System.out.println("try block  , json" + json);
					// Navigation happens only when the reply parses as a JSON object; a parse
					// failure is swallowed, and a null result is only logged, so the user stays on
					// this screen.
					if(json != null){
						JSONObject serverResponse = new JSONObject(json);
						System.out.println(" /////// 01 "+serverResponse);
						profileSavedHandler.sendEmptyMessage(0);
					}
					else{
						System.out.println("json is null (save profile)");
					}
				}
				catch (Exception e) {
				}
				
			}
		
		}
		SaveProfileAsyncTask saveProfileAsyncTask= new SaveProfileAsyncTask();
		saveProfileAsyncTask.execute();
	}
/**
 * Recomputes isOkToSave from the three fields and sets the matching background; it changes only
 * the button's look, not whether it is enabled.
 */
public void saveChangesButton(){
	if(userNameEditText.getText().toString().length() > 0 && dateOfBirthEditText.getText().toString().length()>0
			&& genderEditText.getText().toString().length()>0){
		isOkToSave=true;
	}
	else{
		isOkToSave=false;
	}
	if(isOkToSave){
		saveChangesButton.setBackgroundResource(R.drawable.orange_button_xml);
	}
	else{
		saveChangesButton.setBackgroundResource(R.drawable.orange_button_disabled);
	}
}
}
