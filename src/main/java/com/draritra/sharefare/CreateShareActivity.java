/*
 * Screen for composing a ride share: the user picks a starting point, a destination and a start
 * time, then either posts the share to a server or returns to the previous screen. The starting
 * point comes from a location listener through addressDetailsHandler or from typed text; either
 * typed field can be geocoded into up to five suggestions shown in one shared dialog. The date
 * picker leads into the time picker to build startingTime. Three flags record whether each input
 * is confirmed: text watchers clear them on any edit, the pickers and dialog callbacks set them,
 * and the create button checks them before acting.
 */
package com.draritra.sharefare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import com.draritra.sharefare.chat.ShareFareChatListener;
import com.draritra.sharefare.util.ChatUtil;
import com.draritra.sharefare.util.ShareFareLocationListener;
import com.draritra.sharefare.util.StaticData;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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

public class CreateShareActivity extends Activity implements View.OnClickListener, DialogInterface.OnClickListener,
		DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
	
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	private Bundle dataBundle;
	/**
	 * Read from the extras; onClick compares it with "browse" and "shareDetails" to decide between
	 * posting the share and just finishing.
	 */
	private String previousScreen;
	private SimpleDateFormat dateAndTimeFormatter;
	private EditText startingPointEditText,destinationEditText,startingTimeEditText;
	private Button backButton,createShareButton,editStartingPointButton,editStartingTimeButton,editDestinationPointButton;
	private LocationManager locationManager;
	private String addressDetails;
	private ShareFareLocationListener shareFareLocationListener;
	/**
	 * Validity flags for the three inputs, cleared by the text watchers on every edit and set once
	 * a value is confirmed; both setCreateShareButtonActivtyOrInActive and the create-button
	 * branch of onClick read them.
	 */
	private boolean startingLocationFound,startingTimeSet,destinationLocationFound;
	private AlertDialog.Builder addressSuggessionBuilder;
	/**
	 * Results of the latest geocoder lookup, shared by both predict methods; the dialog callback
	 * indexes into it with the tapped item position.
	 */
	private List<Address> suggestedAddresses;
	/**
	 * Records which Edit button opened the suggestion dialog, since both lookups share one builder
	 * and one callback.
	 */
	private boolean startingPointEditButtonClicked = false, destinationPointEditButtonClicked = false;
	private Address destinationAddress,startingAddress;
	/**
	 * Ids for the managed dialogs built in onCreateDialog.
	 */
	private static final int TIME_DIALOG_ID = 0;
	private static final int DATE_DIALOG_ID = 1;
	private Date startingTime;
	private String userId;
	private ProgressDialog progressDialog = null;
	private String googleId;
	private Button chatNotificationButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_share);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// The listener receives addressDetailsHandler so location results reach the UI thread
		// through that handler.
		shareFareLocationListener = new ShareFareLocationListener(this,addressDetailsHandler);
		
		userId = sharedPreferences.getString("userid", "");
		
		startingPointEditText = (EditText) findViewById(R.id.create_share_starting_point_edit_text);
		startingPointEditText.addTextChangedListener(new StartingLocationEditTextTextWatcher());
		
		addressSuggessionBuilder = new AlertDialog.Builder(CreateShareActivity.this);
		addressSuggessionBuilder.setTitle("Select Address");
		
		backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(this);
		
		editStartingPointButton = (Button) findViewById(R.id.create_share_starting_point_edit_button);
		editStartingPointButton.setOnClickListener(this);
		
		editDestinationPointButton = (Button) findViewById(R.id.create_share_destination_point_edit_button);
		editDestinationPointButton.setOnClickListener(this);
		
		editStartingTimeButton = (Button) findViewById(R.id.create_share_start_time_edit_button);
		editStartingTimeButton.setOnClickListener(this);
		
		createShareButton = (Button) findViewById(R.id.create_share_create_share_button);
		createShareButton.setOnClickListener(this);
		
		startingTimeEditText = (EditText) findViewById(R.id.create_share_start_time_edit_text);
		startingTimeEditText.setOnClickListener(this);
		startingTimeEditText.addTextChangedListener(new StartingTimeEditTextTextWatcher());
		
		destinationEditText = (EditText) findViewById(R.id.create_share_destination_edit_text);
		destinationEditText.addTextChangedListener(new DestinationLocationEditTextTextWatcher());
		
		chatNotificationButton = (Button) findViewById(R.id.chat_notification);
		chatNotificationButton.setOnClickListener(this);
		// A static reference to this screen, which lets code holding it reach
		// getChatNotificationHandler.
		ShareFareChatListener.currentActivity = this;
		
		initData();
	}

	private void initData() {
		// The extras may hold startingLocationFound with an address, startingTime in epoch
		// milliseconds, and previousScreen; with no extras at all, location updates are not
		// started here, but onResume starts them because startingLocationFound is still false.
		dataBundle = getIntent().getExtras();
		if(dataBundle!=null) {
			if(dataBundle.containsKey("startingLocationFound")) {
				if(dataBundle.getBoolean("startingLocationFound")) {
					if(dataBundle.containsKey("address")) {
						addressDetails = dataBundle.getString("address");
						// setText fires the starting-point watcher, which clears
						// startingLocationFound, so the flag must be set after this call.
						startingPointEditText.setText(addressDetails);
						editStartingPointButton.setText("Edit");
						startingAddress = StaticData.STARTING_ADDRESS;
						startingLocationFound = true;
					}
				} else {
					initLocationServices();
					startingLocationFound = false;
				}
			} else {
				initLocationServices();
				startingLocationFound = false;
			}
			if(dataBundle.containsKey("previousScreen")) {
				previousScreen = dataBundle.getString("previousScreen");
			}
		}
		// Without a supplied time the share defaults to the current moment.
		if(dataBundle == null || !dataBundle.containsKey("startingTime")) {
			startingTime = new Date();
		} else {
			startingTime = new Date(dataBundle.getLong("startingTime"));
		}
		// The pattern shows hour and minute with AM/PM, then the weekday, month and day, with no
		// year.
		dateAndTimeFormatter = new SimpleDateFormat("hh:mma E, MMM dd");
		startingTimeEditText.setText(dateAndTimeFormatter.format(startingTime));
		editStartingTimeButton.setText("Edit");
		// Set after setText because the time watcher clears the flag during that call.
		startingTimeSet = true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Updates are stopped while the screen is hidden and restarted in onResume only if no
		// starting point was found.
		locationManager.removeUpdates(shareFareLocationListener);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(!startingLocationFound) {
			initLocationServices();
		}
	}
	
	private void initLocationServices() {
		Criteria criteria = new Criteria();
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		// Enabled-only is false, so the returned provider may be one that is currently turned off.
		String locationProviderName = locationManager.getBestProvider(criteria, false);
		// The minimum time between updates is 1000 ms and the minimum distance is 600000 metres,
		// so after the first fix further updates come only after a very large move.
		locationManager.requestLocationUpdates(locationProviderName, 1000, 600000.0f, shareFareLocationListener);
	}
	
	/**
	 * Runs on the UI thread with the address text in the message bundle under "address"; the
	 * Address object itself is read from StaticData.STARTING_ADDRESS.
	 */
	private Handler addressDetailsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			addressDetails = data.getString("address");
			// The watcher triggered by setText clears startingLocationFound, so the flag is set on
			// the following line, not before.
			startingPointEditText.setText(addressDetails);
			startingLocationFound = true;
			startingAddress = StaticData.STARTING_ADDRESS;
			editStartingPointButton.setText("Edit");
			System.out.println("addressDetailsHandler executed");
		}
	};
	
	/**
	 * Enables the chat button and takes the sender id from this screen's own launch extras, which
	 * the chat branch of onClick then forwards.
	 */
	private Handler chatNotificationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			chatNotificationButton.setEnabled(true);
			googleId = getIntent().getExtras().getString("senderGoogleId");
		}
	};
	
	public Handler getChatNotificationHandler() {
		return this.chatNotificationHandler;
	}
	/**
	 * Changes only the background; the button stays clickable, and onClick repeats the same three
	 * checks before doing anything.
	 */
	private void setCreateShareButtonActivtyOrInActive() {
		if(startingLocationFound && destinationLocationFound && startingTimeSet) {
			createShareButton.setBackgroundResource(R.drawable.orange_button_xml);
		} else {
			createShareButton.setBackgroundResource(R.drawable.orange_button_disabled);
		}
	}
	
	public void onClick(View v) {
		if(v.getId() == R.id.create_share_destination_point_edit_button) {
			String destination;
			destination = destinationEditText.getText().toString();
			// An empty field does nothing, so no lookup or dialog happens.
			if(destination!=null && destination.length() > 0) {
				// Both flags are set so the shared dialog callback fills the destination and not
				// the starting point.
				destinationPointEditButtonClicked = true;
				startingPointEditButtonClicked = false;
				predictDestinations(destination);
			}
		} else if(v.getId() == R.id.create_share_starting_point_edit_button) {
			String startingPoint;
			startingPoint = startingPointEditText.getText().toString();
			if(startingPoint!=null && startingPoint.length() > 0) {
				startingPointEditButtonClicked = true;
				destinationPointEditButtonClicked = false;
				predictStartingPoints(startingPoint);
			}
		} else if(v.getId() == R.id.create_share_start_time_edit_button) {
			// Only the date dialog is shown here; onDateSet then opens the time dialog.
			showDialog(DATE_DIALOG_ID);	
		} else if(v.getId() == R.id.create_share_create_share_button) {
			// The checks run in order start, destination, time, and only the first missing input
			// is reported.
			if(startingLocationFound) {
				if(destinationLocationFound) {
					if(startingTimeSet) {
						if(previousScreen.equals("browse")) {
							createShare();
						} else if(previousScreen.equals("shareDetails")) {
							// Instead of posting, this path leaves a calculateSplit flag in
							// preferences for the screen being returned to.
							SharedPreferences.Editor editor = sharedPreferences.edit();
							editor.putBoolean("calculateSplit", true);
							editor.commit();
							finish();
						}
					} else {
						AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
						alertBuilder.setTitle("Incomplete data");
						alertBuilder.setMessage("Please select the correct starting time.");
						alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						alertBuilder.show();
					}
				} else {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
					alertBuilder.setTitle("Incomplete data");
					alertBuilder.setMessage("Please select the correct destination point.");
					alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					alertBuilder.show();
				}
			} else {
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
				alertBuilder.setTitle("Incomplete data");
				alertBuilder.setMessage("Please select the correct starting point.");
				alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alertBuilder.show();
				
			}
		} else if(v.getId() == R.id.chat_notification) {
			chatNotificationButton.setEnabled(false);
			Bundle data = new Bundle();
			data.putBoolean("directlyToChat", true);
			data.putString("senderGoogleId", googleId);
			Intent i = new Intent(CreateShareActivity.this, ChatActivity.class);
			i.putExtras(data);
			startActivity(i);
		} else if(v.getId() == R.id.back_button) {
			// Removing calculateSplit means a later read falls back to its default rather than a
			// stale true.
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.remove("calculateSplit");
			editor.commit();
			finish();
		}
	}
	
	/**
	 * Asks the platform Geocoder for up to five matches and lists them by formatted text; any
	 * exception, or an empty result, leaves the fields as they are and shows no dialog.
	 */
	private void predictDestinations(String destination) {
		Geocoder geocoder = new Geocoder(CreateShareActivity.this);
		try {
			int maxResults = 5;
			suggestedAddresses = geocoder.getFromLocationName(destination, maxResults);
			if(suggestedAddresses !=null && suggestedAddresses.size() > 0) {
				CharSequence[] namesOfTheAddresses = new CharSequence[suggestedAddresses.size()];
				int index = 0;
				for(Address address:suggestedAddresses) {
					namesOfTheAddresses[index] = formatAddress(address);
					index++;
				}
				// The activity is the item listener, so a tap goes to onClick(DialogInterface,
				// int) with the tapped position.
				addressSuggessionBuilder.setItems(namesOfTheAddresses,this);
				addressSuggessionBuilder.show();
			}
		} catch(Exception e) {
			
		}
	}
	
	/**
	 * Same lookup as predictDestinations; the caller's flags decide which field the chosen item
	 * fills.
	 */
	private void predictStartingPoints(String startingPoint) {
		Geocoder geocoder = new Geocoder(CreateShareActivity.this);
		try {
			int maxResults = 5;
			suggestedAddresses = geocoder.getFromLocationName(startingPoint, maxResults);
			if(suggestedAddresses !=null && suggestedAddresses.size() > 0) {
				CharSequence[] namesOfTheAddresses = new CharSequence[suggestedAddresses.size()];
				int index = 0;
				for(Address address:suggestedAddresses) {
					namesOfTheAddresses[index] = formatAddress(address);
					index++;
				}
				addressSuggessionBuilder.setItems(namesOfTheAddresses,this);
				addressSuggessionBuilder.show();
			}
		} catch(Exception e) {
			
		}
	}
	
	private String formatAddress(Address address) {
		String addressDetails = "";
		for(int i=0;i<=address.getMaxAddressLineIndex();i++) {
			if(!addressDetails.equals("")) {
				addressDetails = addressDetails + ", " + address.getAddressLine(i);
			} else {
				addressDetails = address.getAddressLine(i);
			}
		}
		return addressDetails;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are built once per id and then reused, so the initial picker values come
		// from startingTime as it was on first display.
		switch(id) {
			case TIME_DIALOG_ID:
				return new TimePickerDialog(this, this, startingTime.getHours(), startingTime.getMinutes(), false);
			case DATE_DIALOG_ID:
				// Date stores years offset by 1900 and months from zero, matching the picker's
				// zero-based month argument.
				return new DatePickerDialog(this, this, startingTime.getYear()+1900, startingTime.getMonth(), startingTime.getDate());
		}
		return null;
	}

	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Only hours and minutes change; the date from onDateSet is kept.
		startingTime.setHours(hourOfDay);
		startingTime.setMinutes(minute);
		// Setting the text clears startingTimeSet through the watcher, so the flag is set again
		// afterwards.
		startingTimeEditText.setText(dateAndTimeFormatter.format(startingTime));
		editStartingTimeButton.setText("Edit");
		startingTimeSet = true;
		setCreateShareButtonActivtyOrInActive();
	}

	// The date is picked first; the time picker follows.
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// A fresh Date supplies the current time of day until onTimeSet replaces the hour and
		// minute; the year goes back through the 1900 offset.
		startingTime = new Date();
		startingTime.setYear(year - 1900);
		startingTime.setMonth(monthOfYear);
		startingTime.setDate(dayOfMonth);
		showDialog(TIME_DIALOG_ID);
	}

	/**
	 * Item is the tapped position in suggestedAddresses; the chosen address is also copied into
	 * StaticData, and the matching flag is reset so a later callback does not refill this field.
	 */
	public void onClick(DialogInterface dialog, int item) {
		if(this.destinationPointEditButtonClicked) {
			destinationAddress = suggestedAddresses.get(item); 
			String addressDetails;
			addressDetails = formatAddress(destinationAddress);
			// The watcher fired by setText clears destinationLocationFound, so the flag is
			// restored after it.
			destinationEditText.setText(addressDetails);
			editDestinationPointButton.setText("Edit");
			this.destinationLocationFound = true;
			StaticData.DESTINATION_ADDRESS = destinationAddress;
			destinationPointEditButtonClicked = false;
		} else if(this.startingPointEditButtonClicked) {
			startingAddress = suggestedAddresses.get(item); 
			String addressDetails;
			addressDetails = formatAddress(startingAddress);
			startingPointEditText.setText(addressDetails);
			editStartingPointButton.setText("Edit");
			this.startingLocationFound = true;
			StaticData.STARTING_ADDRESS = startingAddress;
			startingPointEditButtonClicked = false;
		} 
		// Runs in both branches so the button background reflects the updated flags.
		setCreateShareButtonActivtyOrInActive();
	}
	
	/**
	 * Any edit, including programmatic setText calls, invalidates the destination until a
	 * suggestion is chosen again.
	 */
	private class DestinationLocationEditTextTextWatcher implements TextWatcher {
		public void afterTextChanged(Editable s) {
		}
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		public void onTextChanged(CharSequence s, int start, int before,int count) {
			destinationLocationFound = false;
			createShareButton.setBackgroundResource(R.drawable.orange_button_disabled);
			editDestinationPointButton.setText("Search");
		}
	}
	
	/**
	 * Any edit of the starting point marks it unconfirmed and relabels its button "Search".
	 */
	private class StartingLocationEditTextTextWatcher implements TextWatcher {
		public void afterTextChanged(Editable s) {
		}
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		public void onTextChanged(CharSequence s, int start, int before,int count) {
			startingLocationFound = false;
			createShareButton.setBackgroundResource(R.drawable.orange_button_disabled);
			editStartingPointButton.setText("Search");
		}
	}
	
	/**
	 * Editing the time text marks the time unset until the pickers confirm a new one.
	 */
	private class StartingTimeEditTextTextWatcher implements TextWatcher {
		public void afterTextChanged(Editable s) {
		}
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		public void onTextChanged(CharSequence s, int start, int before,int count) {
			startingTimeSet = false;
			createShareButton.setBackgroundResource(R.drawable.orange_button_disabled);
			editStartingTimeButton.setText("Set");
		}
	}
	
	/**
	 * Called only from the "browse" branch of onClick; the task is built and executed on the UI
	 * thread, and reads the activity's fields from its background thread.
	 */
	private void createShare() {
		class CreateShareAsyncTask extends AsyncTask<Void, Void, String> {

			public CreateShareAsyncTask() {
				
				// The constructor runs on the calling UI thread, so creating and showing the
				// dialog here is allowed; onPostExecute dismisses it.
				progressDialog = new ProgressDialog(CreateShareActivity.this);
				if (previousScreen.equals("browse")) {
					progressDialog.setMessage("Creating your share");
					progressDialog.show();
				}
			}

			@Override
			protected String doInBackground(Void... share) {
				String result = null;

				try {
					HttpPost httpPost = new HttpPost(
							"http://" + ChatUtil.SERVER_HOST + "/sharefare/saveshares.php");
					List<NameValuePair> data = new ArrayList<NameValuePair>();
					data.add(new BasicNameValuePair("userid", userId));

					// The start time is sent as epoch milliseconds in decimal text.
					data.add(new BasicNameValuePair("time", startingTime
							.getTime() + ""));

					// A missing shareId preference is sent as an empty value.
					data.add(new BasicNameValuePair("shareId", sharedPreferences.getString("shareId", "")));

					data.add(new BasicNameValuePair("startname",
							startingPointEditText.getText().toString()));
					data.add(new BasicNameValuePair("destinationname",
							destinationEditText.getText().toString()));

					// Coordinates come from the confirmed Address objects, while the names are
					// whatever text the fields currently hold.
					data.add(new BasicNameValuePair("startlatitude", ""
							+ startingAddress.getLatitude()));
					
					// The default "-1" means an absent userid preference sends an empty recall
					// value.
					if(!"-1".equals(sharedPreferences.getString("userid","-1"))) {
						data.add(new BasicNameValuePair("recall", "savingcalculation"));
					} else {
						data.add(new BasicNameValuePair("recall", ""));
					}
					data.add(new BasicNameValuePair("startlongitude", ""
							+ startingAddress.getLongitude()));
					data.add(new BasicNameValuePair("destinationlatitude",
							destinationAddress.getLatitude() + ""));
					data.add(new BasicNameValuePair("destinationlongitude",
							destinationAddress.getLongitude() + ""));

					httpPost.setEntity(new UrlEncodedFormEntity(data));

					HttpParams httpParameters = new BasicHttpParams();

					HttpConnectionParams.setStaleCheckingEnabled(httpParameters,
							false);
					// Both connecting and waiting for data time out after 30000 ms, which ends in
					// the catch with a null result.
					int timeoutConnection = 30000;
					HttpConnectionParams.setConnectionTimeout(httpParameters,
							timeoutConnection);
					int timeoutSocket = 30000;
					HttpConnectionParams.setSoTimeout(httpParameters,
							timeoutSocket);

					HttpClient httpClient = new DefaultHttpClient(httpParameters);
					HttpResponse httpResponse = httpClient.execute(httpPost);
					InputStream inputStream = httpResponse.getEntity()
							.getContent();
					BufferedReader bufferreader = new BufferedReader(
							new InputStreamReader(inputStream));
					StringBuilder responseStr = new StringBuilder();

					String responseLineStr;
					// Lines are appended without separators, which is harmless for the single JSON
					// object expected back.
					while ((responseLineStr = bufferreader.readLine()) != null) {
						responseStr.append(responseLineStr);
					}
					bufferreader.close();
					inputStream.close();
					result = responseStr.toString();
				} catch (Exception e) {
					// Any failure in building, sending or reading leaves result null, which
					// onPostExecute reports with a toast.
					System.out.println("EXCEPTION: " + e);
				}

				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				progressDialog.dismiss();
				try {
					if(result!=null) {
						JSONObject resultJson = new JSONObject(result);

						String status = resultJson.getString("status");
						if (status.equals("1")) {
							if (previousScreen.equals("browse")) {
								Intent i = new Intent(CreateShareActivity.this,
										BrowseSharesActivity.class);
								SharedPreferences.Editor editor = sharedPreferences.edit();
								// The preference tells the browse screen to use the stored start
								// and end details when it opens.
								editor.putString("requestFor", "useStartingPointAndEndingPointDetails");
								editor.commit();
	
								startActivity(i);
							}
						} else {
							Toast.makeText(CreateShareActivity.this,
									"Share is NOT created, please try again ",
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(CreateShareActivity.this,
								"Share is NOT created, please try again ",
								Toast.LENGTH_LONG).show();
					}

				} catch (Exception e) {
					Toast.makeText(CreateShareActivity.this,
							"Share is NOT created, please try again ",
							Toast.LENGTH_LONG).show();
				}
			}
		}
		CreateShareAsyncTask createShareAsyncTask = new CreateShareAsyncTask();
		createShareAsyncTask.execute();
	}
}
